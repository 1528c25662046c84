package ClientGUI;

public class ClientHelp {
  public static final int HELP_SETTINGS = ServerGUI.Help.HELP_SETTINGS;
}
