/**
 * Texts of the dialogs, the list chooser and the soft key overlay in one language.
 * Subclasses named "Language" + code (e.g. LanguageEN) are looked up by RichMedia.loadLocale.
 */
public class LocaleStrings {
  public String networkError;
  public String systemError;
  public String okLabel;
  public String dialogTitle;
  public String cancelLabel;
  public String quitLabel;
  public String promptTitle;
  public String promptOk;
  public String openLabel;
  public String confirmLabel;
}
