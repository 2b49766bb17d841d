/** English texts, chosen by stz-locale=EN or cmd://setLanguage?code=en. */
public class LanguageEN extends LocaleStrings {
  /**
   * Dialog and prompt titles are left empty, and the OK, prompt and confirm buttons all read OK.
   */
  public LanguageEN() {
    networkError = "Network error";
    systemError = "System error";
    okLabel = "OK";
    dialogTitle = "";
    cancelLabel = "Cancel";
    quitLabel = "Quit";
    promptTitle = "";
    promptOk = "OK";
    openLabel = "Open";
    confirmLabel = "OK";
  }
}
