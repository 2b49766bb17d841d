/*
 * Moves a target Sprite to one of several offsets from its base position, choosing the entry whose
 * mode equals the runner's current key. load builds the entry list from the content pipe. Each
 * apply resolves the target from targetRef once, then applies the first entry that matches.
 */
import java.util.Vector;

public final class FrameSequencer extends Node {
  public Sprite target;
  public TypedValue targetRef = null;
  public Vector entries = new Vector();
  /**
   * Reused on every applyOffset rather than allocated per frame.
   */
  private Point position = new Point(4096, 4096);

  private FrameSequencer(LinkRegistry registry) {
    super(registry);
  }

  private void addEntry(int mode, int offsetX, int offsetY) {
    IndexTriple entry = new IndexTriple();
    entry.first = mode;
    entry.second = offsetX;
    entry.third = offsetY;
    this.entries.addElement(entry);
  }

  public final void apply(int time, boolean force, Context ctx, Node parent) {
    if(!super.enabled) {
      return;
    }
    int activeMode = this.manager.runner.getKey();
    this.manager.runner.sceneRoot = this;

    Node node;
    // Resolved lazily, and only once. A reference that does not yet resolve to a Sprite is tried
    // again on every later apply.
    if(null == this.target && (node = LinkRegistry.getNode(targetRef)) instanceof Sprite) {
      this.target = (Sprite)node;
    }

    // Key 5 skips all entries. Only the first entry with a matching mode is applied, so later
    // entries with the same mode never take effect.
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
    Context transform = this.target.context;
    this.position.y = FixedMath.add(transform.baseY, offsetY);
    this.position.x = FixedMath.add(transform.baseX, offsetX);
    transform.setPosition(this.position);
    this.target.setContext(transform);
  }

  public static FrameSequencer load(ContentPipe pipe, LinkRegistry registry) throws Exception {
    FrameSequencer fs = new FrameSequencer(registry);
    pipe.decodeLink(fs);
    fs.targetRef = pipe.readRef();

    // The count's bit width comes from the pipe state. Each entry is then read as an 8-bit mode
    // followed by two decoded 12-bit offsets, x before y.
    int numberOfEntries = pipe.readBits(pipe.state.countBits);
    for(int i = 0; i < numberOfEntries; i++) {
      fs.addEntry(pipe.readBits(8), pipe.decodePixels12(pipe.readBits(12)), pipe.decodePixels12(pipe.readBits(12)));
    }
    return fs;
  }

  public final void detach() {
    super.detach();
    ContentPipe.releaseRef(this.targetRef);
  }

}
