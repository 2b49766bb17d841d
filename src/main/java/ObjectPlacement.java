public final class ObjectPlacement extends Node {
    public TypedValue source;
    private boolean clipEnabled = false;
    public PlayerListenerBase slot = null;
    public int offsetX;
    public int offsetY;
    public int maxWidth = 4096;
    public int maxHeight = 4096;
    public int anchor = 0;
    private int baseX = this.offsetX;
    private int baseY = this.offsetY;
    public int boundsWidth = 0;
    public int boundsHeight = 0;
    private int clipWidth;
    private int clipHeight;
    private int fitMode = 0;

    private ObjectPlacement(LinkRegistry host) {
        super(host);
        this.timed = true;
    }

    public final void setSource(TypedValue next) {
        this.dirty = true;
        if (this.slot != null) {
            this.manager.platform.showPage(this.slot);
            this.slot = null;
        }
        if (this.source != null) {
            ContentPipe.releaseRef(this.source);
        }
        this.source = next;
    }

    private void setClipEnabled(boolean flag) {
        this.dirty = true;
        this.clipEnabled = flag;
    }

    public final void setStartTime(int time) {
        this.dirty = true;
        this.startTime = time;
    }

    public final void apply(int time, boolean force, Context ctx, Node parent) {
        Object listener;
        MidletPlatform host;
        listener = null;
        host = this.manager.platform;
        if (!this.enabled) return;
        if (force) {
            this.dirty = true;
        }
        if (this.startTime == -17) {
            this.startTime = time;
        }
        if (this.slot != null && this.slot.buffer != null && this.slot.enabled) {
            this.applyTransform(ctx);
            this.slot.enabled = false;
        }
        if (this.startTime == -1 || this.startTime > time) {
            if (this.dirty && this.slot != null) {
                this.applyTransform(ctx);
                host.drawPage(this.slot, this.slot.counters[0], this.slot.counters[1], this.slot.counters[2], this.slot.counters[3], this.anchor, this.baseX, this.baseY);
            }
        } else {
            if (this.slot == null) {
                this.slot = (PlayerListenerBase)this.source.context;
            }
            if (this.slot != null) {
                listener = this.manager.runner.getMediaPayload();
                this.applyTransform(ctx);
                host.startRender(this.slot, listener, this.clipEnabled, this.slot.counters, this.anchor, this.baseX, this.baseY);
                if (this.slot.buffer == null) {
                    this.slot.enabled = true;
                }
                host.setCurrentPage(this.slot);
                this.startTime = -1;
            }
        }
        if (this.slot != null) {
            this.slot.looping = true;
        }
        this.dirty = false;
        if (host.isDetailMode()) {
            byte detail = this.manager.runner.quality;
            if (this.slot != null && detail != 0) {
                host.setColor(this.manager.runner.backgroundColor);
                host.fillRect(this.slot.counters[0], this.slot.counters[1], this.slot.counters[2], this.slot.counters[3]);
            }
        }
    }

    private void applyTransform(Context ctx) {
        int height;
        int width;
        Point pos;
        if (this.slot.buffer == null) {
            return;
        }
        width = this.slot.buffer[0];
        height = this.slot.buffer[1];
        this.baseX = this.offsetX;
        this.baseY = this.offsetY;
        this.slot.counters[2] = width;
        this.slot.counters[3] = height;
        if (this.fitMode != 0 && this.computeFit()) {
            if (this.clipWidth != 4096) {
                width = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(width), this.clipWidth));
            }
            if (this.clipHeight != 4096) {
                height = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(height), this.clipHeight));
            }
        }
        if (this.maxWidth != 4096) {
            width = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(width), this.maxWidth));
            this.baseX = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(this.baseX), this.maxWidth));
        }
        if (this.maxHeight != 4096) {
            height = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(height), this.maxHeight));
            this.baseY = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(this.baseY), this.maxHeight));
        }
        this.manager.runner.setMode(0);
        if (this.manager.pipe.version >= 173) {
            width = this.manager.runner.mapCoordX(FixedMath.toFixed(width));
            height = this.manager.runner.mapCoordX(FixedMath.toFixed(height));
            this.baseX = this.manager.runner.mapCoordX(FixedMath.toFixed(this.baseX));
            this.baseY = this.manager.runner.mapCoordX(FixedMath.toFixed(this.baseY));
        }
        pos = ctx.getPosition();
        if (this.manager.pipe.version >= 174) {
            if ((width & 1) != 0) {
                pos.x -= 2048;
            }
            if ((height & 1) != 0) {
                pos.y += 2048;
            }
        }
        int screenX = this.manager.runner.mapCoordY(pos.x);
        int screenY = this.manager.runner.mapCoordOffset(pos.y);
        this.slot.counters[0] = screenX;
        this.slot.counters[1] = screenY;
        this.slot.counters[2] = width;
        this.slot.counters[3] = height;
        if (this.slot.enabled) {
            this.manager.platform.markDirty();
            return;
        }
    }

    public static ObjectPlacement read(ContentPipe reader) throws Exception {
        ObjectPlacement placement;
        placement = new ObjectPlacement(reader.registry);
        reader.decodeLink(placement);
        placement.setClipEnabled(reader.readBit());
        if (reader.readBit()) {
            placement.setStartTime(reader.readBits(32));
        }
        placement.setSource(reader.readRefAt(6, 65536));
        if (reader.version >= 173) {
            placement.offsetX = reader.readBits(12);
            placement.offsetY = reader.readBits(12);
        } else {
            placement.offsetX = reader.readBits(8);
            placement.offsetY = reader.readBits(8);
        }
        return placement;
    }

    public final void setMaxSize(Point box) {
        if (this.maxWidth != box.x || this.maxHeight != box.y) {
            this.maxWidth = box.x;
            this.maxHeight = box.y;
            this.dirty = true;
        }
    }

    public final void setAlignment(int next) {
        if (this.anchor != next) {
            this.anchor = next;
            this.dirty = true;
        }
    }

    public final void setBoundsSize(Point bounds) {
        if (this.boundsWidth != bounds.x || this.boundsHeight != bounds.y) {
            this.boundsWidth = bounds.x;
            this.boundsHeight = bounds.y;
            this.dirty = true;
        }
    }

    public final void setFitMode(int next) {
        this.fitMode = next;
        this.dirty = true;
    }

    public final void setOffset(int nextX, int nextY) {
        this.offsetX = nextX;
        this.offsetY = nextY;
        this.dirty = true;
    }

    public final void detach() {
        super.detach();
        this.manager.platform.showPage(this.slot);
        ContentPipe.releaseRef(this.source);
    }

    private boolean computeFit() {
        int scaleX = 4096;
        int scaleY = 4096;
        boolean fitted = false;
        this.clipWidth = 1;
        this.clipHeight = 1;
        if (this.boundsWidth <= 0 || this.boundsHeight <= 0 || this.slot == null) {
            this.clipWidth = scaleX;
            this.clipHeight = scaleY;
            return false;
        }
        int w = FixedMath.toFixed(this.slot.counters[2]);
        int h = FixedMath.toFixed(this.slot.counters[3]);
        if (w == 0 || h == 0) {
            this.clipWidth = scaleX;
            this.clipHeight = scaleY;
            return false;
        }
        switch (this.fitMode) {
            case 1: {
                if (w <= this.boundsWidth && h <= this.boundsHeight) {
                    break;
                }
            }
            case 2: {
                int sx = FixedMath.divide(this.boundsWidth, w);
                int sy = FixedMath.divide(this.boundsHeight, h);
                if (sy > sx) {
                    scaleX = sx;
                    scaleY = sx;
                } else {
                    scaleX = sy;
                    scaleY = sy;
                }
                fitted = true;
                break;
            }
            case 3: {
                scaleX = FixedMath.divide(this.boundsWidth, w);
                scaleY = FixedMath.divide(this.boundsHeight, h);
                fitted = true;
                break;
            }
            case 4: {
                scaleX = FixedMath.divide(this.boundsWidth, w);
                if (h > this.boundsHeight) {
                    scaleY = FixedMath.divide(this.boundsHeight, h);
                }
                fitted = true;
                break;
            }
            case 5: {
                scaleY = FixedMath.divide(this.boundsHeight, h);
                if (w > this.boundsWidth) {
                    scaleX = FixedMath.divide(this.boundsWidth, w);
                }
                fitted = true;
            }
        }
        this.clipWidth = scaleX;
        this.clipHeight = scaleY;
        return fitted;
    }
}
