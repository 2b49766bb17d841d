/*
 * A scene node that holds one or more point lists, built from a bit stream by read and
 * readSegment, and draws each list with the runner's fill and outline calls. apply re-syncs the
 * node's own transform with the incoming Context only when the node is dirty or forced. It then
 * maps each segment's points into the runner's pointXs/pointYs buffers and fills and/or outlines
 * them. toBytes and loadBytes save and restore only color, lineColor and filled, as 9 bytes.
 */
import java.util.Vector;

/**
 * Shape node: polygons (a first segment of points, then any inner ones), filled in color and outlined
 * in lineColor (-1: in color), in the transform it is applied with.
 */
public final class PointCurve extends Node {
    /**
     * A Vector of Vectors of Point. Element 0 is the first segment, the only one setPoint edits;
     * any further elements come from read.
     */
    public Vector points = null;
    private Context transform;
    public int color = 0;
    public int lineColor = -1;
    public boolean filled = false;
    public int lineWidth = 1;
    /**
     * Reused for every point in mapPoints, with its coordinates overwritten before each transform.
     */
    private Point scratch = new Point(0, 0);

    private PointCurve(LinkRegistry registry) {
        super(registry);
        transform = Context.createDefault();
        super.hasColor = true;
        savable = true;
    }

    public final void setFilled(boolean filled) {
        dirty = true;
        this.filled = filled;
    }

    /**
     * Ignores an index past the end of the first segment, and a missing first segment; the list is
     * never grown.
     */
    public final void setPoint(int i, Point p) {
        Vector pointList = null;
        if (points != null && points.size() > 0) {
            if ((pointList = (Vector) points.elementAt(0)) != null)
                if (pointList.size() > i) {
                    pointList.setElementAt(p, i);
                    dirty = true;
                }
        }
    }

    /**
     * Drops every segment, including inner ones, and keeps v itself as the only segment.
     */
    public final void setPointList(Vector v) {
        if (points == null) {
            points = new Vector();
        } else {
            points.removeAllElements();
        }
        points.addElement(v);
        dirty = true;
    }

    /**
     * The time and parent arguments are not used. A segment is skipped when mapPoints returns 0,
     * either because it is empty or because the runner's buffers could not hold it.
     */
    public final void apply(int time, boolean force, Context ctx, Node parent) {
        MidletPlatform g = manager.platform;
        if (!enabled)
            return;
        if (points == null)
            return;
        refresh(force, ctx);
        int v;
        for (int k = 0; k < points.size(); k++)
            if (0 != (v = mapPoints(manager.runner, k))) {
                if (filled) {
                    g.setColor(color);
                    manager.runner.fillPoints(v);
                    // With a negative lineColor the outline keeps the fill color set just above.
                    if (lineColor >= 0)
                        g.setColor(lineColor);
                    manager.runner.drawPoints(v);
                } else {
                    if (lineColor >= 0) {
                        g.setColor(lineColor);
                    } else {
                        g.setColor(color);
                    }
                    manager.runner.drawPoints(v);
                }
            }

        // Cleared after drawing, so the next apply keeps the current transform unless it is forced
        // or a setter marks the node dirty again.
        dirty = false;
    }

    public final void setColor(int color) {
        dirty = true;
        this.color = color;
    }

    public final void setLineColor(int lineColor) {
        dirty = true;
        this.lineColor = lineColor;
    }

    private void refresh(boolean force, Context ctx) {
        if (force)
            dirty = true;

        if (!dirty)
            return;

        Context.copy(transform, ctx);
    }

    /**
     * The shift applies only when the pipe version is at least 174 and lineWidth is 0 or odd: a
     * width of 3 shifts, a width of 2 does not. Returns the number of points written, or 0 when
     * ensureCapacity fails.
     */
    private int mapPoints(SceneRunner r, int index) {
        boolean halfPixel = false;
        if (manager.pipe.version >= 174)
            if ((0 == lineWidth || (0 != (lineWidth & 0x1))))
                halfPixel = true;
        Vector pointVector = (Vector) points.elementAt(index);
        if (!r.ensureCapacity(pointVector.size()))
            return 0;
        int[] xs = r.pointXs;
        int[] ys = r.pointYs;
        for (int i = 0; i < pointVector.size(); i++) {
            scratch.x = ((Point) pointVector.elementAt(i)).x;
            scratch.y = ((Point) pointVector.elementAt(i)).y;
            Point screen = transform.mapPoint(scratch);
            // from content version 174 on, points are shifted before mapping
            if (halfPixel) {
                screen.x -= 2048;
                screen.y += 2048;
            }
            // The x coordinate goes through mapCoordY and the y coordinate through mapCoordOffset.
            xs[i] = r.mapCoordY(screen.x);
            ys[i] = r.mapCoordOffset(screen.y);
        }
        return pointVector.size();
    }

    /**
     * Reads fields in a fixed order: link, filled bit, a discarded bit before version 173, fill
     * color index, line color index, first segment, optional width, inner bit (version 173 and
     * later), and inner segments. A color index of 0 keeps the default; any other index n selects
     * colors element n-1.
     */
    public static PointCurve read(ContentPipe pipe, boolean inner) throws Exception {
        PointCurve pointCurve = new PointCurve(pipe.registry);
        pipe.decodeLink(pointCurve);
        pointCurve.setFilled(pipe.readBit());
        if (pipe.version < 173) {
            pipe.readBit();
            pointCurve.markDirty();
        }
        int valueIndex;
        if ((valueIndex = pipe.readBits(pipe.state.indexBits)) > 0) {
            pointCurve.setColor(((Integer) pipe.state.tables.colors.elementAt(valueIndex - 1)).intValue());
        }
        if ((valueIndex = pipe.readBits(pipe.state.indexBits)) > 0) {
            pointCurve.setLineColor(((Integer) pipe.state.tables.colors.elementAt(valueIndex - 1)).intValue());
        }
        pointCurve.points = new Vector();
        Vector firstSegment = new Vector(4);
        pointCurve.points.addElement(firstSegment);
        readSegment(pipe, firstSegment);
        if (pipe.readBit()) {
            // Integer division of the 8-bit value: 20 gives a width of 2, and values below 8 give
            // 0.
            pointCurve.lineWidth = (pipe.readBits(8) / 8);
        }
        if (pipe.version >= 173) {
            // From version 173 on, the stream's bit replaces the caller's inner argument.
            inner = pipe.readBit();
        }
        if (inner) {
            int segmentCount = pipe.readBits(pipe.state.countBits);
            for (int k = 0; k < segmentCount; k++) {
                Vector segmentVector = new Vector(4);
                pointCurve.points.addElement(segmentVector);
                readSegment(pipe, segmentVector);
            }
        }
        return pointCurve;
    }

    /**
     * A segment with fewer than 3 points stores each point absolutely, with one shared bit width.
     * Longer segments store the first point absolutely, then x and y deltas with their own widths,
     * summed with FixedMath.add. For example, decoded (10,10) followed by deltas (2,0) and (0,3)
     * gives (10,10), (12,10), (12,13).
     */
    private static void readSegment(ContentPipe reader, Vector segmentVector) throws Exception {
        int count = reader.readBits(reader.state.countBits);
        segmentVector.ensureCapacity(count);
        if (count < 3) {
            int bits = reader.readBits(5);
            for (int i = 0; i < count; i++) {
                segmentVector.addElement(new Point(reader.decodePixels(reader.readBits(bits),
                        bits), reader.decodePixels(reader.readBits(bits),
                        bits)));
            }
            return;
        }
        int firstPointBits = reader.readBits(5);
        int x = reader.decodePixels(reader
                .readBits(firstPointBits), firstPointBits);
        int y = reader.decodePixels(reader
                .readBits(firstPointBits), firstPointBits);
        segmentVector.addElement(new Point(x, y));
        int dxBits = reader.readBits(5);
        int dyBits = reader.readBits(5);
        for (int i = 1; i < count; i++) {
            x = FixedMath.add(x, reader.decodePixels(
                    reader.readBits(dxBits),
                            dxBits));
            y = FixedMath.add(y, reader.decodePixels(
                    reader.readBits(dyBits),
                    dyBits));
            segmentVector.addElement(new Point(x, y));
        }
    }

    /**
     * Layout: bytes 0-3 hold color, bytes 4-7 hold lineColor, and byte 8 holds 1 when filled;
     * loadBytes reads the same layout.
     */
    public final byte[] toBytes() {
        byte[] bytes = new byte[9];
        Node.writeInt(bytes, 0, color);
        Node.writeInt(bytes, 4, lineColor);
        if (filled) {
            bytes[8] = 1;
        } else {
            bytes[8] = 0;
        }
        return bytes;
    }

    /**
     * data must hold at least 9 bytes; the node is marked dirty so the next apply refreshes its
     * transform.
     */
    public final void loadBytes(byte[] data) {
        color = Node.readInt(data, 0);
        lineColor = Node.readInt(data, 4);
        if (0 == data[8]) {
            filled = false;
        } else {
            filled = true;
        }
        dirty = true;
    }
}
