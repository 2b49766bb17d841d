import java.util.Vector;

/**
 * Curve of points.
 */
public final class PointCurve extends Node {
    public Vector points = null;
    private Context renderer;
    public int offset = 0;
    public int fixedValue = -1;
    public boolean reversed = false;
    public int interval = 1;
    private Point scratch = new Point(0, 0);

    private PointCurve(LinkRegistry registry) {
        super(registry);
        renderer = Context.createDefault();
        super.hasColor = true;
        savable = true;
    }

    private void forceUpdate() {
        dirty = true;
    }

    public final void setReversed(boolean c) {
        dirty = true;
        reversed = c;
    }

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

    public final void setPointList(Vector v) {
        if (points == null) {
            points = new Vector();
        } else {
            points.removeAllElements();
        }
        points.addElement(v);
        dirty = true;
    }

    public final void apply(int time, boolean force, Context ctx, Node parent) {
        MidletPlatform g = manager.platform;
        if (!enabled)
            return;
        if (points == null)
            return;
        refresh(force, ctx);
        int v;
        for (int k = 0; k < points.size(); k++)
            if (0 != (v = computeCurve(manager.runner, k))) {
                if (reversed) {
                    g.setColor(offset);
                    manager.runner.commitPoints(v);
                    if (fixedValue >= 0)
                        g.setColor(fixedValue);
                    if (interval != 1) {
                        manager.runner.submitPointsAt(v);
                    } else {
                        manager.runner.submitPoints(v);
                    }
                } else {
                    if (fixedValue >= 0) {
                        g.setColor(fixedValue);
                    } else {
                        g.setColor(offset);
                    }
                    if (interval != 1) {
                        manager.runner.submitPointsAt(v);
                    } else {
                        manager.runner.submitPoints(v);
                    }
                }
            }

        dirty = false;
    }

    public final void setColor(int i) {
        dirty = true;
        offset = i;
    }

    public final void setFixedValue(int v) {
        dirty = true;
        fixedValue = v;
    }

    private void refresh(boolean force, Context ctx) {
        if (force)
            dirty = true;

        if (!dirty)
            return;

        Context.copy(renderer, ctx);
    }

    private int computeCurve(SceneRunner r, int index) {
        boolean isv42permanence = false;
        if (manager.pipe.version >= 174)
            if ((0 == interval || (0 != (interval & 0x1))))
                isv42permanence = true;
        Vector pointVector = (Vector) points.elementAt(index);
        if (!r.ensureCapacity(pointVector.size()))
            return 0;
        int[] rotationPointsX = r.pointXs;
        int[] rotationPointsY = r.pointYs;
        int i2 = 0;
        for (; i2 < pointVector.size(); ) {
            scratch.x = ((Point) pointVector.elementAt(i2)).x;
            scratch.y = ((Point) pointVector.elementAt(i2)).y;
            Point screen = renderer.mapPoint(scratch);
            // from content version 174 on, points are shifted before mapping
            if (isv42permanence) {
                screen.x -= 2048;
                screen.y += 2048;
            }
            rotationPointsX[i2] = r.mapCoordY(screen.x);
            rotationPointsY[i2] = r.mapCoordOffset(screen.y);
            i2++;
            continue;
        }
        return pointVector.size();
    }

    public static PointCurve read(ContentPipe pipe, boolean inner) throws Exception {
        PointCurve pointCurve = new PointCurve(pipe.registry);
        pipe.decodeLink(pointCurve);
        pointCurve.setReversed(pipe.readBit());
        if (pipe.version < 173) {
            pipe.readBit();
            pointCurve.forceUpdate();
        }
        int valueIndex;
        if ((valueIndex = pipe.readBits(pipe.state.indexBits)) > 0) {
            pointCurve.setColor(((Integer) pipe.state.tables.colors.elementAt(valueIndex - 1)).intValue());
        }
        if ((valueIndex = pipe.readBits(pipe.state.indexBits)) > 0) {
            pointCurve.setFixedValue(((Integer) pipe.state.tables.colors.elementAt(valueIndex - 1)).intValue());
        }
        pointCurve.points = new Vector();
        Vector segmentOne = new Vector(4);
        pointCurve.points.addElement(segmentOne);
        readSegment(pipe, segmentOne);
        if (pipe.readBit()) {
            pointCurve.interval = (pipe.readBits(8) / 8);
        }
        if (pipe.version >= 173) {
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

    private static void readSegment(ContentPipe reader, Vector segmentVector) throws Exception {
        int countCoordinates = reader.readBits(reader.state.countBits);
        segmentVector.ensureCapacity(countCoordinates);
        if (countCoordinates < 3) {
            int bits = reader.readBits(5);
            for (int i = 0; i < countCoordinates; i++) {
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
        for (int i = 1; i < countCoordinates; i++) {
            x = FixedMath.add(x, reader.decodePixels(
                    reader.readBits(dxBits),
                            dxBits));
            y = FixedMath.add(y, reader.decodePixels(
                    reader.readBits(dyBits),
                    dyBits));
            segmentVector.addElement(new Point(x, y));
        }
    }

    public final byte[] toBytes() {
        byte[] arrayOfByte = new byte[9];
        Node.writeInt(arrayOfByte, 0, offset);
        Node.writeInt(arrayOfByte, 4, fixedValue);
        if (reversed) {
            arrayOfByte[8] = 1;
        } else {
            arrayOfByte[8] = 0;
        }
        return arrayOfByte;
    }

    public final void loadBytes(byte[] data) {
        offset = Node.readInt(data, 0);
        fixedValue = Node.readInt(data, 4);
        if (0 == data[8]) {
            reversed = false;
        } else {
            reversed = true;
        }
        dirty = true;
    }
}
