package furi;

import DataStructures.Supporting.Constants;
import DataStructures.Supporting.MD5Thread;
import DataStructures.Supporting.PortManager;
import DataStructures.Supporting.SpeedManager;

import ServerGUI.Help;

import Socket.SocketHandler;

import java.awt.GraphicsEnvironment;
import java.io.File;

/**
 * Holds the program's singletons and starts it. The working directory is the program's data
 * folder: its settings, shared sets and default download folders live there.
 */
public class ServiceManager
{
	public static final String CFG_FILE_NAME = "settings.cfg";

	public static Cfg sCfg;

	private static ServiceManager manager = new ServiceManager();
	private static NetworkManager networkManager = new NetworkManager();
	private static Listener listener = null;
	private static PcpNewServiceRequestManager requestManager = null;
	private static MD5Thread md5Thread = null;

	private MainFrame mainFrame = null;

	public static ServiceManager getManager()
	{
		return manager;
	}

	public MainFrame getMainFrame()
	{
		return mainFrame;
	}

	public void setMainFrame(MainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
	}

	public static Listener getListener()
	{
		return listener;
	}

	public static NetworkManager getNetworkManager()
	{
		return networkManager;
	}

	public static PcpNewServiceRequestManager getRequestManager()
	{
		return requestManager;
	}

	public static MD5Thread getMD5Thread()
	{
		return md5Thread;
	}

	public static void main(String[] args)
	{
		File cfgFile = new File(CFG_FILE_NAME);
		sCfg = new Cfg(cfgFile, !cfgFile.exists(), GraphicsEnvironment.isHeadless());
		sCfg.save();

		listener = new Listener(sCfg.mListeningPort);
		if (!listener.bind())
		{
			// A running copy holds the port: ask it to show its window, and leave.
			activateRunningCopy(sCfg.mListeningPort);
			System.exit(0);
		}

		Help.initHelp();
		MainFrame mainFrame = new MainFrame();
		PcpSettings pcpSettings = mainFrame.pcpSettings;
		PortManager.setNextPort(mainFrame.getSettings().startPortRange);
		if (pcpSettings != null && pcpSettings.speedIndex != null)
			SpeedManager.init(pcpSettings.speedIndex.doubleValue());

		listener.start();
		// The PCP service shares the listening port, reached through the listener.
		requestManager = new PcpNewServiceRequestManager(mainFrame, sCfg.mListeningPort);
		requestManager.start();
		md5Thread = new MD5Thread(mainFrame);
		md5Thread.start();

		mainFrame.setVisible(true);
		// First run: the terms, then the settings.
		if (mainFrame.pcpSettings == null)
			new PcpSettingsDialog(mainFrame).setVisible(true);
		md5Thread.processChanges();
	}

	static void activateRunningCopy(int port)
	{
		SocketHandler sh = new SocketHandler(null);
		sh.connect("127.0.0.1", port, port);
		if (sh.isConnected())
		{
			sh.send(Constants.ACTIVATE_GUI + "\n0\n");
			sh.getMessage(5000);
		}
		sh.close();
	}
}
