package ClientGUI;

/**
 * Help entries of the download side. The settings text is the one ServerGUI.Help holds.
 */
public class ClientHelp {
	public static final int HELP_SETTINGS = ServerGUI.Help.HELP_SETTINGS;
}
