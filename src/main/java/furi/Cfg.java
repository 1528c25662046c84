package furi;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.UIManager;

/**
 * Every public, non-static, non-transient int, boolean or String field is saved and restored by
 * reflection under its own field name, so adding such a field makes it a stored setting. GUID,
 * Vector and Font fields are handled by hand in the complex-field methods.
 */
public class Cfg
{
	// Name of the general network
	public static String sGeneralNetwork = "";

    // *****************************************************************

	// The client ID GUID
	public GUID mProgramClientID = new GUID();

	// The user-provided IP
	public String mMyIP = "";

	// The port to listen on
	public int mListeningPort = -1;

	// How many concurrent downloads
	public int mMaxDownload = 4;

	// The TTL of the packet on our end
	public int mNetTTL = 4;

	// Max TTL From the wire that we forward
	public int mNetMaxTTL = 7;

	// Max TTL for the search packet
	public int mSearchTTL = 6;

	// Maximum number of hosts to catch
	public int mNetMaxHostToCatch = 300;

	// The maximum number of packets to put on the
	// send queue.
	public int mNetMaxSendQueue = 600;

	// Ping frequency
	public int mPingFrequency = 45000;

	// The timeout for sending a PING packet
	public int mPingTimeout = 20000;

	// Maximum # of hits to collect for every search request
	public int mSearchMaxSearch = 500;

	// Maximum # of concurrent searches going on
	public int mSearchMaxConcurrent = 20;

	// The maximum # of connection to maintain
	public int mNetMaxConnection = 7;

	// The maximum bandwidth to allow for the send channel
	public int mNetMaxRate = 50000;

	// My Connection Speed denoted in 1000 bytes/sec as shown in pong messages
	public int mNetMySpeed = 28;

	// If we cannot get a connection to a host in the given time,
	// then we should drop the connection attempt.
	public int mNetConnectionTimeout = 15000;

	// Should we remove completed download from the downloads tab?
	public boolean mDownloadAutoRemoveCompleted = false;

	// Should we auto-search the candidate list (the CATCH list)
	// for new nodes when someone has decided to disconnect with
	// us?
	public boolean mAutoSearchCandidate = true;

	// Should we connect automatically
	public boolean mAutoConnect = true;

	// Minimim connection before we try to find new nodes
	public int mNetMinConn = 4;

	// Cleanup after programs exit, meaning, cleanup files
	public boolean mAutoCleanup = true;

	// IP addresses to not accept even from hostcache files:
	public Vector mNetIgnoredHosts = new Vector();

	// IP addresses filtered for outgoing connections and searches:
	public Vector mNetInvalidHosts = new Vector();

	public Vector mFilteredSearchHosts = new Vector();

	// Disables conneting to filtered searchhosts if true
	public boolean mApplyFilterdHosts = false;

	// WE ARE on THIS NETWORK
	public String mCurrentNetwork = Cfg.sGeneralNetwork;

	// Automatically join the room in the chat panel
	public boolean mAutoJoin = true;

	// Maximum messages to store for the chat window
	public int mChatMax = 100;

	// Determine if disconnect policy should be applied
	public boolean mDisconnectApplyPolicy = true;

	// Disconnect policy should remove when it's this percent dropped
	public int mDisconnectDropRatio = 50;

	// Disconnect policy should remove host if latency is higher that
	// this range.
	public int mDisconnectLatency = 60000;

	// Lease time for IP cache
	public int mMaxDeprecatedTime = 60000;

	// IRC Basic Settings
	public String mIrcUserName = "";
	public String mIrcNickname = "";
	public String mIrcKey = "";
	public String mIrcCurrentServerGroup = "Furthur";
	public String mIrcCurrentServerName = "Furthur: chat.server.example";
	public String mIrcCurrentServerAddress = "chat.server.example:6667";
	public String mIrcFilterString = "***";
	public String mIrcTopicString = "*** Topic is";
	public String mIrcChannels = "#furthur";
	public String mIrcNickIdentifier = "-";
	public boolean mIrcConsolePopup = true;

	// IRC Nickserv Registration Settings
	public long mRegistrationTimeout = 15000;
	public String mRegistrationServer = "nickserv.host.example";

	// Show lookup service (host:port) asked to fill in a live show's attributes
	public String mShowLookupServer = "127.0.0.1:8802";

	// Should we display tooltips on the UI
	public boolean mUIDisplayTooltip = true;

	public Font mFontMenu;
	public Font mFontLabel;
	public Font mFontTable;

	public String mLFClassName = UIManager.getSystemLookAndFeelClassName();

	//
	// The user name used to send out to other nodes, useful for
	// identifying you in a network
	//
	public String mUserName = "(noname)";

	//
	// The last search entered
	// 
	public String mSearchLastSearch = "";

	//
	// Are we running on Windows
	//
	public boolean mIsWindows = false;

	// *****************************************************************
	// What would the iconify do?
	// 0: indicates that the application is just 
	// minimized (both win and unix)
	// 1: indicates getting out of system tray (win)
	// 2: indicates system tray (win)
	public int mMinimizeMethod = 0;

	// *****************************************************************

	// The configuration file for the application
	private File mCfgFile;

	// The configuration settings
	private Properties mSetting = new Properties();

	// Set to indicate changed value of the listening port for which
	// a restart is necessary, will hold new value for the listening
	// port
	public int changedListeningPort = -1;

	//
	// Default constructor, we can't new this
	//
	private Cfg()
	{
	}

	//
	// Constructor, we pass in the configuration file to store and
	// restore our values from.
	//
	public Cfg(File cfgFile, boolean bDefaults, boolean isHeadless)
	{
		// Must be set before load(), which reads from this file unless defaults are requested.
		mCfgFile = cfgFile;

		// create the font objects here
		if (!isHeadless)
		{
			mFontMenu = new Font( "Dialog", Font.PLAIN, 12);
			mFontLabel = new Font( "Dialog", Font.PLAIN, 12);
			mFontTable = new Font( "Dialog", Font.PLAIN, 12);
		}
		else
			mFontTable = mFontLabel = mFontMenu  = null;

		// Runs after the fonts are created so that stored fonts replace the Dialog defaults. In
		// headless mode the fonts stay null.
		load(bDefaults, isHeadless);
	}

	//
	// Load the configuration values from the properties file
	//
	private void load( boolean bDefaults, boolean isHeadless )
	{
		try
		{
			//
			// Load from disk if it's possible
			//
			if (bDefaults == false)
			{
				// With bDefaults true nothing is read and every field keeps its initializer.
				// Otherwise a missing or unreadable file ends the process in the catch below.
				FileInputStream in = new FileInputStream(mCfgFile);
				mSetting.load(in);
				in.close();
			}

			// Simple fields come first. The complex pass then reads the host lists, client ID and
			// fonts that the reflective pass skips.
			deserializeSimpleFields();
			deserializeComplexFields(isHeadless);

			//
			// Defaults
			//
			if (mListeningPort == -1)
			{
				// A random port in 2000..9999, e.g. nextInt() = -123456 gives 123456 % 8000 =
				// 3456, plus 2000 = 5456. The probe below may then move it up by as many as 2000
				// ports, or set it to 0 if none is free.
				Random rand = new Random(System.currentTimeMillis());
				mListeningPort = rand.nextInt();
				mListeningPort = (mListeningPort < 0) ? -mListeningPort : mListeningPort;
				mListeningPort %= 8000;
				mListeningPort += 2000;
				mListeningPort = getAvailablePort(mListeningPort);
			}

			// those are forced to default

			mAutoCleanup = true;
			// These values override whatever the file held, so editing them in the config file has
			// no effect at the next start. save() still writes them out.
			mAutoConnect = true;
			mIrcCurrentServerGroup = "etree";
			mIrcCurrentServerName = "chat.server.example";
			mIrcCurrentServerAddress = "chat.server.example:6667";

			mIrcUserName = "Furthur User";
			mIrcChannels = "#furthur";
			mIrcConsolePopup = false;
			mIrcFilterString = "***";
			mIrcTopicString = "*** Topic is";

			mDisconnectApplyPolicy = true;

			mSearchMaxSearch = 10000;

			mNetMaxSendQueue = 600;

			// A port changed in the network setup takes effect now, at the restart it asked for.
			if (changedListeningPort > 0)
				mListeningPort = changedListeningPort;
			// indicates no changedListeningPort request
			changedListeningPort = -1;

			// We auto-join, that's the norm!
			if (System.getProperty("autoJoin") != null && System.getProperty("autoJoin").equals("false"))
				mAutoJoin = false;
			else
				mAutoJoin = true;

			// let's guess wether we are on windows or not
			if (System.getProperty("os.name").startsWith("Windows"))
				mIsWindows = true; // then yes, we are.
			else
				mIsWindows = false;
		}

		// If it fails to load from the properties file, we exit
		catch (IOException u)
		{
			// Exits with status 1, so a bad config file stops startup rather than falling back to
			// defaults.
			System.err.println(u);
			System.exit(1);
		}
	}

	//
	// Move the listening port to the next available one
	//
	public void generateRandomListeningPort()
	{
		// Probing starts at the current port itself, so a free current port is kept unchanged.
		mListeningPort = getAvailablePort(mListeningPort);
	}

	//
	// Save the configuration values to the properties file
	//
	public void save()
	{
		// Set local cfg values
		mSetting.clear();
		// The clear above drops keys no longer produced, so stale settings are not written back.
		serializeSimpleFields();
		serializeComplexField();

		// Set then write to file
		try
		{
			// A failed write is only printed, and the in-memory values stay as they are.
			try (FileOutputStream out = new FileOutputStream(mCfgFile))
			{
				mSetting.store(out, "Furthur Config Values");
			}
		}

		// If it fails to write the properties file, just report it
		catch (IOException u)
		{
			System.err.println(u);
		}
	}

	//
	// Return a a value
	//
	private String get(String key)
	{
		// Values are trimmed, and a missing key gives null.
		String ret = (String) mSetting.get(key);
		return (ret != null) ? ret.trim() : null;
	}

	private String get(String key, String defaultValue)
	{
		String ret = get(key);
		return (ret == null) ? defaultValue : ret;
	}

	private int getInt(String key, int defaultValue)
	{
		try
		{
			String ret = get(key);
			// A missing or non-numeric value gives defaultValue.
			return (ret == null) ? defaultValue : Integer.parseInt(ret);
		} catch (Exception e)
		{
			return defaultValue;
		}
	}

	private boolean getBool(String key, boolean defaultValue)
	{
		// Only the exact text "true" reads as true; any other stored text reads as false.
		return get(key, defaultValue ? "true" : "false").equals("true");
	}

	//
	// Set a key/value pair
	//
	private void set(String key, String value)
	{
		mSetting.put(key, value);
	}

	private void set(String key, int value)
	{
		mSetting.put(key, String.valueOf(value));
	}

	private void set(String key, boolean value)
	{
		mSetting.put(key, value ? "true" : "false");
	}

	//
	// Find all the simple fields, serialize them as String, int, boolean
	//
	private void serializeSimpleFields()
	{
		// getDeclaredFields() lists only this class's own fields. The public check below skips the
		// private mCfgFile and mSetting.
		Field field[] = getClass().getDeclaredFields();

		for (int i = 0; i < field.length; i++)
		{
			String name = field[i].getName();
			int mod = field[i].getModifiers();
			Class type = field[i].getType();

			if (!Modifier.isPublic(mod) || Modifier.isTransient(mod) || Modifier.isStatic(mod) == true)
				continue;

			try
			{
				// Types are matched by name, and any other type is skipped without a message.
				if (type.getName().equals("int"))
					set(name, field[i].getInt(this));
				else if (type.getName().equals("boolean"))
					set(name, field[i].getBoolean(this));
				else if (type.getName().equals("java.lang.String"))
					set(name, (String) field[i].get(this));
			} catch (Exception e)
			{
				// A null String field ends up here, because Properties rejects null values. That
				// field is then left out of the saved file.
				System.err.println(name + " " + e);
			}
		}
	}

	//
	// Serialize all the non-simple fields as complex fields and store them
	// as string key value pairs
	//
	private void serializeComplexField()
	{
		try
		{
			set("mProgramClientID", mProgramClientID.toHexString());
			//
			// Ignored hosts
			//
			String allIgnored = "";
			String[] parts;
			for (int i = 0; i < mNetIgnoredHosts.size(); i++)
			{
				// Each element must be a four-element String[], written as dotted parts followed
				// by a space, e.g. {"10","*","*","*"} becomes "10.*.*.* ".
				parts = (String[]) mNetIgnoredHosts.elementAt(i);
				allIgnored = allIgnored + parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3] + " ";
			}
			set("mNetIgnoredHosts", allIgnored);

			//
			// Filtered search hosts
			//
			String allFilteredSearch = "";
			for (int i = 0; i < mFilteredSearchHosts.size(); i++)
			{
				parts = (String[]) mFilteredSearchHosts.elementAt(i);
				allFilteredSearch = allFilteredSearch + parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3] + " ";
			}
			set("mFilteredSearchHosts", allFilteredSearch);

			//
			// Invalid hosts list
			//
			String allInvalid = "";
			for (int i = 0; i < mNetInvalidHosts.size(); i++)
			{
				parts = (String[]) mNetInvalidHosts.elementAt(i);
				allInvalid = allInvalid + parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3] + " ";
			}
			set("mNetInvalidHosts", allInvalid);

			// font
			set("mFontMenu", mFontMenu.getName() + ";" + mFontMenu.getStyle() + ";" + mFontMenu.getSize());
			set("mFontLabel", mFontLabel.getName() + ";" + mFontLabel.getStyle() + ";" + mFontLabel.getSize());
			set("mFontTable", mFontTable.getName() + ";" + mFontTable.getStyle() + ";" + mFontTable.getSize());

		} catch (Exception e)
		{
			System.err.println(e);
		}
	}

	//
	// Find all the simple fields, deserialize them as String, int, boolean
	//
	private void deserializeSimpleFields()
	{
		Field field[] = getClass().getDeclaredFields();

		for (int i = 0; i < field.length; i++)
		{
			String name = field[i].getName();
			int mod = field[i].getModifiers();
			Class type = field[i].getType();

			if (!Modifier.isPublic(mod) || Modifier.isTransient(mod) || Modifier.isStatic(mod) == true)
				continue;

			try
			{
				// A missing key leaves the field at its initializer value.
				String value = get(name);
				//
				// If the value is null, then it means we probably have a misspelled value
				// or the key doesn't exist.  By skipping, the default value of the field
				// is initialized to the struct.
				//
				if (value == null)
					continue;

				// A non-numeric int is printed and the field keeps its previous value. For
				// booleans, anything but "true" sets false.
				if (type.getName().equals("int"))
					field[i].setInt(this, Integer.parseInt(value));
				else if (type.getName().equals("boolean"))
					field[i].setBoolean(this, (value.equals("true")));
				else if (type.getName().equals("java.lang.String"))
					field[i].set(this, value);
			} catch (Exception e)
			{
				System.err.println(name + " " + e);
			}
		}
	}

	//
	// Restore all the non-simple fields from their string key value pairs
	//
	private void deserializeComplexFields( boolean isHeadless )
	{
		try
		{
			//
			// Read the client ID
			//
			try
			{
				// Any failure here is ignored, leaving the GUID created by the field initializer.
				mProgramClientID.fromHexString(get("mProgramClientID"));
			} catch (Exception e)
			{
			}

			//
			// Get the ignored hosts
			//
			String allIgnored = get("mNetIgnoredHosts", "");
			// Entries are appended to the Vector, which starts empty at construction.
			StringTokenizer tokens = new StringTokenizer(allIgnored);
			while (tokens.hasMoreTokens())
				mNetIgnoredHosts.addElement(ip2parts(tokens.nextToken()));

			//
			// Filtered search hosts
			//
			String allFilteredSearch = get("mFilteredSearchHosts");
			if (allFilteredSearch != null)
			{
				tokens = new StringTokenizer(allFilteredSearch);
				while (tokens.hasMoreTokens())
					mFilteredSearchHosts.addElement(ip2parts(tokens.nextToken()));
			} else
			{
				//
				// First time, so we take defaults.
				//
				mFilteredSearchHosts = getDefaultFilteredHosts();
			}

			//
			// Invalid hosts list
			//
			String allInvalid = get("mNetInvalidHosts");
			// Only an absent key (e.g. a first run) gives the default list. A saved empty string
			// yields an empty list, so a user who cleared the list keeps it cleared.
			if (allInvalid != null)
			{
				tokens = new StringTokenizer(allInvalid);
				while (tokens.hasMoreTokens())
					mNetInvalidHosts.addElement(ip2parts(tokens.nextToken()));
			} else
			{
				//
				// First time, so we take defaults.
				//
				mNetInvalidHosts = getDefaultInvalidHosts();
			}

			// font
			if( ! isHeadless )
			{
				String fontValue;
				fontValue = get("mFontMenu");
				if (fontValue != null)
				{
					try
					{
						// A malformed font entry is ignored and the Dialog 12 default stays.
						StringTokenizer st = new StringTokenizer(fontValue, ";");
						mFontMenu = new Font(
								st.nextToken(), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
					} catch (Exception e)
					{
					}
				}
	
				fontValue = get("mFontLabel");
				if (fontValue != null)
				{
					try
					{
						StringTokenizer st = new StringTokenizer(fontValue, ";");
						mFontLabel = new Font(
								st.nextToken(), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
					} catch (Exception e)
					{
					}
				}

				fontValue = get("mFontTable");
				if (fontValue != null)
				{
					try
					{
						StringTokenizer st = new StringTokenizer(fontValue, ";");
						mFontTable = new Font(
								st.nextToken(), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
					} catch (Exception e)
					{
					}
				}
			}

		} catch (Exception e)
		{
		}
	}

	//
	// Return the default invalidate host list
	//
	public static Vector getDefaultInvalidHosts()
	{
		// "*" stands for any value in that part. Entries use the four-part form built by ip2parts.
		Vector ret = new Vector();
		ret.addElement(ip2parts("0.0.0.0"));
		ret.addElement(ip2parts("255.*.*.*"));
		ret.addElement(ip2parts("10.*.*.*"));
		ret.addElement(ip2parts("172.16.*.*"));
		ret.addElement(ip2parts("172.17.*.*"));
		ret.addElement(ip2parts("172.18.*.*"));
		ret.addElement(ip2parts("172.19.*.*"));
		ret.addElement(ip2parts("172.20.*.*"));
		ret.addElement(ip2parts("172.21.*.*"));
		ret.addElement(ip2parts("172.22.*.*"));
		ret.addElement(ip2parts("172.23.*.*"));
		ret.addElement(ip2parts("172.24.*.*"));
		ret.addElement(ip2parts("172.25.*.*"));
		ret.addElement(ip2parts("172.26.*.*"));
		ret.addElement(ip2parts("172.27.*.*"));
		ret.addElement(ip2parts("172.28.*.*"));
		ret.addElement(ip2parts("172.29.*.*"));
		ret.addElement(ip2parts("172.30.*.*"));
		ret.addElement(ip2parts("172.31.*.*"));
		ret.addElement(ip2parts("192.168.*.*"));
		ret.addElement(ip2parts("169.254.*.*"));
		ret.addElement(ip2parts("127.0.0.*"));
		return ret;
	}

	//
	// Return the default filtered search list
	//
	public static Vector getDefaultFilteredHosts()
	{
		Vector ret = new Vector();
		ret.addElement(ip2parts("0.0.0.0"));
		ret.addElement(ip2parts("255.*.*.*"));
		ret.addElement(ip2parts("10.*.*.*"));
		ret.addElement(ip2parts("172.16.*.*"));
		ret.addElement(ip2parts("172.17.*.*"));
		ret.addElement(ip2parts("172.18.*.*"));
		ret.addElement(ip2parts("172.19.*.*"));
		ret.addElement(ip2parts("172.20.*.*"));
		ret.addElement(ip2parts("172.21.*.*"));
		ret.addElement(ip2parts("172.22.*.*"));
		ret.addElement(ip2parts("172.23.*.*"));
		ret.addElement(ip2parts("172.24.*.*"));
		ret.addElement(ip2parts("172.25.*.*"));
		ret.addElement(ip2parts("172.26.*.*"));
		ret.addElement(ip2parts("172.27.*.*"));
		ret.addElement(ip2parts("172.28.*.*"));
		ret.addElement(ip2parts("172.29.*.*"));
		ret.addElement(ip2parts("172.30.*.*"));
		ret.addElement(ip2parts("172.31.*.*"));
		ret.addElement(ip2parts("192.168.*.*"));
		ret.addElement(ip2parts("169.254.*.*"));
		ret.addElement(ip2parts("127.0.0.*"));
		return ret;
	}

	//
	// Find the parts and return it in a 4 element string array
	//    
	public static String[] ip2parts(String host)
	{
		//
		// Chop off port
		//
		int pos = host.indexOf(":");
		if (pos != -1)
			host = host.substring(0, pos);

		StringTokenizer st = new StringTokenizer(host, ".");
		String[] ip = new String[4];
		ip[0] = st.nextToken();
		ip[1] = st.nextToken();
		ip[2] = st.nextToken();
		ip[3] = st.nextToken();

		return ip;
	}

	//
	// Start at this port and go for 2000 more, if we
	// did not find a port then return 0
	//
	private int getAvailablePort( int basePort )
	{
		ServerSocket socket;
		// Inclusive range, so up to 2001 ports are tried. Binding then closing only shows the port
		// was free at that moment.
		for( int port = basePort ; port <= basePort + 2000 ; port++ )
		{
			try
			{
				socket = new ServerSocket( port );
				socket.close();
				return port;
			}
			catch( IOException bad )
			{}
		}

		// 0 means no free port was found in the range.
		return 0;
	}
	
	public void setMinimizeMethod(int n)
	{
		mMinimizeMethod = n;
	}

	public int getMinimizeMethod()
	{
		return mMinimizeMethod;
	}
}
