package ClientGUI;

/**
 * Texts of the download side of the program.
 */
public class ClientGuiConstants {

	/**
	 * The connection speed classes of the settings dialog, fastest first. Index i is saved as
	 * speed index -(i + 1), the i + 1 band of SpeedManager's estimates (upstream in kbit/s).
	 */
	public static final String[] SPEED_CLASS_NAME = {
		"T3 or faster (over 1500 kbit/s up)",
		"T1 / fast broadband (300 - 1500 kbit/s up)",
		"Cable / DSL (128 - 300 kbit/s up)",
		"ISDN / slow DSL (56 - 128 kbit/s up)",
		"56k modem (28 - 56 kbit/s up)",
		"Slow modem (under 28 kbit/s up)",
	};

	/**
	 * The download status shown for the error a download ended with. The code is the kind of
	 * failure the handlers report (ClientManager keeps the lowest one); the id says where it came
	 * from and tells the causes of code 15 apart. Unknown codes show both numbers.
	 */
	public static String getStatusFromError(int code, int id) {
		switch (code) {
			case 1:  return "Error: Cannot Write To Disk";
			case 2:  return "Error: Cannot Read Packet";
			case 4:  return "Error: Version Refused By Server";
			case 5:  return "Error: Lost Contact With Server";
			case 6:  return "Error: Access Denied By Server";
			case 7:  return "Error: Server Full For Firewalled Hosts";
			case 8:  return "Disconnected By Server";
			case 9:  return "Error: Firewalled Parent Left";
			case 11: return "Error: Invalid Server Response";
			case 14: return "Removed By Server";
			case 15:
				switch (id) {
					case 100: return "Error: No Free Port";
					case 101: return "Error: Invalid Host Information";
					case 110: return "Error: File Set Does Not Match";
					case 206: return "Error: Server Already Has Root";
					case 207: return "Error: Server Full";
					case 209: return "Error: Server Waiting For Root";
					case 210: return "Error: Server No Longer Available";
					case 211: return "Error: Invalid Password";
					case 301: return "Error: Lost Contact With Parent";
					case 322: return "Error: Timed Out Waiting For Children";
					default:  return "Error: Cannot Connect To Server";
				}
			default: return "Error " + code + "-" + id;
		}
	}
}
