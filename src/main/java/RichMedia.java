/*
 * Hosts a SceneRunner interpreter on a CanvasView inside a MIDlet that starts either normally or
 * through SmsHandler after a push. startApp builds the handler, soft key codes, locale and canvas
 * once, and a thread waits until the canvas is shown before initEngine sizes the platform, starts
 * the engine thread and navigates to the first resource. The engine reports frames, URL commands,
 * errors and video regions back through handleEvent, while keys and pointer events go forward
 * through handleKey and the send methods. The error, prompt and list dialogs block their caller
 * with wait() on this MIDlet until commandAction calls notifyAll; requestInput shows a form
 * without blocking, and its text goes back to the engine on OK or submitInput.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class RichMedia extends MIDlet implements CommandListener, ItemStateListener {

  /**
   * Set at the end of the first startApp; readSoftKeyCodes and initLocale also check it, so they
   * only run before it is set.
   */
  private boolean initialized = false;


  private SceneRunner engine;
  private CanvasView canvas;
  
  /**
   * Set by event 3 and consumed by the next frame in handleEvent, which then draws with
   * renderAroundVideo once.
   */
  private int[] pendingData = null;

  /**
   * When true the soft keys become script operations; when false the first two soft keys drive the
   * quit prompt.
   */
  private boolean softKeysTrapped = false;

  // MIDlet properties with optional overrides
  private int softKey1Code = -6;
  private int softKey2Code = -7;
  /**
   * This code and those below stay 0 when their property is absent, so in trapped mode a key code
   * of 0 matches softKey3Code.
   */
  private int softKey3Code;
  private int softKey4Code;
  private int softKey5Code;
  private int softKey6Code;
  private int softKey7Code;
  private int softKey8Code;
  private int softKey9Code;
  private int cancelKeyCode;

  /**
   * While true, each frame gets the quit and cancel bar drawn into it before display.
   */
  private boolean quitPending = false;

  /** Platform interface */
  public MidletPlatform platform;

  private LocaleStrings locale;
  
  /**
   * Startup resource name
   */
  private String startScript = "top.stz";

  // launch configuration of the application
  private SmsHandler smsHandler;
  
    /**
   * Vector of Command objects associated with a list.
   */
  public Vector commandList = new Vector();
  
  /**
   * Priority of the last selected command.
   */
  public int selectedCommandPriority = -1;
  
  private boolean inputActive = false;
  /**
   * While true, frame images are placed in the input form rather than drawn on the canvas.
   */
  private boolean waitingForInput = false;
  private Form inputForm = null;
  private ImageItem imageItem = null;
  private TextField inputField = null;
  /**
   * Compared by identity in commandAction to recognise the input form's OK.
   */
  private Command okCommand = new Command("OK", Command.OK, 1);
  private String inputKey = null;
  private String postScript = null;
  private String itemScript = null;

  public void startApp() {
    // prevent repeated script execution on app re-starts
    if (!initialized) {
      // Created before setupDisplay and initEngine, which read its pushLaunched and hidden flags.
      smsHandler = new SmsHandler();

      readSoftKeyCodes();
      initLocale();
      canvas = new CanvasView(this);
      setupDisplay();
      // the canvas is shown once startApp has returned
      new Thread() { public void run() { waitForCanvasShown(); } }.start();
      initialized = true;
    }
  }

  /**
   * Show the canvas if needed and launch the interpreter.
   */
  public final void showCanvas() {
    // A hidden launch starts the engine without showing the canvas; otherwise this thread yields
    // until the canvas is visible.
    if (!smsHandler.hidden) {
      Display.getDisplay(this).setCurrent(canvas);
      while (!canvas.isShown()) {
        try {
          Thread.yield();
        } catch (Exception e) { }
      }
      initEngine();
    } else {
      initEngine();
    }
  }

  /**
   * Launch interpreter after canvas is initialized.
   */
  public final void waitForCanvasShown() {
    // Does nothing for a push launch; otherwise polls every 20 ms, because the canvas size read in
    // initEngine is used once it is shown.
    if (!smsHandler.pushLaunched) {
      while (!canvas.isShown()) {
        try {
          Thread.sleep(20);
        } catch (Exception e) { }
      }
      initEngine();
    }
  }
  
  /**
   * Configure and launch the interpreter.
   */
  public final void initEngine() {
    String propertyValue;

    // STZ-MIDlet-Script=FALSE turns verbose mode off, it is on otherwise
    if ((propertyValue = getAppProperty("STZ-MIDlet-Script")) != null) {
      // Any value other than TRUE or FALSE leaves the verbose setting as it was.
      if (propertyValue != null && propertyValue.equals("TRUE")) {
        SceneRunner.setVerbose(true);
      }
      else if (propertyValue.equals("FALSE")) {
        SceneRunner.setVerbose(false);
      }
    } else {
      SceneRunner.setVerbose(true);
    }
    
    platform = MidletPlatform.getInstance();


    // A hidden push launch sizes the platform at 10 by 10 since no canvas is shown; every other
    // start uses the canvas size.
    if (smsHandler.pushLaunched && smsHandler.hidden) {
      platform.init(this, 10, 10);
    }
    else if (smsHandler.pushLaunched) {
      platform.init(this, canvas.getWidth(), canvas.getHeight());
    } else {
      platform.init(this, canvas.getWidth(), canvas.getHeight());
    }

    // The engine thread is started before any navigate or command is given to it.
    engine = SceneRunner.launch(platform);
    engine.setMidlet(this);
    new Thread(engine).start();

    smsHandler.sceneRunner = engine;

    if (!smsHandler.pushLaunched) {
      engine.navigate("lres://" + startScript);
    }
    else {
      if (smsHandler.quitPending) {
        engine.dispatchCommand("cmd://quit");
      }
      engine.setMuted(smsHandler.muted);

      if (smsHandler.resourceUrl != null) {
        engine.navigate(smsHandler.resourceUrl);
      }
    }
  }

  private void setupDisplay() {
    if (!smsHandler.pushLaunched) {
      Display.getDisplay(this).setCurrent(canvas);
    }
    smsHandler.start(this);
  }
  
  public void pauseApp() {}

  public void destroyApp(final boolean unconditional) {
    // Both fields may still be null if the MIDlet is destroyed before startApp or initEngine ran.
    if (smsHandler != null) {
      smsHandler.closeConnections();
    }
    if (engine != null) {
      engine.stop();
    }
  }

  /** Provide access to SceneRunner interpreter.
   *
   * @return engine instance of SceneRunner
   */
  public final SceneRunner getEngine() {
    return engine;
  }


  /** Set canvas to display current Form or TextBox component.
   *
   * @param isVisible true if Canvas must be displayed
   */
  public final void setDisplayVisible(boolean isVisible) {
    if (isVisible) {
      Display.getDisplay(this).setCurrent(canvas);
    }
    else {
      // Under MIDP, passing null asks the platform to move the application to the background.
      Display.getDisplay(this).setCurrent(null);
    }
  }

  /** Resume the interpreter after a dialog and show the canvas again.
   *
   * @param enabled true to resume
   */
  public final void setEnabled(boolean enabled) {
    engine.setEnabled(enabled);
    if (enabled) {
      setDisplayVisible(true);
    }
  }

  /** Send key event to interpreter.
   *
   * @param keyCode numeric key code
   */
  public final void handleKey(int keyCode) {
    // 5 means no operation
    int operation = 5;
    // Set when the key is neither a number key nor a soft key, so its game action is looked up
    // instead.
    boolean localMap = false;

    // Number, star and pound keys pass their own key code as the operation, so pressing 7 sends
    // Canvas.KEY_NUM7.
    switch (keyCode) {
      case Canvas.KEY_NUM0:
        operation = Canvas.KEY_NUM0;
        break;
      case Canvas.KEY_NUM1:
        operation = Canvas.KEY_NUM1;
        break;
      case Canvas.KEY_NUM2:
        operation = Canvas.KEY_NUM2;
        break;
      case Canvas.KEY_NUM3:
        operation = Canvas.KEY_NUM3;
        break;
      case Canvas.KEY_NUM4:
        operation = Canvas.KEY_NUM4;
        break;
      case Canvas.KEY_NUM5:
        operation = Canvas.KEY_NUM5;
        break;
      case Canvas.KEY_NUM6:
        operation = Canvas.KEY_NUM6;
        break;
      case Canvas.KEY_NUM7:
        operation = Canvas.KEY_NUM7;
        break;
      case Canvas.KEY_NUM8:
        operation = Canvas.KEY_NUM8;
        break;
      case Canvas.KEY_NUM9:
        operation = Canvas.KEY_NUM9;
        break;
      case Canvas.KEY_STAR:
        operation = Canvas.KEY_STAR;
        break;
      case Canvas.KEY_POUND:
        operation = Canvas.KEY_POUND;
        break;
      default:
      // Trapped soft keys map to 7 through 15 in order and the cancel key to 34; the chain checks
      // softKey1Code first.
      if (softKeysTrapped) {
        if (keyCode == softKey1Code) {
          operation = 7;
        }
        else if (keyCode == softKey2Code) {
          operation = 8;
        }
        else if (keyCode == softKey3Code) {
          operation = 9;
        }
        else if (keyCode == softKey4Code) {
          operation = 10;
        }
        else if (keyCode == softKey5Code) {
          operation = 11;
        }
        else if (keyCode == softKey6Code) {
          operation = 12;
        }
        else if (keyCode == softKey7Code) {
          operation = 13;
        }
        else if (keyCode == softKey8Code) {
          operation = 14;
        }
        else if (keyCode == softKey9Code) {
          operation = 15;
        }
        else if (keyCode == cancelKeyCode) {
          operation = 34;
        } else {
          localMap = true;
        }
      } else { // softkeys are not trapped
        // Untrapped soft keys never reach the engine: the first press of soft key 1 sets
        // quitPending and a second one quits, while soft key 2 toggles it.
        if (keyCode == softKey1Code) {
          if (quitPending) {
            // second press of the first soft key quits the application
            destroyApp(false);
            notifyDestroyed();
            return;
          }
          else {
            quitPending = true;
          }
        }
        else if (keyCode == softKey2Code) {
          quitPending = !quitPending;
        }
        else {
          localMap = true;
        }
      }
    }

    if (localMap) {
      // UP, DOWN, LEFT, RIGHT and FIRE become 0, 1, 2, 3 and 4; other actions leave 5, so no key
      // is sent.
      switch (canvas.getGameAction(keyCode)) {
        case Canvas.DOWN:
          operation = 1;
          break;
        case Canvas.LEFT:
          operation = 2;
          break;
        case Canvas.RIGHT:
          operation = 3;
          break;
        case Canvas.UP:
          operation = 0;
          break;
        case Canvas.FIRE:
          operation = 4;
          break;
        default:
          break;
      }
    }

    if (operation != 5) {
      engine.setNextKey(operation);
    }
  }

  /** Send pointer event to interpreter.
   *
   * @param posX x-coordinate
   * @param posY y-coordinate
   */
  public final void sendPointerPressed(int posX, int posY) {
    // Pressed, released and dragged points are tagged 16, 17 and 19 and queued on the engine.
    Position point = new Position(posX, posY);
    point.tag = 16;
    engine.setPendingPoint(point);
  }

  public final void sendPointerReleased(int posX, int posY) {
    Position point = new Position(posX, posY);
    point.tag = 17;
    engine.setPendingPoint(point);
  }

  public final void sendPointerDragged(int posX, int posY) {
    Position point = new Position(posX, posY);
    point.tag = 19;
    engine.setPendingPoint(point);
  }

  /** Process request from Interpreter container.
   *
   * @param eventType event identifier
   * @param data data object
   * @return boolean "true" if further processing should be stopped
   */
  public final boolean handleEvent(int eventType, Object data) {
    // Only event 1 can return true, when handleUrlCommand recognised the command.
    boolean stop = false;

    switch (eventType) {
      case 0:
        if (this.waitingForInput) {
          if (this.inputForm != null) {

            // The image item is created once and reused; removing index 1 keeps the form at the
            // text field plus a single image.
            if (this.imageItem == null) {
              this.imageItem = new ImageItem("", (Image) data, ImageItem.LAYOUT_DEFAULT, "");
            } else {
              this.imageItem.setImage((Image) data);
            }
            if (this.inputForm.size() > 1) {
              this.inputForm.delete(1);
            }

            this.inputForm.append(imageItem);
 
          }
        } else {
          // The bar is drawn into the frame image itself before it reaches the canvas.
          if (quitPending) {
            drawSoftKeys(data);
          }
          canvas.frameImage = (Image)data;
            
          if (pendingData != null) {
            canvas.renderAroundVideo(pendingData);
            pendingData = null;
          }
          else {
            canvas.frameImage = (Image)data;
            canvas.renderFrame();
          }
        }
        break;
      case 1:
        stop = handleUrlCommand((String)data);
        break;

      case 2:
        showErrorFor(((Integer) data).intValue());
        break;

      case 3:
        // A last event of 0 discards the region, so the next frame is drawn with renderFrame.
        int lastEvent = engine.getLastEvent();
        if (lastEvent == 0) {
          pendingData = null;
        }
        else {
          pendingData = (int[])data;
        }
        break;
        
      case 6:
        smsHandler.stop();
        break;
      default:
        break;
    }

    return stop;
  }

  private boolean handleUrlCommand(String url) {
    boolean processed = false;
    // Prefixes are matched on the lowercased url, but setLanguage is matched case-sensitively on
    // the original url while its arguments are parsed from the lowercased copy.
    String command = url.toLowerCase();
    if (command.startsWith("cmd://trapsoftkeys")) {
      // Trapping clears quitPending so the quit bar stops being drawn.
      softKeysTrapped = true;
      quitPending = false;
      processed = true;
    }
    else if (command.startsWith("cmd://releasesoftkeys")) {
      softKeysTrapped = false;
      processed = true;
    }
    else if (command.startsWith("cmd://quit")) {
      destroyApp(false);
      notifyDestroyed();
        processed = true;
    }
    else if (url.startsWith("cmd://setLanguage")) {
      Hashtable args;
      if ((args = engine.parseCommand(command)) != null) {
        String localeCode = (String)args.get("code");
        LocaleStrings newLocale;
        // An unknown or unloadable code keeps the current locale, yet the command still counts as
        // processed.
        if (localeCode != null && (newLocale = loadLocale(localeCode)) != null) {
          locale = newLocale;
        }
      }
      processed = true;
    }
    return processed;
  }

  /**
   * Display application generated exception.
   *
   * @param error distinct code to identify source of exception
   */
  private void showErrorFor(int error) {
    // With nothing on the display the application ends instead of showing a dialog; the listed
    // codes and codes above 200 use networkError, others systemError, so 23 and 201 give
    // networkError and 5 gives systemError.
    switch (error) {

      case 23:
      case 15:
      case 6:
      case 13:
      case 11:
      case 14:
      case 18:
      case 24:
        if (Display.getDisplay(this).getCurrent() == null) {
          notifyDestroyed();
        } else {
          showErrorDialog(locale.networkError, error);
        }
        break;
      default:
        if (error > 200) {
          if (Display.getDisplay(this).getCurrent() == null) {
            notifyDestroyed();
          } else {
            showErrorDialog(locale.networkError, error);
          }
        }
        else {
          if (Display.getDisplay(this).getCurrent() == null) {
            notifyDestroyed();
          } else {
            showErrorDialog(locale.systemError, error);
          }
        }
        break;
    }
  }

  /**
   * Shows an error message in a Form and waits until it is confirmed.
   *
   * @param message descriptive text of the error
   * @param error error code appended to the message
   */
  private void showErrorDialog(String message, int error) {
    // Leaves the engine disabled after the dialog; setEnabled(true) resumes it.
    engine.setEnabled(false);
    Form dialog = new Form(locale.dialogTitle);

    StringItem text = new StringItem(message + " (" + error + ").", "");
    dialog.append(text);
    dialog.addCommand(new Command(locale.okLabel, Command.OK, 1));
    dialog.setCommandListener(this);
    // The caller blocks here until commandAction sees an OK command while no list is active and
    // calls notifyAll.
    synchronized (this) {
      Display.getDisplay(this).setCurrent(dialog);
      try { wait(); } catch (InterruptedException e) {}
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  public final String promptText(String message, String defaultValue) {
    TextField userText = null;
    engine.setEnabled(false);

    // Truncated to the field's 1024 character maximum, since TextField rejects longer initial
    // text.
    if (defaultValue.length() > 1024) {
      defaultValue = defaultValue.substring(0, 1024);
    }

    try {
      userText = new TextField(message, defaultValue,
                               1024, TextField.ANY);
    } catch (Exception ee) {
      // If the field cannot be built, the default is returned without a dialog and the engine
      // stays disabled.
      return defaultValue;
    }
    Form dialog = new Form(locale.promptTitle);
    dialog.insert(0, userText);
    dialog.addCommand(new Command(locale.promptOk, Command.OK, 1));
    dialog.setCommandListener(this);
    synchronized (this) {
      Display.getDisplay(this).setCurrent(dialog);
      try { wait(); } catch (Exception e) {}
    }
    Display.getDisplay(this).setCurrent(canvas);
    return userText.getString();
  }

  public final Object getCanvas() {
    return canvas;
  }

  public void commandAction(Command command, Displayable screen) {
    // With no list shown, any OK command wakes the waiting dialog; during showList only its own
    // commands wake it and record their priority.
    if (this.commandList.size() == 0) {
      if (command.getCommandType() == Command.OK) {
        synchronized (this) {
          notifyAll();
        }
      }
    } else {
      // select command from the list & notify thread to proceed
      if (commandList.contains(command)) {
        this.selectedCommandPriority = command.getPriority();
        synchronized (this) {
          notifyAll();
        }
      }
    }
    
    // Checked after the branches above, so the input form's OK runs this as well as a notifyAll.
    if (command == this.okCommand && screen == this.inputForm) {
    	
        this.waitingForInput = false;
        this.inputActive = false;
        try {
          // Stores the text and runs the submit script; any exception is swallowed so the canvas
          // is still restored below.
          engine.setTextContent(this.inputKey,  this.inputField.getString());
          if (this.postScript != null) {
            engine.startNode(this.postScript);
          }
        } catch(Exception e){}
        Display.getDisplay(this).setCurrent(canvas);
        // Clearing these makes the next frames go to the canvas and lets requestInput build a new
        // form.
        this.inputForm = null;
        this.inputField = null;
        this.imageItem = null;
    }
  }

  public final int[] showList(String title, final int[] keys, String[] labels,
                              // command codes, also used as priorities
  		            int[] commands) {
	// Each command code becomes a Command whose priority equals the code, so result[1] tells which
	// command closed the list.
	engine.setEnabled(false);

    List list = new List(title, List.IMPLICIT);
    Command command;
    
    int[] result = new int[2]; 
    
    commandList.removeAllElements();
    for (int i = 0; i < commands.length; i++) {
      command = null;
      switch (commands[i]) {
        case 0:
          command = new Command(locale.promptOk, Command.ITEM, commands[i]);
          break;
        case 1:
          command = new Command(locale.cancelLabel, Command.ITEM, commands[i]);
          break;
        case 2:
          command = new Command(locale.cancelLabel, Command.ITEM, commands[i]);
          break;
        case 3:
          command = new Command(locale.openLabel, Command.ITEM, commands[i]);
          break;
        case 4:
          command = new Command(locale.confirmLabel, Command.ITEM, commands[i]);
          break;
        case 5:
          command = new Command(locale.quitLabel, Command.ITEM, commands[i]);
          break;
      }
      
      commandList.addElement(command);
      
      // With several commands the first one becomes the select command fired on item choice; a
      // single command is added as an ordinary command.
      if (i == 0 && commands.length > 1) {
        list.setSelectCommand(command);
      }
      else {
        list.addCommand(command);
      }
    }
    list.setCommandListener(this);


    int len;
    if (keys.length == labels.length) {
      len = keys.length;
    }
    else {
      len = -1;
    }
    
    // Keys and labels must pair up one to one; otherwise no list is shown and result[0] is -1.
    if (len == -1) {
      commandList.removeAllElements();
      result[0] = -1;
      return result;
    }
    
    
    for (int i = 0; i < len; i++) {
      list.append(labels[i], null);
    }

    // Blocks until commandAction receives one of this list's commands and calls notifyAll.
    synchronized (this) {
      Display.getDisplay(this).setCurrent(list);
      try { wait(); } catch (Exception e) {};
    }

    commandList.removeAllElements();
    
    // result[0] is the key paired with the chosen label, or 0 for an empty list; with keys 10 and
    // 20, commands 0 and 1, and the second item selected, the result is 20 and 0.
    if (list.size() > 0) {
      result[0] = keys[list.getSelectedIndex()];
    }
    else {
      result[0] = 0;
    }
    
    result[1] = selectedCommandPriority;

    return result;
  }

  private static LocaleStrings loadLocale(String code) {
    LocaleStrings language = null;
    try {
      // A code such as en-us becomes EN_US and loads class LanguageEN_US; any failure yields null.
      String idString = code.toUpperCase().replace('-', '_');
      // locale classes are looked up by name
      language = (LocaleStrings)Class.forName("Language" + idString).newInstance();
    } catch (Exception e) {
    }
    return language;
  }

  private LocaleStrings createDefaultLocale() {
    // The fallback locale's strings are French, with empty dialog and prompt titles.
    return new LocaleStrings() {
      {
        networkError = "Erreur réseau";
        systemError = "Erreur système";
        okLabel = "OK";
        dialogTitle = "";
        cancelLabel = "Annuler";
        quitLabel = "Quitter";
        promptTitle = "";
        promptOk = "OK";
        openLabel = "Ouvrir";
        confirmLabel = "OK";
      }
    };
  }

  private void drawSoftKeys(Object image) {
    // Draws a 30 pixel bar across the bottom of the frame, sized from the canvas rather than the
    // image, with layered borders and shading lines.
    Graphics g = ((Image)image).getGraphics();
    int scrWidth= canvas.getWidth();
    int scrHeight = canvas.getHeight();
    
    g.setColor(0x000000);
    g.drawRect(1, scrHeight-30, scrWidth-4, 26);

    g.setColor(0xffffff);
    g.fillRect(2, scrHeight-29, scrWidth-5, 25);

    g.setColor(0x88BBFF);
    g.fillRect(3, scrHeight-28, scrWidth-8, 22);
    
    g.setColor(0x555555);
    g.drawLine(5, scrHeight-6, scrWidth-5, scrHeight-6);
    g.drawLine(scrWidth-5, scrHeight-27, scrWidth-5, scrHeight-6);
    
    g.setColor(0x777777);
    g.drawLine(5, scrHeight-2, scrWidth-1, scrHeight-2);
    g.drawLine(scrWidth-1, scrHeight-26, scrWidth-1, scrHeight-2);
    
    g.setColor(0x999999);
    g.drawLine(3, scrHeight-3, scrWidth-2, scrHeight-3);
    g.drawLine(scrWidth-2, scrHeight-28, scrWidth-2, scrHeight-3);
    
    g.setColor(0);
    Font font;
    g.setFont((font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)));
    // Labels sit bottom-anchored at scrHeight minus half the spare height, so a 16 pixel font puts
    // them at scrHeight-7; quit goes left and cancel right.
    g.drawString(this.locale.quitLabel, 6, scrHeight-((30-font.getHeight())/2), Graphics.BOTTOM|Graphics.LEFT);
    
    g.drawString(this.locale.cancelLabel, scrWidth-6, scrHeight-((30-font.getHeight())/2), Graphics.BOTTOM|Graphics.RIGHT);
}
  
  
  /** Initialize MIDlet configuration parameters from jar attributes.
   *
   */
  private void readSoftKeyCodes() {
    if (!initialized) {
      String str;
    
      str = getAppProperty("SOFTKEY1");
      if (str != null) {
        // A non-numeric property makes parseInt throw NumberFormatException, which leaves
        // startApp.
        softKey1Code = Integer.parseInt(str);
      }
    
      str = getAppProperty("SOFTKEY2");
      if (str != null) {
        softKey2Code = Integer.parseInt(str);
      }
    
      str = getAppProperty("SOFTKEY3");
      if (str != null) {
        softKey3Code = Integer.parseInt(str);
      }
    
      str = getAppProperty("SOFTKEY4");
      if (str != null) {
        softKey4Code = Integer.parseInt(str);
      }

      str = getAppProperty("SOFTKEY5");
      if (str != null) {
        softKey5Code = Integer.parseInt(str);
      }
    
      str = getAppProperty("SOFTKEY6");
      if (str != null) {
        softKey6Code = Integer.parseInt(str);
      }
    
      str = getAppProperty("SOFTKEY7");
      if (str != null) {
        softKey7Code = Integer.parseInt(str);
      }
    
      str = getAppProperty("SOFTKEY8");
      if (str != null) {
        softKey8Code = Integer.parseInt(str);
      }
    
      str = getAppProperty("SOFTKEY9");
      if (str != null) {
        softKey9Code = Integer.parseInt(str);
      }
    
      str = getAppProperty("CANCEL");
      if (str != null) {
        cancelKeyCode = Integer.parseInt(str);
      }
    }
  }

  private void initLocale() {
    if (!initialized) {
      // locale selection parameter is explicit
      String str;
      // The stz-locale property picks the locale class; when it is absent or cannot be loaded, the
      // default locale is used.
      if ((str = getAppProperty("stz-locale")) != null) {
        LocaleStrings language;
        if ((language = loadLocale(str)) != null) {
          locale = language;
        } else {
          locale = createDefaultLocale();
        }
      } else {
        // fallback to French
        locale = createDefaultLocale();
      }
    }
  }

  public final void requestInput(String key, String submitRef, String inputRef) throws Exception {
    // A request made while a form is active is ignored.
    if (this.inputActive) {
      return;
    }
    
    this.inputKey = key;
    this.postScript = submitRef;
    this.itemScript = inputRef;
    
    // If this throws, inputActive stays false, so a later request can show the form.
    String value = engine.getTextContent(this.inputKey);
    
    this.inputActive = true;
    
    this.inputField = new TextField ("", value, 1024, TextField.ANY);
    
    this.inputForm = new Form("");
    this.inputForm.append(this.inputField);
    
    this.inputForm.addCommand(this.okCommand);
    
    this.inputForm.setCommandListener(this);
    this.inputForm.setItemStateListener(this);
    
    Display.getDisplay(this).setCurrent(this.inputForm);
    
    // The method returns once the form is shown; the text reaches the engine later, through OK or
    // submitInput.
    this.waitingForInput = true;
  }
  
  public final void submitInput() {
    // Writes back the text like the OK command but runs no submit script.
    if (!this.inputActive) { return; }
    
    this.waitingForInput = false;
    this.inputActive = false;
    
    try { engine.setTextContent(this.inputKey,  this.inputField.getString()); } catch(Exception e){}
    Display.getDisplay(this).setCurrent(this.canvas);
    
    this.inputForm = null;
    this.inputField = null;
    this.imageItem = null;    
  }

  /**
   * Runs the item script when the input field changes.
   *
   * @param item changed item
   */
  public void itemStateChanged(Item item) {
    if (item == this.inputField) {
      // Runs the item script on each edit of the field, ignoring its exceptions.
      try { engine.startNode(this.itemScript); } catch (Exception e) {}
    }
  } 

}
