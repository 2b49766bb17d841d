/*
 * Lays out and draws a block of text inside an optional box, and reports its scroll state as hint
 * events. Setters store a value and raise layoutDirty, dirty and stale. Each apply then copies the
 * incoming context, rebuilds the line list if the layout is dirty (split at newlines or wrapped),
 * draws the visible lines under a clip and posts top/bottom/left/right hints when they change.
 * Scrolling lives in offsetX/offsetY, measured relative to the alignment anchor. load,
 * toBytes/loadBytes and applyFlags/encodeFlags read, save and pack the element's settings.
 */
import java.util.Vector;

public final class TextElement extends Node {

  private MidletPlatform platform = null;
  private boolean layoutDirty = true;
  public String text = "";

  public int color = 0;
  private Context transform = Context.createDefault();

  private int offsetX = 0;
  private int offsetY = 0;
  public boolean autoSize = false;
  public boolean charWrap = false;
  public boolean autoSizeAllowed = false;
  public int width;
  public int height;
  /**
   * -4096 means no box in that direction. relayout then sets width or height to -1, and the
   * content size fills it in later.
   */
  public int boxWidth = -4096;
  public int boxHeight = -4096;
  public int contentWidth = 0;
  /**
   * As drawLines uses it: 2 puts the left edge at the anchor, 1 puts the right edge there, and any
   * other value centres the text. For verticalAlign, 0 is top, 2 and 3 are bottom, and any other
   * value is centred.
   */
  public int horizontalAlign = 2;
  public int verticalAlign = 0;
  public Object font = null;
  private Vector lines = new Vector(2);
  private PipeEventManager events = null;

  private String topHint = "";
  private String bottomHint = "";
  private String leftHint = "";
  private String rightHint = "";
  /**
   * Forces every hint to be posted again on the next stale pass, even when it has not changed.
   */
  private boolean hintsStale = false;
  /**
   * When useAltLines is on, line i is drawn from altLines instead of lines. altLines is refilled
   * from the platform queue on each relayout.
   */
  private Vector altLines = new Vector();
  private boolean useAltLines = false;

  public TextElement(LinkRegistry registry) {
    super(registry);
    super.hasColor = true;
    super.savable = true;
    this.events = PipeEventManager.getInstance();
    this.platform = registry.platform;
  }

  public final void loadFont(int fontFace, int fontStyle, int fontSize) {
    this.font = this.platform.createFont(fontFace, fontStyle, fontSize);
    super.dirty = true;
    this.layoutDirty = true;
    super.stale = true;
  }

  private int getFontFace() {
    return this.platform.getFontFace(this.font);
  }

  private int getFontStyle() {
    return this.platform.getFontStyle(this.font);
  }

  private int getFontSize() {
    return this.platform.getFontSize(this.font);
  }

  public final void apply(int time, boolean force, Context ctx, Node parent) {
    if(!super.enabled) {
      return;
    }
    // Follows the platform's isEmulator flag. A change forces a full relayout, and turning it off
    // drops the stored alternative lines.
    if(this.useAltLines != this.manager.platform.isEmulator()) {
      this.useAltLines = this.manager.platform.isEmulator();
      this.layoutDirty = true;
      super.dirty = true;
      if(!this.useAltLines) {
        this.altLines.removeAllElements();
      }
    }
    // Order matters: applyStyle fills transform, which drawLines reads. relayout must run before
    // drawing so the lines are current. Hints use this pass's layout. dirty is cleared last
    // because wrapText rebuilds lines only while dirty is set.
    this.applyStyle(force, ctx);
    this.relayout();
    if(text != null) {
      this.platform.setFont(this.font);
      this.platform.setColor(this.color);
      this.drawLines();
    }
    this.updateHints();
    super.dirty = false;
  }

  private void updateHints() {
    String top_new = "";
    String bottom_new = "";
    String left_new = "";
    String right_new = "";
    // Hints are recomputed only for object data, and only once per change that raised stale. Other
    // passes leave them untouched.
    if(!(this.getData() == null) && this.getData().isObject) {
      if(super.stale) {
        super.stale = false;

        // so figure out where the textblock is relative to the window.
        if(this.getTotalHeight() <= this.height) {
          top_new = "text.direction.top_off";
          bottom_new = "text.direction.bottom_off";
        } else {
          // there is an overflow.
          if(this.getTotalHeight() + this.getLayoutY() <= this.height) {
            top_new = "text.direction.top_off";
          } else {
            top_new = "text.direction.top_on";
          }

          if(this.getLayoutY() == 0) {
            bottom_new = "text.direction.bottom_off";
          } else {
            bottom_new = "text.direction.bottom_on";
          }
        }

        // The same rule as the vertical case, using contentWidth, width and getLayoutX.
        if(this.contentWidth <= this.width) {
          left_new = "text.direction.left_off";
          right_new = "text.direction.right_off";
        } else {
          if(this.contentWidth + this.getLayoutX() <= this.width) {
            left_new = "text.direction.left_off";
          } else {
            left_new = "text.direction.left_on";
          }
          if(this.getLayoutX() == 0) {
            right_new = "text.direction.right_off";
          } else {
            right_new = "text.direction.right_on";
          }
        }



        // finally register all the events.

        boolean top_needs_update = !top_new.equals(this.topHint) || this.hintsStale;
        // A hint is kept as sent only if postEvent succeeds. A failed first post leaves it "", so
        // it is retried on the next stale pass; once a hint has been set, a failed post still
        // records the new value. The same pattern repeats for bottom, left and right.
        if(top_needs_update) {
          if(this.events.postEvent(top_new, this.getData().toString())) {
            this.topHint = top_new;
          } else if(!this.topHint.equals("")) {
            this.topHint = top_new;
          }
        }

        boolean bottom_needs_update = !bottom_new.equals(this.bottomHint)  || this.hintsStale;
        if(bottom_needs_update) {
          if(this.events.postEvent(bottom_new, this.getData().toString())) {
            this.bottomHint = bottom_new;
          } else if(!this.bottomHint.equals("")) {
          this.bottomHint = bottom_new;
          }
        }

        boolean left_needs_update = !left_new.equals(this.leftHint)  || this.hintsStale;
        if(left_needs_update) {
          if(this.events.postEvent(left_new, this.getData().toString())) {
            this.leftHint = left_new;
          } else if(!this.leftHint.equals("")) {
          this.leftHint = left_new;
          }
        }

        boolean right_needs_update = !right_new.equals(this.rightHint) || this.hintsStale;
        if(right_needs_update) {
          if(this.events.postEvent(right_new, this.getData().toString())) {
            this.rightHint = right_new;
          } else if(!this.rightHint.equals("")) {
          this.rightHint = right_new;
          }
        }


        // Cleared only after all four hints have been checked, so one markHintsStale call re-posts
        // each of them once.
        this.hintsStale = false;

      }
    }
  }

  public final void markHintsStale() {
    this.hintsStale = true;
  }

  public final void setBoxWidth(int boxWidth) {
    super.dirty = true;
    this.boxWidth = boxWidth;
    // Any value at or below -4096 collapses to the unset sentinel and turns auto-size off.
    // Otherwise auto-size follows the permission last recorded by setAutoSize.
    if(this.boxWidth <= -4096) {
      this.boxWidth = -4096;
      this.autoSize = false;
    } else {
      this.autoSize = this.autoSizeAllowed;
    }
    if(!this.autoSizeAllowed) {
      this.autoSize = false;
    }
    this.layoutDirty = true;
    super.stale = true;
  }

  public final void setBoxHeight(int boxHeight) {
    super.dirty = true;
    this.boxHeight = boxHeight;
    // Only values below the sentinel are clamped. Here, unlike setBoxWidth, auto-size is left
    // alone.
    if(this.boxHeight < -4096) {
      this.boxHeight = -4096;
    }
    this.layoutDirty = true;
    super.stale = true;
  }

  public final void setHorizontalAlign(int horizontalAlign) {
    super.dirty = true;
    this.horizontalAlign = horizontalAlign;
    this.layoutDirty = true;
    super.stale = true;
  }

  public final void setVerticalAlign(int verticalAlign) {
    super.dirty = true;
    this.verticalAlign = verticalAlign;
    this.layoutDirty = true;
    super.stale = true;
  }

  public final void setAutoSize(boolean autoSize) {
    super.dirty = true;
    this.autoSize = autoSize;
    // Also records the permission that setBoxWidth later uses, so setAutoSize must come before
    // setBoxWidth, as load does.
    this.autoSizeAllowed = this.autoSize;
    this.layoutDirty = true;
    super.stale = true;
  }

  public final void setCharWrap(boolean charWrap) {
    super.dirty = true;
    this.charWrap = charWrap;
    this.layoutDirty = true;
    super.stale = true;
  }

  public final void setText(String text) {
    super.dirty = true;
    this.text = text;
    this.layoutDirty = true;
    super.stale = true;
  }

  public final void appendText(String text) {
    super.dirty = true;
    this.layoutDirty = true;
    this.text = this.text.concat(text);
    super.stale = true;
  }

  /**
   * Color does not change the layout, so only dirty is raised and neither layoutDirty nor stale is
   * set.
   */
  public final void setColor(int color) {
    super.dirty = true;
    this.color = color;
  }

  private void resetScroll() {
    this.offsetY = 0;
    this.offsetX = 0;
  }

  public final void setOffsetX(int offsetX) {
    // Takes an offset measured from the left edge and stores it relative to the alignment anchor.
    // Example with align 1, contentWidth 100 and width 60: input 0 is stored as 40, and getLayoutX
    // gives back 40-100+60 = 0.
    if(this.horizontalAlign == 2) {
      this.offsetX = offsetX;
    } else if(this.horizontalAlign == 1) {
      this.offsetX = offsetX + this.contentWidth - this.width;
    } else {
      this.offsetX = offsetX + (this.contentWidth >> 1) - (this.width >> 1);
    }
    super.stale = true;
  }

  /**
   * Converts in the same way as setOffsetX, using getTotalHeight and height. Values 2 and 3 anchor
   * at the bottom, and the remaining non-zero values centre.
   */
  public final void setOffsetY(int offsetY) {
    if(this.verticalAlign == 0) {
      this.offsetY = offsetY;
    } else if(this.verticalAlign != 2 && this.verticalAlign != 3) {
      this.offsetY = offsetY + (this.getTotalHeight() >> 1) - (this.height >> 1);
    } else {
      this.offsetY = offsetY + this.getTotalHeight() - this.height;
    }
    super.stale = true;
  }

  /**
   * The inverse of setOffsetX. It returns the scroll measured from the left edge whatever the
   * alignment.
   */
  public final int getLayoutX() {
    if(this.horizontalAlign == 2) {
      return this.offsetX;
    } else if(this.horizontalAlign == 1) {
      return this.offsetX - this.contentWidth + this.width;
    } else {
      return this.offsetX - (this.contentWidth >> 1) + (this.width >> 1);
    }
  }

  public final int getLayoutY() {
    if(this.verticalAlign == 0) {
      return this.offsetY;
    } else if(this.verticalAlign != 2 && this.verticalAlign != 3) {
      return this.offsetY - (this.getTotalHeight() >> 1) + (this.height >> 1);
    } else {
      return this.offsetY - this.getTotalHeight() + this.height;
    }
  }

  /**
   * Example: 3 lines with a font height of 12 give 36. The result is 0 before the first layout.
   */
  public final int getTotalHeight() {
    return this.lines.size() * this.platform.getFontHeight(this.font);
  }

  private void relayout() {
    if(this.layoutDirty) {
      // Any layout change discards the current scroll position.
      this.resetScroll();
      this.lines.removeAllElements();
      if(-4096 != this.boxWidth) {
        // The box height is also mapped with mapCoordX. -1 marks a missing box until the content
        // size fills it.
        this.width = this.manager.runner.mapCoordX(this.boxWidth);
      } else {
        this.width = -1;
      }

      if(-4096 != this.boxHeight) {
        this.height = this.manager.runner.mapCoordX(this.boxHeight);
      } else {
        this.height = -1;
      }

      // Without auto-size, lines break only at newlines, and a missing width takes the widest
      // line. With auto-size, text wraps to width.
      if(!this.autoSize) {
        this.contentWidth = this.splitAtNewlines();
        if(-1 == this.width) {
          this.width = this.contentWidth;
        }
      } else {
        this.wrapText();
      }
      if(this.useAltLines) {
        this.altLines =  this.manager.platform.getQueue();
      }
      this.layoutDirty = false;
    }
  }

  private void applyStyle(boolean force, Context ctx) {
    // force marks the element dirty, which also makes wrapText rebuild its lines on this pass.
    if(force) {
      super.dirty = true;
    }
    if(super.dirty) {
      Context.copy(this.transform, ctx);
    }
  }

  // Breaks the text into lines no wider than width, at spaces or at any character when charWrap is set.
  private void wrapText() {
    int start = 0;
    int length = this.text.length();
    if(super.dirty) {
      this.lines.removeAllElements();

      int end;
      // Each outer pass emits one line. start advances past the line and lineEnd scans ahead of
      // it. Example with a width that fits about three characters, for "ab cd": the first pass
      // accepts "ab", tries "ab cd" and stops; start skips the space, and the line "ab " is
      // trimmed to "ab". The second pass yields "cd".
      while(start < length) {
        int lineStart = start;
        int lineEnd = start;
        while(true) {
          if(this.charWrap) {
            ++lineEnd;
          } else {
            // In word mode the scan stops at the first space or control character, so a line grows
            // one word at a time.
            while(lineEnd < length && this.text.charAt(lineEnd) > 32) {
              ++lineEnd;
            }
          }
          end = this.platform.getStringWidth(this.font, this.text.substring(lineStart, lineEnd));
          // The first piece of a line is always accepted even if it is too wide, so each pass
          // consumes text and the loop cannot stall.
          if(start == lineStart || end <= this.width) {
            start = lineEnd;
          }
          // The line ends on overflow, at the end of the text, or at a newline.
          if(end > this.width || lineEnd >= length || this.text.charAt(lineEnd) == 10) {
            break;
          }
          if(!this.charWrap) {
            ++lineEnd;
          }
        }
        // In character mode a single leading space is skipped so the next line does not start with
        // it, unless it is the last character.
        if(this.charWrap && start < length && this.text.charAt(start) == 32 && start + 1 < length) {
          ++start;
        }
        // In word mode the separator after the line (space or newline) is consumed here.
        if(start < length && !this.charWrap) {
          ++start;
        }
        String line = this.text.substring(lineStart, start);
        end = line.length() - 1;
        // A trailing newline or space taken in with the line is trimmed off before storing.
        if(line.charAt(end) == 10 || line.charAt(end) == 32) {
          line = line.substring(0, end);
        }

        this.lines.addElement(line);
      }
    }

    length = 0;

    // contentWidth is always recomputed as the widest stored line, even when the lines were not
    // rebuilt.
    for(int i = 0; i < this.lines.size(); ++i) {
      int end = this.platform.getStringWidth(this.font, (String)this.lines.elementAt(i));
      if(end > length) {
        length = end;
      }
    }

    this.contentWidth = length;
  }

  /**
   * Example: "a\n\nb" gives "a", "" and "b". A trailing newline adds no empty last line, and empty
   * text gives no lines and a width of 0.
   */
  private int splitAtNewlines() {
    int length = this.text.length();
    int maxWidth = 0;
    int idx = 0;
    int lineStart = 0;

    while(idx < length) {
      if(this.text.charAt(idx) == 10) {
        int textWidth = this.platform.getStringWidth(this.font, this.text.substring(lineStart, idx));
        this.lines.addElement(this.text.substring(lineStart, idx));
        if(textWidth > maxWidth) {
          maxWidth = textWidth;
        }
        ++idx;
        lineStart = idx;
      } else {
        ++idx;
      }
    }

    if(lineStart < length) {
      int textWidth = this.platform.getStringWidth(this.font, this.text.substring(lineStart, length));
      this.lines.addElement(this.text.substring(lineStart, length));
      if(textWidth > maxWidth) {
        maxWidth = textWidth;
      }
    }

    return maxWidth;
  }

  private void drawLines() {
    Point savedClip = new Point(0, 0);
    Point savedClipSize = new Point(0, 0);
    int lineCount = this.lines.size();
    int fontHeight = this.platform.getFontHeight(this.font);
    int totalHeight = lineCount * fontHeight;
    int contextBaseY = this.transform.getPosition().y;
    int contextBaseX = this.transform.getPosition().x;
    // An unset box height falls back to the height of all lines.
    if(-1 == this.height) {
      this.height = totalHeight;
    }

    int baseX = this.adjustX(contextBaseX);
    int baseY = this.adjustY(contextBaseY);
    int cursorY = 0;
    int clipY = 0;
    int clipBottom = 0;
    int cursorX;
    // clipY and clipBottom bound the visible band. cursorY is the first line's top, with offsetY
    // added so the text scrolls inside the band.
    if(this.verticalAlign == 0) {
      clipY = baseY;
      clipBottom = baseY + this.height;
      cursorY = baseY + this.offsetY;
    } else if(this.verticalAlign != 2 && this.verticalAlign != 3) {
      clipY = baseY - this.height / 2;
      clipBottom = baseY + this.height / 2;
      cursorY = baseY - totalHeight / 2 + this.offsetY;
    } else {
      clipY = baseY - this.height;
      clipBottom = baseY;
      cursorY = baseY - totalHeight + this.offsetY;
    }

    // cursorX is the left edge of the clip box, placed the same way the text is aligned.
    if(this.horizontalAlign == 2) {
      cursorX = baseX;
    } else if(this.horizontalAlign == 1) {
      cursorX = baseX - this.width;
    } else {
      cursorX = baseX - this.width / 2;
    }

    // A clip is set only when there is a width; the previous clip is saved first so it can be
    // restored afterwards.
    if(this.width != -1) {
      this.platform.getClip(savedClip);
      this.platform.getClipSize(savedClipSize);
      this.platform.setClip(new Point(cursorX, clipY), new Point(this.width, this.height));
    }

    for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
      String currentLine = (String)this.lines.elementAt(lineIndex);
      int textX;
      if(this.horizontalAlign == 2) {
        textX = baseX + this.offsetX;
      } else if(this.horizontalAlign == 1) {
        // Right-aligned and centred lines are placed per line from each line's own width, so lines
        // of unequal length line up on the anchor.
        textX = baseX - this.platform.getStringWidth(this.font, currentLine) + this.offsetX;
      } else {
        textX = baseX - this.platform.getStringWidth(this.font, currentLine) / 2 + this.offsetX;
      }

      // Lines wholly outside the visible band are skipped, though cursorY still advances past
      // them.
      if(cursorY <= clipBottom && cursorY + fontHeight >= clipY) {
        if(this.useAltLines && altLines != null) {
          currentLine = (String)this.altLines.elementAt(lineIndex);
        }
        this.platform.drawText(currentLine, textX, cursorY);
      }
      cursorY += fontHeight;
    }
    if(this.width != -1) {
      this.platform.setClip(null, null);
      this.platform.setClip(savedClip, savedClipSize);
    }
  }

  private int adjustX(int x) {
    // The 2048 shift applies only for content version 174 or later, with horizontalAlign 0 and an
    // odd width. Otherwise the coordinate is mapped unchanged.
    if(this.manager.pipe.version >= 174 && this.horizontalAlign == 0 && 0 != (this.width & 1)) {
      x += 2048;
    }

    return this.manager.runner.mapCoordY(x);
  }

  private int adjustY(int y) {
    // The same rule on the vertical axis: version 174 or later, verticalAlign 1 and an odd height.
    if(this.manager.pipe.version >= 174 && this.verticalAlign == 1 && 0 != (this.height & 1)) {
      y -= 2048;
    }

    return this.manager.runner.mapCoordOffset(y);
  }

  /**
   * Fields are read in stream order, so this sequence must match the encoder. The text comes
   * first, then the color index, alignments, auto-size bit, box width and optional box height,
   * then three 2-bit font fields.
   */
  public static TextElement load(ContentPipe pipe) throws Exception {
    TextElement textElement = new TextElement(pipe.registry);
    pipe.decodeLink(textElement);
    textElement.setText(pipe.readString()[0]);
    int textIndex = pipe.readBits(pipe.state.indexBits);
    // The color index is 1-based into the colors table. 0 keeps the default color 0.
    if(textIndex > 0) {
      textElement.setColor(((Integer)pipe.state.tables.colors.elementAt(textIndex - 1)).intValue());
    }
    textElement.setHorizontalAlign(pipe.readBits(2));
    textElement.setVerticalAlign(pipe.readBits(2));
    textElement.setAutoSize(pipe.readBit());
    textElement.setBoxWidth(pipe.decodePixels12(pipe.readBits(12)));
    if(pipe.readBit()) {
      textElement.setBoxHeight(pipe.decodePixels12(pipe.readBits(12)));
    }
    // Box width is normalized again after the optional box-height read.
    if(textElement.boxWidth < -4096) {
      textElement.boxWidth = -4096;
    }
    int fontStyle = 0;
    int fontSize = 0;
    int fontFace = 0;
    // Each 2-bit code is mapped to the value loadFont takes. Codes not listed fall back to the
    // default branch.
    switch(pipe.readBits(2)) {
    case 0:
      fontFace = 32;
      break;
    case 1:
      fontFace = 0;
      break;
    case 2:
      fontFace = 64;
      break;
    default:
      fontFace = 0;
    }

    switch(pipe.readBits(2)) {
    case 0:
      fontStyle = 0;
      break;
    case 1:
      fontStyle = 1;
      break;
    case 2:
      fontStyle = 2;
      break;
    case 3:
      fontStyle = 3;
      break;
    default:
      fontStyle = 0;
    }

    switch(pipe.readBits(2)) {
    case 0:
      fontSize = 8;
      break;
    case 1:
      fontSize = 0;
      break;
    case 2:
      fontSize = 16;
      break;
    default:
      fontSize = 8;
    }

    textElement.loadFont(fontFace, fontStyle, fontSize);
    return textElement;
  }

  /**
   * Layout: byte 0 is the enabled flag, bytes 1-4 hold the color low byte first, and the rest is
   * the text in the platform default encoding. Example: color 0x11223344 is stored as 0x44, 0x33,
   * 0x22, 0x11.
   */
  public final byte[] toBytes() {
    byte[] text = this.text.getBytes();
    byte[] output = new byte[5 + text.length];
    if(this.enabled) {
      output[0] = 1;
    } else {
      output[0] = 0;
    }
    output[1] = (byte)(this.color & 255);
    output[2] = (byte)((this.color & 0xFF00) >> 8);
    output[3] = (byte)((this.color & 0xFF0000) >> 16);
    output[4] = (byte)((this.color & 0xFF000000) >> 24);
    for(int i = 0; i < text.length; ++i) {
      output[i + 5] = text[i];
    }
    return output;
  }

  public final void loadBytes(byte[] input) {
    if(input[0] == 0) {
      this.setEnabled(false);
    } else {
      this.setEnabled(true);
    }
    // Reassembles the little-endian color written by toBytes; masking each byte with 255 avoids
    // sign extension. setText then marks the element for relayout.
    this.color = input[1] & 255 | (input[2] & 255) << 8 | (input[3] & 255) << 16 | (input[4] & 255) << 24;
    byte[] textBytes = new byte[input.length - 5];
    for(int i = 0; i < textBytes.length; ++i) {
      textBytes[i] = input[i + 5];
    }
    String text = new String(textBytes);
    this.setText(text);
  }

  /**
   * The horizontal overflow. Example: contentWidth 100, width 60 and layout x 0 give {40, 40}.
   * Content that fits gives {0, 0}.
   */
  public final long[] getHorizontalRange() {
    int width = this.width;
    int contentWidth = this.contentWidth;
    int offsetX = this.getLayoutX();
    long min = 0L;
    long max = 0L;
    if(contentWidth > width) {
      min = contentWidth - width;
      max = min + offsetX;
    }

    return new long[]{min, max};
  }

  public final long[] getVerticalRange() {
    int height = this.height;
    int totalHeight = this.getTotalHeight();
    int offsetY = this.getLayoutY();
    long min = 0L;
    long max = 0L;
    if(totalHeight > height) {
      // Example: total height 50, height 30 and layout y -20 give {20, 0}.
      min = totalHeight - height;
      max = min + offsetY;
    }

    return new long[]{min, max};
  }

  // Flag bits: 0-2 font face, 3-5 font style, 6-8 font size, 9-11 horizontal align, 12-14 vertical align, 15-16 auto size.
  public final boolean applyFlags(int flags) {
    // Each field starts from the current setting. A field value of 0, or any code not listed,
    // leaves that setting unchanged, and the font is reloaded either way.
    int fontFace = this.getFontFace();
    int fontStyle = this.getFontStyle();
    int fontSize = this.getFontSize();
    int bits = flags & 7;
    if(bits == 1) {
      fontFace = 32;
    } else if(bits == 3) {
      fontFace = 0;
    } else if(bits == 5) {
      fontFace = 64;
    }

    bits = flags & 56;
    if(bits == 24) {
      fontStyle = 1;
    } else if(bits == 8) {
      fontStyle = 0;
    } else if(bits == 40) {
      fontStyle = 2;
    } else if(bits == 56) {
      fontStyle = 3;
    }

    bits = flags & 448;
    if(bits == 320) {
      fontSize = 16;
    } else if(bits == 192) {
      fontSize = 0;
    } else if(bits == 64) {
      fontSize = 8;
    }

    this.loadFont(fontFace, fontStyle, fontSize);
    bits = flags & 3584;
    if(bits == 512) {
      this.setHorizontalAlign(0);
    } else if(bits == 2560) {
      this.setHorizontalAlign(2);
    } else if(bits == 1536) {
      this.setHorizontalAlign(1);
    }

    bits = flags & 28672;
    if(bits == 28672) {
      this.setVerticalAlign(3);
    } else if(bits == 20480) {
      this.setVerticalAlign(2);
    } else if(bits == 12288) {
      this.setVerticalAlign(1);
    } else if(bits == 4096) {
      this.setVerticalAlign(0);
    }

    bits = flags & 98304;
    // Both auto-size bits set means off and only bit 15 means on. Only bit 16 changes nothing.
    if(bits == 98304) {
      this.setAutoSize(false);
    } else if(bits == 32768) {
      this.setAutoSize(true);
    }

    return true;
  }

  /**
   * The inverse of applyFlags: each known setting is written as a non-zero field code, so feeding
   * the result back to applyFlags restores the same settings. An unknown font face encodes as 0,
   * which applyFlags treats as unchanged.
   */
  public final int encodeFlags() {
    int flags;
    if((flags = this.getFontFace()) == 32) {
      flags = 1;
    } else if(flags == 0) {
      flags = 3;
    } else if(flags == 64) {
      flags = 5;
    } else {
      flags = 0;
    }

    int fontStyle;
    if((fontStyle = this.getFontStyle()) == 1) {
      flags |= 24;
    } else if(fontStyle == 3) {
      flags |= 56;
    } else if(fontStyle == 2) {
      flags |= 40;
    } else if(fontStyle == 0) {
      flags |= 8;
    }

    int fontSize;
    if((fontSize = this.getFontSize()) == 16) {
      flags |= 320;
    } else if(fontSize == 0) {
      flags |= 192;
    } else if(fontSize == 8) {
      flags |= 64;
    }

    int horizontalAlign;
    if((horizontalAlign = this.horizontalAlign) == 0) {
      flags |= 512;
    } else if(horizontalAlign == 2) {
      flags |= 2560;
    } else if(horizontalAlign == 1) {
      flags |= 1536;
    }

    int verticalAlign;
    if((verticalAlign = this.verticalAlign) == 3) {
      flags |= 28672;
    } else if(verticalAlign == 2) {
      flags |= 20480;
    } else if(verticalAlign == 1) {
      flags |= 12288;
    } else if(verticalAlign == 0) {
      flags |= 4096;
    }

    if(this.autoSize) {
      flags |= 32768;
    } else {
      flags |= 98304;
    }

    return flags;
  }
}
