/*
 * Keeps the help texts for the server's dialogs in a static array indexed by the HELP_ constants,
 * and passes a chosen text to HelpHandler.showHelpDialog to show in a dialog. The array slots stay
 * null until initHelp fills them, so initHelp must run before showHelp. Both showHelp overloads
 * can append a shared note about the administrator's guide.
 */
package ServerGUI;

import javax.swing.JFrame;

public class Help //used to manage help descriptions
{
	
	//help descriptions
	public static int HELP_MAIN = 0;
	/**
	 * Each constant indexes HELP_ITEM; the values run 0 to 11 with no gaps, matching
	 * NUM_HELP_ITEMS. They are not final, so reassigning one changes which text it selects.
	 */
	public static int HELP_SETTINGS = 1;
	public static int HELP_SCHEDULER = 2;
	public static int HELP_SCHEDULE_DAILY = 3;
	public static int HELP_SCHEDULE_WEEKLY = 4;
	public static int HELP_SCHEDULE_CUSTOM = 5;
	public static int HELP_FILE_SETS = 6;
	public static int HELP_USERS = 7;
	public static int HELP_DESC = 8;
	public static int HELP_SEARCH = 9;
	public static int HELP_PARTIALS = 10;
	public static int HELP_SHARE = 11;
	
	
	/**
	 * Fixes the array size once the class loads; a new topic needs its own index below this count,
	 * so the count must grow with it.
	 */
	private static int NUM_HELP_ITEMS = 12;
	/**
	 * Filled only by initHelp; until then every slot is null.
	 */
	private static String[] HELP_ITEM = new String[NUM_HELP_ITEMS];
	
	/**
	 * The leading newline makes the note start on its own line after any help text.
	 */
	private static String ADDITIONAL_INFO = "\nFor more information, please consult the PCP Server Administrator's Guide.";
	
	/**
	 * In these texts '\n' forces a line break in HelpHandler. Other text wraps at a space within
	 * each 60-character stretch; a stretch without one is cut at 60 characters. A text may wrap to
	 * at most 50 lines plus its last remainder.
	 */
	public static void initHelp()
	{
		//main help screen
		HELP_ITEM[HELP_MAIN] = "The main display of PCP Server includes three tabs:  Admin, Individual Files, and File Sets.\nThe Admin tab allows remote users to be created and configured.\nThe Files tab lists all files that are available to be served on the local computer.\n" +
		"The File Sets tab lists local file sets which have been created.";
		
		//settings
		HELP_ITEM[HELP_SETTINGS] = "If you do not know your network connection speed, just estimate which speed seems closest to yours.\nThe speed that you supply is only used as an initial assessment, and a more accurate speed is calculated while you download.";
		
		//scheduler
		HELP_ITEM[HELP_SCHEDULER] = "The files listed in this window may be scheduled to serve constant, daily, weekly, or custom.\nA schedule may be activated or deactivated.\nTo edit the schedule of a file or file set, select the 'Edit Schedule' button.\nTo stop a file or file set from serving and clear its schedule, select 'End Serving.'";
		
		// Each piece that ends with "\n" starts a new display line; the two spaces after
		// "cleared." stay inside one wrapped paragraph.
		HELP_ITEM[HELP_SCHEDULE_DAILY] = "This function schedules a file or file set to be served each day over specified time frames.\n" +
		"The Start Serving setting and End Serving parameters dictate the time period between which the file or file set will be served each day.\n" +
		"To add a time frame, specify the hour, minute, and AM/PM values at which to start and end serving, then press the Add Time Frame button.  The time frame should be added to the time frame table, and your selected values should be cleared.\n" +
		"To remove one or more time frames from the list, highlight the time frames you wish remove and click the Remove Time Frame button.\n" +
		"When you have added all desired daily time frames to the list, click the Done button.  If you wish to exit the daily scheduler without saving your changes, click the Cancel button.";		
		
		// The piece ending in "added to the " runs straight into "time frame table" with no break,
		// so that sentence wraps as ordinary text.
		HELP_ITEM[HELP_SCHEDULE_WEEKLY] = "This function schedules a file or file set to be served each week over specified time frames.\n" +
		"The Start Serving setting and End Serving parameters dictate the time period between which the file or file set will be served each week.\nThese settings do not need to be on the same day of the week.\n" +
		"To add a time frame, specify the day of the week, hour, minute, and AM/PM values at which to start and end serving, then press the Add Time Frame button.\nThe time frame should be added to the " +
		"time frame table, and your selected values should be cleared.\n" +
		"To remove one or more time frames from the list, highlight the time frames you wish remove and click the Remove Time Frame button.\n" +
		"When you have added all desired weekly time frames to the list, click the Done button.  If you wish to exit the weekly scheduler without saving your changes, click the Cancel button.";
		
		// HelpHandler makes the dialog 100 pixels tall plus 16 per wrapped line, so a long text
		// like this one gives a tall dialog.
		HELP_ITEM[HELP_SCHEDULE_CUSTOM] = "This feature schedules a file or file set to start and end serving on specific dates at specific times.\n" +
		"The Start Serving setting and End Serving parameters dictate the time period between which the file or file set will be served.\nThese settings may each be any valid date and time.\nIf you specify a start date/time which occurs after the end date/time, the time frame will be ignored.\n" +
		"To add a time frame, specify the month, date, year, hour, minute, and AM/PM values at which to start and end serving, then press the Add Time Frame button.\nThe time frame should be added to the " +
		"time frame table, and your selected values should be cleared.\n" +
		"To remove one or more time frames from the list, highlight the time frames you wish remove and click the Remove Time Frame button.\n" +
		"When you have added all desired custom time frames to the list, click the Done button.\nIf you wish to exit the custom scheduler without saving your changes, click the Cancel button.";
		
		// The two concatenated pieces join at a space, forming one wrapped sentence after the
		// forced break.
		HELP_ITEM[HELP_FILE_SETS] = "This window allows creation of a file set.\nA file set allows you to serve multiple files bundled together or to serve a single file " +
		"by adding only the desired file to the set.";
		
		// The home-folder sentence also spans two pieces joined at a trailing space.
		HELP_ITEM[HELP_USERS] = "This window allows creation of a user.\nUsers may connect to PCP Server using PCP Manager software.\n" +
		"A unique user ID and a password should be assigned.\nThe home folder is a valid local folder which the user is allowed to administrate.  A user will also have access to subfolders beneath the " +
		"specified home folder.";
		
		// No "\n" appears here, so both sentences wrap together as one paragraph.
		HELP_ITEM[HELP_DESC] = "This window allows creation of a description for a specific file or file set.  " +
		"This description will be displayed on the generated HTML page when the specified file is serving.";
		
		// One sentence only, which wraps without any forced break.
		HELP_ITEM[HELP_SEARCH] = "To search for files or to download files on the Furthur network, enter your search parameters below, and click the 'Search' button.";
		
		// The embedded "\n" characters force breaks mid-sentence at those points instead of at
		// wrap positions.
		HELP_ITEM[HELP_PARTIALS] = "This window lists the objects that have been partially\ndownloaded but not completed.  To try resuming\na download, select the object, and click the Retry button.";
		
		// Like HELP_SEARCH, this text has no forced breaks.
		HELP_ITEM[HELP_SHARE] = "This window lists the objects that are currently shared.  You may create new objects, edit existing objects, or remove existing objects in this window.";
	}
	
	/**
	 * Always appends ADDITIONAL_INFO and titles the dialog "Program Help"; helpNum must lie in 0
	 * to 11 or the array access throws.
	 */
	public static void showHelp(JFrame frame, int helpNum)
	{
		HelpHandler.showHelpDialog(frame, new StringBuffer().append(HELP_ITEM[helpNum]).append(ADDITIONAL_INFO).toString(), "Program Help");
	}
	
	/**
	 * Same texts, but titled "Help", with the guide note added only on request.
	 */
	public static void showHelp(JFrame frame, int helpNum, boolean showAdditionalInfo)
	{
		if (showAdditionalInfo)
			HelpHandler.showHelpDialog(frame, new StringBuffer().append(HELP_ITEM[helpNum]).append(ADDITIONAL_INFO).toString(), "Help");
		else
			HelpHandler.showHelpDialog(frame, HELP_ITEM[helpNum], "Help");
 	}
}
