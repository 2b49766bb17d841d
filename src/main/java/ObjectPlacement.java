/**
 * Places a media item named by a source reference on screen. Nothing loads until the start time is
 * reached; then the media bound to the source is loaded once and repositioned whenever a setter
 * marks the node dirty. read decodes the node from a ContentPipe stream, and apply runs each tick
 * and calls applyTransform. applyTransform turns the media's source size, the fit mode and bounds,
 * the scale and offsets, and the context position into the media's rect. The node shares state
 * with the media through its rect, sourceSize, layoutPending and drawn fields.
 */
public final class ObjectPlacement extends Node {
    public TypedValue source;
    private boolean autoRepeat = false;
    public PlayerListenerBase media = null;
    public int offsetX;
    public int offsetY;
    /**
     * applyTransform skips a scale of 4096, leaving width, height and offsets unscaled on that
     * axis.
     */
    public int scaleX = 4096;
    public int scaleY = 4096;
    public int anchor = 0;
    /**
     * offsetX is still 0 when this initializer runs; applyTransform recomputes both pixel offsets
     * each time it runs.
     */
    private int pixelOffsetX = this.offsetX;
    private int pixelOffsetY = this.offsetY;
    public int boundsWidth = 0;
    public int boundsHeight = 0;
    /**
     * Written by computeFit and used only when it reports a fit.
     */
    private int fitScaleX;
    private int fitScaleY;
    private int fitMode = 0;

    private ObjectPlacement(LinkRegistry registry) {
        super(registry);
        this.timed = true;
    }

    /**
     * Closes any loaded media and releases the old reference first, so the next start loads from
     * the new source's binding.
     */
    public final void setSource(TypedValue next) {
        this.dirty = true;
        if (this.media != null) {
            this.manager.platform.closeMedia(this.media);
            this.media = null;
        }
        if (this.source != null) {
            ContentPipe.releaseRef(this.source);
        }
        this.source = next;
    }

    private void setAutoRepeat(boolean autoRepeat) {
        this.dirty = true;
        this.autoRepeat = autoRepeat;
    }

    public final void setStartTime(int time) {
        this.dirty = true;
        this.startTime = time;
    }

    public final void apply(int time, boolean force, Context ctx, Node parent) {
        MidletPlatform platform = this.manager.platform;
        if (!this.enabled) return;
        if (force) {
            this.dirty = true;
        }
        // Anchoring a restart to now makes the start branch below run on this same tick.
        if (this.startTime == -17) {
            this.startTime = time;
        }
        // Media that loaded before its size was known is laid out once, as soon as sourceSize
        // appears.
        if (this.media != null && this.media.sourceSize != null && this.media.layoutPending) {
            this.applyTransform(ctx);
            this.media.layoutPending = false;
        }
        // Before the start or after it (-1), only a dirty placement pushes a new rect to the
        // platform.
        if (this.startTime == -1 || this.startTime > time) {
            if (this.dirty && this.media != null) {
                this.applyTransform(ctx);
                platform.setMediaRect(this.media, this.media.rect[0], this.media.rect[1], this.media.rect[2], this.media.rect[3], this.anchor, this.pixelOffsetX, this.pixelOffsetY);
            }
        } else {
            // If the source is still unbound, the start time is kept and the load is retried on
            // the next apply.
            if (this.media == null) {
                this.media = (PlayerListenerBase)this.source.bound;
            }
            if (this.media != null) {
                Object listener = this.manager.runner.getCanvas();
                this.applyTransform(ctx);
                platform.loadMedia(this.media, listener, this.autoRepeat, this.media.rect, this.anchor, this.pixelOffsetX, this.pixelOffsetY);
                if (this.media.sourceSize == null) {
                    this.media.layoutPending = true;
                }
                platform.setCurrentMedia(this.media);
                // Disarms the start so the media loads only once.
                this.startTime = -1;
            }
        }
        if (this.media != null) {
            this.media.drawn = true;
        }
        this.dirty = false;
        if (platform.isDetailMode()) {
            byte detail = this.manager.runner.lastEvent;
            if (this.media != null && detail != 0) {
                platform.setColor(this.manager.runner.backgroundColor);
                platform.fillRect(this.media.rect[0], this.media.rect[1], this.media.rect[2], this.media.rect[3]);
            }
        }
    }

    /**
     * Does nothing until the media reports its source size. The rect is set to the natural size
     * first because computeFit reads rect[2] and rect[3]; fit scaling comes next, then the node's
     * own scale, which also scales the offsets.
     */
    private void applyTransform(Context ctx) {
        int height;
        int width;
        Point pos;
        if (this.media.sourceSize == null) {
            return;
        }
        width = this.media.sourceSize[0];
        height = this.media.sourceSize[1];
        this.pixelOffsetX = this.offsetX;
        this.pixelOffsetY = this.offsetY;
        this.media.rect[2] = width;
        this.media.rect[3] = height;
        if (this.fitMode != 0 && this.computeFit()) {
            if (this.fitScaleX != 4096) {
                width = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(width), this.fitScaleX));
            }
            if (this.fitScaleY != 4096) {
                height = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(height), this.fitScaleY));
            }
        }
        if (this.scaleX != 4096) {
            width = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(width), this.scaleX));
            this.pixelOffsetX = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(this.pixelOffsetX), this.scaleX));
        }
        if (this.scaleY != 4096) {
            height = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(height), this.scaleY));
            this.pixelOffsetY = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(this.pixelOffsetY), this.scaleY));
        }
        this.manager.runner.setMode(0);
        if (this.manager.pipe.version >= 173) {
            width = this.manager.runner.mapCoordX(FixedMath.toFixed(width));
            height = this.manager.runner.mapCoordX(FixedMath.toFixed(height));
            this.pixelOffsetX = this.manager.runner.mapCoordX(FixedMath.toFixed(this.pixelOffsetX));
            this.pixelOffsetY = this.manager.runner.mapCoordX(FixedMath.toFixed(this.pixelOffsetY));
        }
        pos = ctx.getPosition();
        // From version 174 on, an odd width or height shifts the context position by a fixed
        // amount on that axis before it is mapped to the screen.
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
        this.media.rect[0] = screenX;
        this.media.rect[1] = screenY;
        this.media.rect[2] = width;
        this.media.rect[3] = height;
        if (this.media.layoutPending) {
            this.manager.platform.setDisplayPending();
        }
    }

    /**
     * Reads the auto-repeat bit, an optional 32-bit start time and the source reference, then the
     * offsets: 12 bits each from version 173 on, 8 bits each before that.
     */
    public static ObjectPlacement read(ContentPipe reader) throws Exception {
        ObjectPlacement placement = new ObjectPlacement(reader.registry);
        reader.decodeLink(placement);
        placement.setAutoRepeat(reader.readBit());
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

    /**
     * The scale, anchor and bounds setters mark the node dirty only when a value actually changes;
     * the fit mode and offset setters always do.
     */
    public final void setScale(Point scale) {
        if (this.scaleX != scale.x || this.scaleY != scale.y) {
            this.scaleX = scale.x;
            this.scaleY = scale.y;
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
        this.manager.platform.closeMedia(this.media);
        ContentPipe.releaseRef(this.source);
    }

    /**
     * Returns false with both factors at 4096 when the bounds are not positive, the media is
     * missing, its rect has zero size, or the mode is outside 1 to 5.
     */
    private boolean computeFit() {
        int fitX = 4096;
        int fitY = 4096;
        boolean fitted = false;
        this.fitScaleX = 1;
        this.fitScaleY = 1;
        if (this.boundsWidth <= 0 || this.boundsHeight <= 0 || this.media == null) {
            this.fitScaleX = fitX;
            this.fitScaleY = fitY;
            return false;
        }
        int w = FixedMath.toFixed(this.media.rect[2]);
        int h = FixedMath.toFixed(this.media.rect[3]);
        if (w == 0 || h == 0) {
            this.fitScaleX = fitX;
            this.fitScaleY = fitY;
            return false;
        }
        switch (this.fitMode) {
            // Mode 1 leaves media that already fits unscaled and otherwise falls through to mode
            // 2.
            case 1: {
                if (w <= this.boundsWidth && h <= this.boundsHeight) {
                    break;
                }
            }
            case 2: {
                int sx = FixedMath.divide(this.boundsWidth, w);
                int sy = FixedMath.divide(this.boundsHeight, h);
                // Mode 2 applies the smaller factor to both axes to keep the aspect ratio: if sx
                // is below sy, both become sx.
                if (sy > sx) {
                    fitX = sx;
                    fitY = sx;
                } else {
                    fitX = sy;
                    fitY = sy;
                }
                fitted = true;
                break;
            }
            case 3: {
                fitX = FixedMath.divide(this.boundsWidth, w);
                fitY = FixedMath.divide(this.boundsHeight, h);
                fitted = true;
                break;
            }
            // Mode 4 always fits the width and shrinks the height only if it overflows; mode 5
            // does the reverse.
            case 4: {
                fitX = FixedMath.divide(this.boundsWidth, w);
                if (h > this.boundsHeight) {
                    fitY = FixedMath.divide(this.boundsHeight, h);
                }
                fitted = true;
                break;
            }
            case 5: {
                fitY = FixedMath.divide(this.boundsHeight, h);
                if (w > this.boundsWidth) {
                    fitX = FixedMath.divide(this.boundsWidth, w);
                }
                fitted = true;
            }
        }
        this.fitScaleX = fitX;
        this.fitScaleY = fitY;
        return fitted;
    }
}
