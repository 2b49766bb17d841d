import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas of RichMedia: shows the frame the engine draws and hands
 * keys and pointer events to the MIDlet.
 */
public class CanvasView extends Canvas {

  /** Last frame handed over by the engine. */
  public Image frameImage;

  private RichMedia midlet;

  /** Video area (x, y, width, height) left unpainted, or null. */
  private int[] videoRect = null;

  public CanvasView(RichMedia midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  /** Paints the current frame. */
  public final void renderFrame() {
    // With no video area, paint draws the whole frame.
    videoRect = null;
    repaint();
    // Blocks until paint has run, so the frame is on screen when this returns.
    serviceRepaints();
  }

  /** Paints the current frame around the video area rect (x, y, width, height). */
  public final void renderAroundVideo(int[] rect) {
    // Copies the rect, so later changes to the caller's array do not move the unpainted area.
    videoRect = new int[] {rect[0], rect[1], rect[2], rect[3]};
    repaint();
    serviceRepaints();
  }

  protected void paint(Graphics g) {
    // Read once, so the null check and the drawing use the same image even if the engine hands
    // over a new frame meanwhile.
    Image image = frameImage;
    if (image == null) {
      return;
    }
    int[] r = videoRect;
    if (r == null) {
      g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
      return;
    }
    int w = getWidth();
    int h = getHeight();
    // above, below, left and right of the video
    paintPart(g, image, 0, 0, w, r[1]);
    paintPart(g, image, 0, r[1] + r[3], w, h - r[1] - r[3]);
    // The side strips span only the video's height; the top and bottom strips already cover the
    // corners. Example: 240x320 screen, video (20, 40, 200, 100): top 240x40, bottom 240x180 at y
    // 140, left 20x100, right 20x100 at x 220.
    paintPart(g, image, 0, r[1], r[0], r[3]);
    paintPart(g, image, r[0] + r[2], r[1], w - r[0] - r[2], r[3]);
    // Restores the full-screen clip that the last strip narrowed.
    g.setClip(0, 0, w, h);
  }

  private static void paintPart(Graphics g, Image image, int x, int y, int w, int h) {
    // A video touching a screen edge leaves a zero or negative strip there, which is skipped.
    if (w > 0 && h > 0) {
      g.setClip(x, y, w, h);
      g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  protected void keyPressed(int keyCode) {
    midlet.handleKey(keyCode);
  }

  protected void pointerPressed(int x, int y) {
    midlet.sendPointerPressed(x, y);
  }

  protected void pointerReleased(int x, int y) {
    midlet.sendPointerReleased(x, y);
  }

  protected void pointerDragged(int x, int y) {
    midlet.sendPointerDragged(x, y);
  }
}
