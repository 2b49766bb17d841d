import java.util.Vector;

public final class FrameSequencer extends Node {
  public Sprite target;
  public TypedValue data3 = null;
  public Vector entries = new Vector();
  private Point pivot = new Point(4096, 4096);

  private FrameSequencer(LinkRegistry sceneRegistry) {
    super(sceneRegistry);
  }

  private void addEntry(int screenMode, int pixelX, int pixelY) {
    IndexTriple entry = new IndexTriple();
    entry.first = screenMode;
    entry.second = pixelX;
    entry.third = pixelY;
    this.entries.addElement(entry);
  }

  public final void apply(int time, boolean force, Context ctx, Node parent) {
    if(!super.enabled) {
      return;
    }
    int activeMode = this.manager.runner.getDelay();
    this.manager.runner.sceneRoot = this;

    Node node;
    if(null == this.target && (node = LinkRegistry.getNode(data3)) instanceof Sprite) {
      this.target = (Sprite)node;
    }

    if(null != this.target && activeMode != 5) {
      for(int i = 0; i < this.entries.size(); ++i) {
        if(activeMode == ((IndexTriple)this.entries.elementAt(i)).first) {
          this.applyOffset(((IndexTriple)this.entries.elementAt(i)).second, ((IndexTriple)this.entries.elementAt(i)).third);
          return;
        }
      }
    }

  }

  private void applyOffset(int offsetX, int offsetY) {
    Context adjustedTransform = this.target.context;
    this.pivot.y = adjustedTransform.baseY;
    this.pivot.y = FixedMath.add(this.pivot.y, offsetY);
    this.pivot.x = adjustedTransform.baseX;
    this.pivot.x = FixedMath.add(this.pivot.x, offsetX);
    adjustedTransform.setPosition(this.pivot);
    this.target.setContext(adjustedTransform);
  }

  public static FrameSequencer load(ContentPipe pipe, LinkRegistry sceneRegistry) throws Exception {
    FrameSequencer fs = new FrameSequencer(sceneRegistry);
    pipe.decodeLink(fs);
    fs.data3 = pipe.readRef();

    int numberOfEntries = pipe.readBits(pipe.state.countBits);
    for(int i = 0; i < numberOfEntries; i++) {
      fs.addEntry(pipe.readBits(8), pipe.decodePixels12(pipe.readBits(12)), pipe.decodePixels12(pipe.readBits(12)));
    }
    return fs;
  }

  public final void detach() {
    super.detach();
    ContentPipe.releaseRef(this.data3);
  }

}
