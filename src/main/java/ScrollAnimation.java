/**
 * Text scrolling animation support.
 * Scrolls the content of a TextElement by moving its offsets.
 * Supports directional scrolling (left/right/up/down), a time-based
 * mode that can restart when it reaches the end, and a fixed-step mode.
 */
public final class ScrollAnimation extends Node {
    private int direction = 1;
    private boolean snapEnabled = false;
    private int scale = 3000;
    private int lastPosition = 0;
    private int tolerance = 0;
    private int friction = FixedMath.toFixed(50);
    private boolean bounce = false;
    private TypedValue target = null;
    private int offset = 0;
    private boolean pendingStart = true;


    /**
     * Creates a new ScrollAnimation node
     */
    private ScrollAnimation(LinkRegistry registry) {
        super(registry);
        super.timed = true;
    }

    public final void setTarget(TypedValue p) {
        ContentPipe.releaseRef(target);
        target = p;
    }

    public final void setStartTime(int time) {
        if (time == -17) {
            pendingStart = true;
        }
        startTime = time;
        super.dirty = true;
    }

    public final void setEnabled(boolean c) {
        if (super.enabled != c && c) {
            pendingStart = true;
        }
        super.setEnabled(c);
    }

    public final void setScale(int s) {
        scale = s;
        TextElement textElementRef = null;

        textElementRef = (TextElement) LinkRegistry.getNode(target);
        if (textElementRef == null) {
            return;
        }


        int height = textElementRef.height;
        int width = textElementRef.width;
        int contentWidth = textElementRef.contentWidth;
        int totalHeight = textElementRef.getTotalHeight();
        int divideX;
        int divideY;
        if (scale == 0) {
            divideX = Integer.MAX_VALUE;
            divideY = Integer.MAX_VALUE;
        } else {
            divideX = FixedMath.divide(FixedMath.toFixed(width), FixedMath.toFixed(scale));
            divideY = FixedMath.divide(FixedMath.toFixed(height), FixedMath.toFixed(scale));
        }

        int xpos = textElementRef.getLayoutX();
        int ypos = textElementRef.getLayoutY();
        int delta = manager.pipe.elapsedTime - startTime;
        switch (direction) {
            case 1:
                offset = FixedMath.toFixed(-xpos) / divideX;
                break;
            case 2:
                offset = FixedMath.toFixed(xpos + contentWidth - width) / divideX;
                break;
            case 4:
                offset = FixedMath.toFixed(-ypos) / divideY;
                break;
            case 8:
                offset = FixedMath.toFixed(ypos + totalHeight - height) / divideY;
                break;
        }

        offset = -(offset - delta);
    }

    public final void setBounce(boolean s) {
        super.dirty = true;
        bounce = s;
    }

    private void setDirection(int i) {
        super.dirty = true;
        direction = i;
    }

    private void setSnapEnabled(boolean c) {
        super.dirty = true;
        snapEnabled = c;
    }

    private void setScaleValue(int i) {
        super.dirty = true;
        scale = i;
    }

    public final void setPosition(int i) {
        super.dirty = true;
        int delta = lastPosition - i;
        offset += delta;
        lastPosition = i;
    }

    public final void setTolerance(int tol) {
        super.dirty = true;
        tolerance = tol;
    }

    public final void setFriction(int f) {
        super.dirty = true;
        friction = f;
    }

    public final void apply(int time, boolean force, Context ctx, Node parent) {
        if (!super.enabled) {
            return;
        }
        if ((time >= startTime && startTime != -1 && snapEnabled) || startTime == -17) {
            if (startTime == -17) {
                startTime = time;
                offset = 0;
            }
        } else {
            return;
        }

        TextElement textElementRef = null;

        textElementRef = (TextElement) LinkRegistry.getNode(target);
        if (textElementRef == null) {
            return;
        }

        int height = textElementRef.height;
        int width = textElementRef.width;
        int contentWidth = textElementRef.contentWidth;
        int totalHeight = textElementRef.getTotalHeight();
        int divideX;
        int divideY;
        if (scale == 0) {
            divideX = Integer.MAX_VALUE;
            divideY = Integer.MAX_VALUE;
        } else {
            divideX = FixedMath.divide(FixedMath.toFixed(width), FixedMath.toFixed(scale));
            divideY = FixedMath.divide(FixedMath.toFixed(height), FixedMath.toFixed(scale));
        }

        if ((direction & 12) > 0) {
            if (totalHeight <= height) {
                startTime = -17;
                offset = 0;
                return;
            }
        } else {
            if (contentWidth <= width) {
                startTime = -17;
                offset = 0;
                return;
            }
        }

        int xpos = textElementRef.getLayoutX();
        int ypos = textElementRef.getLayoutY();
        int nx = xpos;
        int ny = ypos;
        if (pendingStart) {
            if (snapEnabled) {
                switch (direction) {
                    case 1:
                        if (xpos != 0) {
                            offset -= lastPosition;
                        }
                        offset -= FixedMath.toFixed(-xpos) / divideX;
                        break;
                    case 2:
                        if (xpos != width - contentWidth) {
                            offset -= lastPosition;
                        }
                        offset -= FixedMath.toFixed(xpos + contentWidth - width) / divideX;
                        break;
                    case 4:
                        if (ypos != 0) {
                            offset -= lastPosition;
                        }
                        offset -= FixedMath.toFixed(-ypos) / divideY;
                        break;
                    case 8:
                        if (ypos != height - totalHeight) {
                            offset -= lastPosition;
                        }
                        offset -= FixedMath.toFixed(ypos + totalHeight - height) / divideY;
                        break;
                }
            }
            pendingStart = false;
        }

        if (snapEnabled) {
            int marginY = FixedMath.toFixed(totalHeight - height) / divideY;
            int marginX = FixedMath.toFixed(contentWidth - width) / divideX;
            if (0 == marginY) {
                marginY = 1;
            }
            if (0 == marginX) {
                marginX = 1;
            }
            int currentPos = time - startTime - offset - lastPosition;
            if (currentPos < 0) {
                currentPos = 0;
            }
            if (((direction & 3) > 0 && currentPos < marginX) || ((direction & 12) > 0 && currentPos < marginY)) {
                switch (direction) {
                    case 1:
                        nx = -FixedMath.toInt(currentPos * divideX);
                        break;
                    case 2:
                        nx = width - contentWidth + FixedMath.toInt(currentPos * divideX);
                        break;
                    case 4:
                        ny = -FixedMath.toInt(currentPos * divideY);
                        break;
                    case 8:
                        ny = height - totalHeight + FixedMath.toInt(currentPos * divideY);
                        break;
                }
            } else if (bounce && (((direction & 12) > 0 && currentPos > marginY + tolerance) || ((direction & 3) > 0 && currentPos > marginX + tolerance))) {
                switch (direction) {
                    case 1:
                        nx = 0;
                        break;
                    case 2:
                        nx = width - contentWidth;
                        break;
                    case 4:
                        ny = 0;
                        break;
                    case 8:
                        ny = height - totalHeight;
                        break;
                }
                setStartTime(-17);
                offset = 0;
            } else {
                switch (direction) {
                    case 1:
                        nx = width - contentWidth;
                        break;
                    case 2:
                        nx = 0;
                        break;
                    case 4:
                        ny = height - totalHeight;
                        break;
                    case 8:
                        ny = 0;
                        break;
                }
                if (!bounce) {
                    setStartTime(-1);
                    offset = 0;
                }
            }
        } else {
            switch (direction) {
                case 1:
                    nx = xpos - FixedMath.toInt(FixedMath.multiply(friction, FixedMath.toFixed(width)));
                    if (nx + contentWidth < width) {
                        nx = width - contentWidth;
                    }
                    break;
                case 2:
                    nx = xpos + FixedMath.toInt(FixedMath.multiply(friction, FixedMath.toFixed(width)));
                    if (nx > 0) {
                        nx = 0;
                    }
                    break;
                case 4:
                    ny = ypos - FixedMath.toInt(FixedMath.multiply(friction, FixedMath.toFixed(height)));
                    if (ypos + ny + totalHeight < ypos + height) {
                        ny = height - totalHeight;
                    }
                    break;
                case 8:
                    ny = ypos + FixedMath.toInt(FixedMath.multiply(friction, FixedMath.toFixed(height)));
                    if (ypos + ny > ypos) {
                        ny = 0;
                    }
                    break;
            }
        }

        textElementRef.setOffsetX(nx);
        textElementRef.setOffsetY(ny);
    }

    public static ScrollAnimation parse(ContentPipe pipe) throws Exception {
        ScrollAnimation anim = new ScrollAnimation(pipe.registry);
        pipe.decodeLink(anim);
        anim.setTarget(pipe.readRef());
        if (pipe.readBit()) {
            anim.setStartTime(pipe.readInt32());
        }
        anim.setBounce(pipe.readBit());
        int dirCode = pipe.readBits(2);
        switch (dirCode) {
            case 0:
                anim.setDirection(1);
                break;// Left
            case 1:
                anim.setDirection(2);
                break;// Right
            case 2:
                anim.setDirection(4);
                break;// Up
            case 3:
                anim.setDirection(8);
                break;// Down
        }
        boolean snap = pipe.readBit();
        anim.setSnapEnabled(snap);
        if (snap) {
            anim.setScaleValue(pipe.readInt32());
            if (pipe.readBit()) {
                anim.setPosition(pipe.readBits(10) * 125);
            }
            if (pipe.readBit()) {
                anim.setTolerance(pipe.readBits(10) * 125);
            }
        } else {
            int fr = pipe.decodeFixed(pipe.readBits(12 + pipe.state.valueBits));
            anim.setFriction(fr);
        }
        return anim;
    }

    public final void detach() {
        super.detach();
        ContentPipe.releaseRef(target);
    }
}
