import java.util.Vector;

public final class TextElement extends Node {

  private MidletPlatform renderer = null;
  private boolean dirty2 = true;
  public String text = "";

  public int anchor = 0;
  private Context style = Context.createDefault();

  private int offsetX = 0;
  private int offsetY = 0;
  public boolean autoSize = false;
  public boolean charWrap = false;
  public boolean autoSizeAllowed = false;
  public int width;
  public int height;
  public int minWidth = -4096;
  public int maxWidth = -4096;
  public int contentWidth = 0;
  public int horizontalAlign = 2;
  public int verticalAlign = 0;
  public Object font = null;
  private Vector lines = new Vector(2);
  private PipeEventManager localizer = null;

  private String topHint = "";
  private String bottomHint = "";
  private String leftHint = "";
  private String rightHint = "";
  private boolean hintsStale = false;
  private Vector altLines = new Vector();
  private boolean useAltLines = false;

  public TextElement(LinkRegistry sceneRegistry) {
    super(sceneRegistry);
    super.hasColor = true;
    super.savable = true;
    this.localizer = PipeEventManager.getInstance();
    this.renderer = sceneRegistry.platform;
  }

  public final void loadFont(int fontFace, int fontStyle, int fontSize) {
    this.font = this.renderer.createFont(fontFace, fontStyle, fontSize);
    super.dirty = true;
    this.dirty2 = true;
    super.stale = true;
  }

  private int getFontSize() {
    return this.renderer.getFontFace(this.font);
  }

  private int getFontHeight() {
    return this.renderer.getFontStyle(this.font);
  }

  private int getFontBaseline() {
    return this.renderer.getFontSize(this.font);
  }

  public final void apply(int time, boolean force, Context ctx, Node parent) {
    if(!super.enabled) {
      return;
    }
    if(this.useAltLines != this.manager.platform.isEmulator()) {
      this.useAltLines = this.manager.platform.isEmulator();
      this.dirty2 = true;
      super.dirty = true;
      if(!this.useAltLines) {
        this.altLines.removeAllElements();
      }
    }
    this.applyStyle(force, ctx);
    this.relayout();
    if(text != null) {
      this.renderer.setFont(this.font);
      this.renderer.setColor(this.anchor);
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
        if(top_needs_update) {
          if(this.localizer.deferRegistration(top_new, this.getData().toString())) {
            this.topHint = top_new;
          } else if(!this.topHint.equals("")) {
            this.topHint = top_new;
          }
        }

        boolean bottom_needs_update = !bottom_new.equals(this.bottomHint)  || this.hintsStale;
        if(bottom_needs_update) {
          if(this.localizer.deferRegistration(bottom_new, this.getData().toString())) {
            this.bottomHint = bottom_new;
          } else if(!this.bottomHint.equals("")) {
          this.bottomHint = bottom_new;
          }
        }

        boolean left_needs_update = !left_new.equals(this.leftHint)  || this.hintsStale;
        if(left_needs_update) {
          if(this.localizer.deferRegistration(left_new, this.getData().toString())) {
            this.leftHint = left_new;
          } else if(!this.leftHint.equals("")) {
          this.leftHint = left_new;
          }
        }

        boolean right_needs_update = !right_new.equals(this.rightHint) || this.hintsStale;
        if(right_needs_update) {
          if(this.localizer.deferRegistration(right_new, this.getData().toString())) {
            this.rightHint = right_new;
          } else if(!this.rightHint.equals("")) {
          this.rightHint = right_new;
          }
        }


        this.hintsStale = false;

      }
    }
  }

  public final void markHintsStale() {
    this.hintsStale = true;
  }

  public final void setMinWidth(int minWidth) {
    super.dirty = true;
    this.minWidth = minWidth;
    if(this.minWidth <= -4096) {
      this.minWidth = -4096;
      this.autoSize = false;
    } else {
      this.autoSize = this.autoSizeAllowed;
    }
    if(!this.autoSizeAllowed) {
      this.autoSize = false;
    }
    this.dirty2 = true;
    super.stale = true;
  }

  public final void setMaxWidth(int maxWidth) {
    super.dirty = true;
    this.maxWidth = maxWidth;
    if(this.maxWidth < -4096) {
      this.maxWidth = -4096;
    }
    this.dirty2 = true;
    super.stale = true;
  }

  public final void setHorizontalAlign(int horizontalAlign) {
    super.dirty = true;
    this.horizontalAlign = horizontalAlign;
    this.dirty2 = true;
    super.stale = true;
  }

  public final void setVerticalAlign(int verticalAlign) {
    super.dirty = true;
    this.verticalAlign = verticalAlign;
    this.dirty2 = true;
    super.stale = true;
  }

  public final void setAutoSize(boolean autoSize) {
    super.dirty = true;
    this.autoSize = autoSize;
    this.autoSizeAllowed = this.autoSize;
    this.dirty2 = true;
    super.stale = true;
  }

  public final void setCharWrap(boolean charWrap) {
    super.dirty = true;
    this.charWrap = charWrap;
    this.dirty2 = true;
    super.stale = true;
  }

  public final void setText(String text) {
    super.dirty = true;
    this.text = text;
    this.dirty2 = true;
    super.stale = true;
  }

  public final void appendText(String text) {
    super.dirty = true;
    this.dirty2 = true;
    this.text = this.text.concat(text);
    super.stale = true;
  }

  public final void setColor(int index) {
    super.dirty = true;
    this.anchor = index;
  }

  private void resetScroll() {
    this.offsetY = 0;
    this.offsetX = 0;
  }

  public final void setOffsetX(int offsetX) {
    if(this.horizontalAlign == 2) {
      this.offsetX = offsetX;
    } else if(this.horizontalAlign == 1) {
      this.offsetX = offsetX + this.contentWidth - this.width;
    } else {
      this.offsetX = offsetX + (this.contentWidth >> 1) - (this.width >> 1);
    }
    super.stale = true;
  }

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

  public final int getTotalHeight() {
    return this.lines.size() * this.renderer.getFontHeight(this.font);
  }

  private void relayout() {
    if(this.dirty2) {
      this.resetScroll();
      this.lines.removeAllElements();
      if(-4096 != this.minWidth) {
        this.width = this.manager.runner.mapCoordX(this.minWidth);
      } else {
        this.width = -1;
      }

      if(-4096 != this.maxWidth) {
        this.height = this.manager.runner.mapCoordX(this.maxWidth);
      } else {
        this.height = -1;
      }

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
      this.dirty2 = false;
    }
  }

  private void applyStyle(boolean force, Context ctx) {
    if(force) {
      super.dirty = true;
    }
    if(super.dirty) {
      Context.copy(this.style, ctx);
    }
  }

  // Breaks the text into lines no wider than width, at spaces or at any character when charWrap is set.
  private void wrapText() {
    int start = 0;
    int length = this.text.length();
    if(super.dirty) {
      this.lines.removeAllElements();

      int end;
      while(start < length) {
        int lineStart = start;
        int lineEnd = start;
        while(true) {
          if(this.charWrap) {
            ++lineEnd;
          } else {
            while(lineEnd < length && this.text.charAt(lineEnd) > 32) {
              ++lineEnd;
            }
          }
          end = this.renderer.getStringWidth(this.font, this.text.substring(lineStart, lineEnd));
          if(start == lineStart || end <= this.width) {
            start = lineEnd;
          }
          if(end > this.width || lineEnd >= length || this.text.charAt(lineEnd) == 10) {
            break;
          }
          if(!this.charWrap) {
            ++lineEnd;
          }
        }
        if(this.charWrap && start < length && this.text.charAt(start) == 32 && start + 1 < length) {
          ++start;
        }
        if(start < length && !this.charWrap) {
          ++start;
        }
        String text2 = this.text.substring(lineStart, start);
        end = text2.length() - 1;
        if(text2.charAt(end) == 10 || text2.charAt(end) == 32) {
          text2 = text2.substring(0, end);
        }

        this.lines.addElement(text2);
      }
    }

    length = 0;

    for(int i = 0; i < this.lines.size(); ++i) {
      int end = this.renderer.getStringWidth(this.font, (String)this.lines.elementAt(i));
      if(end > length) {
        length = end;
      }
    }

    this.contentWidth = length;
  }

  private int splitAtNewlines() {
    int length = this.text.length();
    int maxWidth = 0;
    int idx = 0;
    int lineStart = 0;

    while(idx < length) {
      if(this.text.charAt(idx) == 10) {
        int textWidth = this.renderer.getStringWidth(this.font, this.text.substring(lineStart, idx));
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
      int textWidth = this.renderer.getStringWidth(this.font, this.text.substring(lineStart, length));
      this.lines.addElement(this.text.substring(lineStart, length));
      if(textWidth > maxWidth) {
        maxWidth = textWidth;
      }
    }

    return maxWidth;
  }

  private void drawLines() {
    Point con = new Point(0, 0);
    Point clip = new Point(0, 0);
    int lineCount = this.lines.size();
    int fontHeight = this.renderer.getFontHeight(this.font);
    MidletPlatform renderer = null;
    int totalHeight = lineCount * fontHeight;
    int contextBaseY = this.style.getPosition().y;
    int contextBaseX = this.style.getPosition().x;
    if(-1 == this.height) {
      this.height = totalHeight;
    }

    int baseX = this.adjustX(contextBaseX);
    int baseY = this.adjustY(contextBaseY);
    int cursorY = 0;
    int clipY = 0;
    int clipHeight = 0;
    int cursorX;
    int rectX;
    int rectY;
    if(this.verticalAlign == 0) {
      clipY = baseY;
      clipHeight = baseY + this.height;
      cursorY = baseY + this.offsetY;
    } else if(this.verticalAlign != 2 && this.verticalAlign != 3) {
      clipY = baseY - this.height / 2;
      clipHeight = baseY + this.height / 2;
      cursorY = baseY - totalHeight / 2 + this.offsetY;
    } else {
      clipY = baseY - this.height;
      clipHeight = baseY;
      cursorY = baseY - totalHeight + this.offsetY;
    }

    if(this.horizontalAlign == 2) {
      cursorX = baseX;
    } else if(this.horizontalAlign == 1) {
      cursorX = baseX - this.width;
    } else {
      cursorX = baseX - this.width / 2;
    }

    if(this.width != -1) {
      this.renderer.getClip(con);
      this.renderer.getClipSize(clip);
      rectX = 0;
      rectY = 0;
      Point offset = new Point(0, 0);
      offset.x = cursorX;
      offset.y = clipY;
      rectX = this.width;
      rectY = this.height;
      this.renderer.setClip(offset, new Point(rectX, rectY));
    }

    for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
      String currentLine = (String)this.lines.elementAt(lineIndex);
      int textX;
      if(this.horizontalAlign == 2) {
        textX = baseX + this.offsetX;
      } else if(this.horizontalAlign == 1) {
        textX = baseX - this.renderer.getStringWidth(this.font, currentLine) + this.offsetX;
      } else {
        textX = baseX - this.renderer.getStringWidth(this.font, currentLine) / 2 + this.offsetX;
      }

      if(cursorY <= clipHeight && cursorY + fontHeight >= clipY) {
        if(this.useAltLines && altLines != null) {
          currentLine = (String)this.altLines.elementAt(lineIndex);
        }
        this.renderer.drawText(currentLine, textX, cursorY);
      }
      cursorY += fontHeight;
    }
    if(this.width != -1) {
      this.renderer.setClip((Point)null, (Point)null);
      this.renderer.setClip(con, clip);
    }
  }

  private int adjustX(int x) {
    if(this.manager.pipe.version >= 174 && this.horizontalAlign == 0 && 0 != (this.width & 1)) {
      x += 2048;
    }

    return this.manager.runner.mapCoordY(x);
  }

  private int adjustY(int y) {
    if(this.manager.pipe.version >= 174 && this.verticalAlign == 1 && 0 != (this.height & 1)) {
      y -= 2048;
    }

    return this.manager.runner.mapCoordOffset(y);
  }

  public static TextElement load(ContentPipe pipe) throws Exception {
    TextElement textElement = new TextElement(pipe.registry);
    pipe.decodeLink(textElement);
    String[] result = pipe.readString();
    textElement.setText(result[0]);
    int textIndex = pipe.readBits(pipe.state.indexBits);
    if(textIndex > 0) {
      textElement.setColor(((Integer)pipe.state.tables.colors.elementAt(textIndex - 1)).intValue());
    }
    textElement.setHorizontalAlign(pipe.readBits(2));
    textElement.setVerticalAlign(pipe.readBits(2));
    textElement.setAutoSize(pipe.readBit());
    textElement.setMinWidth(pipe.decodePixels12(pipe.readBits(12)));
    if(pipe.readBit()) {
      textElement.setMaxWidth(pipe.decodePixels12(pipe.readBits(12)));
    }
    if(textElement.minWidth < -4096) {
      textElement.minWidth = -4096;
    }
    int fontFamily = 0;
    int fontFace = 0;
    int fontSize = 0;
    switch(pipe.readBits(2)) {
    case 0:
      fontSize = 32;
      break;
    case 1:
      fontSize = 0;
      break;
    case 2:
      fontSize = 64;
      break;
    default:
      fontSize = 0;
    }

    switch(pipe.readBits(2)) {
    case 0:
      fontFamily = 0;
      break;
    case 1:
      fontFamily = 1;
      break;
    case 2:
      fontFamily = 2;
      break;
    case 3:
      fontFamily = 3;
      break;
    default:
      fontFamily = 0;
    }

    switch(pipe.readBits(2)) {
    case 0:
      fontFace = 8;
      break;
    case 1:
      fontFace = 0;
      break;
    case 2:
      fontFace = 16;
      break;
    default:
      fontFace = 8;
    }

    textElement.loadFont(fontSize, fontFamily, fontFace);
    return textElement;
  }

  public final byte[] toBytes() {
    byte[] text = this.text.getBytes();
    byte[] output = new byte[5 + text.length];
    if(this.enabled) {
      output[0] = (byte)1;
    } else {
      output[0] = (byte)0;
    }
    output[1] = (byte)(this.anchor & 255);
    output[2] = (byte)((this.anchor & '\uff00') >> 8);
    output[3] = (byte)((this.anchor & 16711680) >> 16);
    output[4] = (byte)((this.anchor & -16777216) >> 24);
    for(int i = 0; i < text.length; ++i) {
      output[i + 5] = (byte)text[i];
    }
    return output;
  }

  public final void loadBytes(byte[] input) {
    if(input[0] == 0) {
      this.setEnabled(false);
    } else {
      this.setEnabled(true);
    }
    this.anchor = input[1] & 255 | (input[2] & 255) << 8 | (input[3] & 255) << 16 | (input[4] & 255) << 24;
    byte[] textBytes = new byte[input.length - 5];
    for(int i = 0; i < textBytes.length; ++i) {
      textBytes[i] = (byte)input[i + 5];
    }
    String text = new String(textBytes);
    this.setText(text);
  }

  public final long[] getHorizontalRange() {
    int width = this.width;
    int contentWidth = this.contentWidth;
    int offsetX = this.getLayoutX();
    long min = 0L;
    long max = 0L;
    if(contentWidth > width) {
      min = (long)(contentWidth - width);
      max = min + (long)offsetX;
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
      min = (long)(totalHeight - height);
      max = min + (long)offsetY;
    }

    return new long[]{min, max};
  }

  // Flag bits: 0-2 font face, 3-5 font style, 6-8 font size, 9-11 horizontal align, 12-14 vertical align, 15-16 auto size.
  public final boolean applyFlags(int flags) {
    int fontFace = this.getFontSize();
    int fontStyle = this.getFontHeight();
    int fontSize = this.getFontBaseline();
    int hFlag = flags & 7;
    if(hFlag == 1) {
      fontFace = 32;
    } else if(hFlag == 3) {
      fontFace = 0;
    } else if(hFlag == 5) {
      fontFace = 64;
    }

    hFlag = flags & 56;
    if(hFlag == 24) {
      fontStyle = 1;
    } else if(hFlag == 8) {
      fontStyle = 0;
    } else if(hFlag == 40) {
      fontStyle = 2;
    } else if(hFlag == 56) {
      fontStyle = 3;
    }

    hFlag = flags & 448;
    if(hFlag == 320) {
      fontSize = 16;
    } else if(hFlag == 192) {
      fontSize = 0;
    } else if(hFlag == 64) {
      fontSize = 8;
    }

    this.loadFont(fontFace, fontStyle, fontSize);
    hFlag = flags & 3584;
    if(hFlag == 512) {
      this.setHorizontalAlign(0);
    } else if(hFlag == 2560) {
      this.setHorizontalAlign(2);
    } else if(hFlag == 1536) {
      this.setHorizontalAlign(1);
    }

    hFlag = flags & 28672;
    if(hFlag == 28672) {
      this.setVerticalAlign(3);
    } else if(hFlag == 20480) {
      this.setVerticalAlign(2);
    } else if(hFlag == 12288) {
      this.setVerticalAlign(1);
    } else if(hFlag == 4096) {
      this.setVerticalAlign(0);
    }

    hFlag = flags & 98304;
    if(hFlag == 98304) {
      this.setAutoSize(false);
    } else if(hFlag == 32768) {
      this.setAutoSize(true);
    }

    return true;
  }

  public final int encodeFlags() {
    int fontFace;
    if((fontFace = this.getFontSize()) == 32) {
      fontFace = 1;
    } else if(fontFace == 0) {
      fontFace = 3;
    } else if(fontFace == 64) {
      fontFace = 5;
    } else {
      fontFace = 0;
    }

    int fontStyle;
    if((fontStyle = this.getFontHeight()) == 1) {
      fontFace |= 24;
    } else if(fontStyle == 3) {
      fontFace |= 56;
    } else if(fontStyle == 2) {
      fontFace |= 40;
    } else if(fontStyle == 0) {
      fontFace |= 8;
    }

    int fontSize;
    if((fontSize = this.getFontBaseline()) == 16) {
      fontFace |= 320;
    } else if(fontSize == 0) {
      fontFace |= 192;
    } else if(fontSize == 8) {
      fontFace |= 64;
    }

    int horizontalAlign;
    if((horizontalAlign = this.horizontalAlign) == 0) {
      fontFace |= 512;
    } else if(horizontalAlign == 2) {
      fontFace |= 2560;
    } else if(horizontalAlign == 1) {
      fontFace |= 1536;
    }

    int verticalAlign;
    if((verticalAlign = this.verticalAlign) == 3) {
      fontFace |= 28672;
    } else if(verticalAlign == 2) {
      fontFace |= 20480;
    } else if(verticalAlign == 1) {
      fontFace |= 12288;
    } else if(verticalAlign == 0) {
      fontFace |= 4096;
    }

    if(this.autoSize) {
      fontFace |= '耀';
    } else {
      fontFace |= 98304;
    }

    return fontFace;
  }
}
