/**
 * Text scrolling animation support.
 * Scrolls the content of a TextElement by moving its offsets.
 * Supports directional scrolling (left/right/up/down), a time-based
 * mode that can restart when it reaches the end, and a fixed-step mode.
 */
public final class ScrollAnimation extends Node {
    /**
     * One of 1, 2, 4 or 8, as set by parse. The mask 3 tests for the horizontal codes (1 and 2)
     * and the mask 12 for the vertical ones (4 and 8).
     */
    private int direction = 1;
    /**
     * true selects the time-based mode in apply; false selects the fixed friction step.
     */
    private boolean snapEnabled = false;
    /**
     * Divides the text's width or height to give distance per time unit. A value of 0 makes the
     * divisors Integer.MAX_VALUE.
     */
    private int scale = 3000;
    /**
     * Last value given to setPosition; apply subtracts it from the elapsed time.
     */
    private int lastPosition = 0;
    private int tolerance = 0;
    private int friction = FixedMath.toFixed(50);
    private boolean bounce = false;
    private TypedValue target = null;
    /**
     * Time correction subtracted from the elapsed time in the time-based mode, so that scrolling
     * can resume from where the text already is.
     */
    private int offset = 0;
    /**
     * Set when a start is armed and consumed by the first apply that gets past the start checks.
     */
    private boolean pendingStart = true;


    /**
     * Creates a new ScrollAnimation node
     */
    private ScrollAnimation(LinkRegistry registry) {
        super(registry);
        super.timed = true;
    }

    public final void setTarget(TypedValue target) {
        ContentPipe.releaseRef(this.target);
        this.target = target;
    }

    public final void setStartTime(int time) {
        // -17 means "start on the next apply"; apply also sets -1, which stops the time-based
        // mode.
        if (time == -17) {
            pendingStart = true;
        }
        startTime = time;
        super.dirty = true;
    }

    public final void setEnabled(boolean enabled) {
        // Only a change from disabled to enabled rearms the start.
        if (super.enabled != enabled && enabled) {
            pendingStart = true;
        }
        super.setEnabled(enabled);
    }

    /**
     * Unlike setScaleValue, this recomputes offset from the text's current layout. It converts the
     * distance already scrolled into time units (distance divided by the divisor) and sets offset
     * to the elapsed time minus that amount, so the timeline continues from the current position.
     */
    public final void setScale(int scale) {
        this.scale = scale;
        TextElement textNode = (TextElement) LinkRegistry.getNode(target);
        if (textNode == null) {
            return;
        }


        int height = textNode.height;
        int width = textNode.width;
        int contentWidth = textNode.contentWidth;
        int totalHeight = textNode.getTotalHeight();
        int divideX;
        int divideY;
        if (scale == 0) {
            divideX = Integer.MAX_VALUE;
            divideY = Integer.MAX_VALUE;
        } else {
            divideX = FixedMath.divide(FixedMath.toFixed(width), FixedMath.toFixed(scale));
            divideY = FixedMath.divide(FixedMath.toFixed(height), FixedMath.toFixed(scale));
        }

        int xpos = textNode.getLayoutX();
        int ypos = textNode.getLayoutY();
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

    public final void setBounce(boolean bounce) {
        super.dirty = true;
        this.bounce = bounce;
    }

    private void setDirection(int direction) {
        super.dirty = true;
        this.direction = direction;
    }

    private void setSnapEnabled(boolean snapEnabled) {
        super.dirty = true;
        this.snapEnabled = snapEnabled;
    }

    private void setScaleValue(int scale) {
        super.dirty = true;
        this.scale = scale;
    }

    public final void setPosition(int position) {
        super.dirty = true;
        // For example, with lastPosition 0 and position 250, offset drops by 250 and lastPosition
        // becomes 250. The two cancel in apply's currentPos, so only later changes of position
        // shift the timeline.
        int delta = lastPosition - position;
        offset += delta;
        lastPosition = position;
    }

    public final void setTolerance(int tolerance) {
        super.dirty = true;
        this.tolerance = tolerance;
    }

    public final void setFriction(int friction) {
        super.dirty = true;
        this.friction = friction;
    }

    public final void apply(int time, boolean force, Context ctx, Node parent) {
        if (!super.enabled) {
            return;
        }
        // The time-based mode runs from startTime on, unless startTime is -1. The friction mode
        // runs only while startTime is -17; the first pass replaces startTime with time, so later
        // calls return here until startTime is -17 again.
        if ((time >= startTime && startTime != -1 && snapEnabled) || startTime == -17) {
            if (startTime == -17) {
                startTime = time;
                offset = 0;
            }
        } else {
            return;
        }

        TextElement textNode = (TextElement) LinkRegistry.getNode(target);
        if (textNode == null) {
            return;
        }

        int height = textNode.height;
        int width = textNode.width;
        int contentWidth = textNode.contentWidth;
        int totalHeight = textNode.getTotalHeight();
        int divideX;
        int divideY;
        if (scale == 0) {
            divideX = Integer.MAX_VALUE;
            divideY = Integer.MAX_VALUE;
        } else {
            divideX = FixedMath.divide(FixedMath.toFixed(width), FixedMath.toFixed(scale));
            divideY = FixedMath.divide(FixedMath.toFixed(height), FixedMath.toFixed(scale));
        }

        // When the content fits along the scroll axis, the start is rearmed and the method
        // returns, so scrolling begins once the content grows.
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

        int xpos = textNode.getLayoutX();
        int ypos = textNode.getLayoutY();
        int nx = xpos;
        int ny = ypos;
        // On the first pass, when the text is not at its start position, offset is lowered by
        // lastPosition and by the distance already scrolled in time units. This moves currentPos
        // forward so that scrolling resumes from the text's current position.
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
            // A margin of 0 is raised to 1 so that at least one time unit passes before the end
            // case is reached.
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
            // While currentPos is below the margin, the position is interpolated as currentPos
            // times the divisor. For left scrolling, currentPos 5 gives nx = -toInt(5 * divideX).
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
                // The text is held at its end position. With bounce it stays there until the
                // tolerance has passed; without bounce startTime becomes -1 and the run stops.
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
                    // Each step moves by friction times the width and is clamped so that the
                    // content's far edge never passes the viewport's edge.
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
                    // ypos is added on both sides and cancels out, so this tests ny + totalHeight
                    // < height; the same holds for the ny > 0 test in case 8.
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

        // nx and ny start from getLayoutX and getLayoutY, so the axis that is not scrolled is
        // written back from those values.
        textNode.setOffsetX(nx);
        textNode.setOffsetY(ny);
    }

    /**
     * Reads fields in order: link, target ref, optional 32-bit start time, bounce bit, 2-bit
     * direction, and snap bit. With snap it then reads a 32-bit scale, an optional position and an
     * optional tolerance, each 10 bits times 125 (so 8 gives 1000); without snap it reads a
     * friction value.
     */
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
            anim.setFriction(pipe.decodeFixed(pipe.readBits(12 + pipe.state.valueBits)));
        }
        return anim;
    }

    /**
     * Releases the target ref after the base detach, as setTarget does for a replaced target.
     */
    public final void detach() {
        super.detach();
        ContentPipe.releaseRef(target);
    }
}
