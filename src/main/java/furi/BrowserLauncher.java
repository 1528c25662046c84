package furi;

public class BrowserLauncher {
  public static void openURL(String url) {throw new UnsupportedOperationException("issue 2");}
  public static void launchBrowser(String url) {throw new UnsupportedOperationException("issue 2");}
}
