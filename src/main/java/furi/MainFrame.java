/*
 * Builds the main window, which holds the shared file sets, the downloads and a status bar, and
 * answers requests to serve those sets. On construction it registers itself with ServiceManager,
 * loads the PCP settings and the shared-set file, and then lays out the tables and a two-second
 * refresh timer. A set's status moves from pending MD5 to generating and then to not serving,
 * mismatch or error; generatePendingMD5s drives this on the MD5 thread, which fileSetEdited wakes.
 * Serve requests go through accessPcpServer and startSupplementalUpload, which find a shared set
 * by id and start a FurthurServerMonitor on it. Sets are written back after edits, removals and
 * MD5 runs, and on exit together with the settings.
 */
package furi;

import Client.ClientManager;

import ClientGUI.ClientGuiConstants;

import DataStructures.FileTransferInfo;
import DataStructures.SortedTable;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;
import DataStructures.Supporting.DownloadTracker;
import DataStructures.Supporting.FurthurServerMonitor;
import DataStructures.Supporting.MD5Thread;
import DataStructures.Supporting.SpeedManager;

import MD5.MD5_2;

import ServerGUI.FileInfo;
import ServerGUI.FileSetInfo;
import ServerGUI.FurthurFileSetTableModel;
import ServerGUI.ServerGuiConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import xmlparser.NetworkSpec;
import xmlparser.PopupProviderShared;
import xmlparser.QueryResultItem;
import xmlparser.XmlObject;

/**
 * The main window: the shared file sets, the downloads and the status bar. It keeps the shared
 * sets and the PCP settings in files in the working directory and answers the requests to serve
 * its sets.
 */
public class MainFrame extends BaseFrame implements PopupProviderShared
{
	/**
	 * A relative name, so it resolves against the working directory; saveSharedFileSets writes the
	 * record layout and loadSharedFileSets reads it back.
	 */
	public static final String SHARED_SETS_FILE = "shared_file_sets.dat";
	/**
	 * A properties file whose absence loadPcpSettings treats as the first run.
	 */
	public static final String PCP_SETTINGS_FILE = "pcp_settings.cfg";

	private static final String PCP_PASSWORD = "pcp";

	/**
	 * Stays null until settings are loaded; getSettings substitutes fresh defaults meanwhile, and
	 * savePcpSettings writes nothing while it is null.
	 */
	public PcpSettings pcpSettings = null;
	public String terms = "This program shares the file sets you choose with other users and downloads " +
		"the file sets they share.\n\nBy using it you agree:\n" +
		"- to share only files that you have the right to share,\n" +
		"- not to sell, or trade for profit, anything you download with it,\n" +
		"- that it comes without any warranty, and that you use it at your own risk.";
	public int speedDisplayType = Constants.SPEED_DISPLAY_K_BITS;
	public boolean firewallTestPerformed = false;

	private FurthurFileSetTableModel fileSetModel = null;
	/**
	 * View rows of fileSetTable are sorted, so they must be converted through this sorter before
	 * indexing fileSetModel, as getSetAtViewRow does.
	 */
	private TableSorter fileSetSorter = null;
	private SortedTable fileSetTable = null;
	/**
	 * Rows are QueryResultItems added by addDownload and removed by downloadStopped.
	 */
	private DownloadTableModel downloadModel = new DownloadTableModel();
	private JTable downloadTable = new JTable(downloadModel);
	private JLabel statusBar = new JLabel(" ");

	// Copies of shared sets, each served to one client by a supplemental upload.
	private Vector supplementals = new Vector();

	/**
	 * Filled lazily by getNetworkSpecs; networkTypes keeps the types in file order, and specLock
	 * guards both.
	 */
	private Hashtable networkSpecs = null;
	private Vector networkTypes = null;
	private Object specLock = new Object();

	/**
	 * Held for all of accessPcpServer, so the lookup, the wait for a starting server, the limit
	 * check and the start never interleave between two requests.
	 */
	private Object serveLock = new Object();

	//
	// Builds the window without showing it. The frame registers first, because the file set model
	// looks it up while it is built.
	//
	public MainFrame()
	{
		ServiceManager.getManager().setMainFrame(this);
		pcpSettings = loadPcpSettings();
		// pcpSettings is left null here; only the default folders are created.
		if (pcpSettings == null)
		{
			// First run: the settings dialog only accepts folders it can write to, so the default
			// ones are made here.
			PcpSettings defaults = new PcpSettings();
			new File(defaults.defaultSaveLocation).mkdirs();
			new File(defaults.defaultTempLocation).mkdirs();
		}

		// The model must exist before loadSharedFileSets adds its rows to it.
		fileSetModel = new FurthurFileSetTableModel();
		loadSharedFileSets();

		// Laid out after loading, so the first status bar already counts the loaded sets.
		jbInit();
	}

	private void jbInit()
	{
		setTitle("File Set Sharing");
		// Closing goes through exit(), so downloads are cancelled and state is saved before the
		// program ends.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				exit();
			}
		});

		setJMenuBar(createMenuBar());

		fileSetSorter = new TableSorter(fileSetModel);
		fileSetTable = new SortedTable(fileSetSorter);
		fileSetTable.addMouseListener(new MouseAdapter()
		{
			// Both press and release are passed on because Swing platforms differ in which event
			// reports isPopupTrigger.
			public void mousePressed(MouseEvent e)
			{
				showFileSetPopup(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				showFileSetPopup(e);
			}

			public void mouseClicked(MouseEvent e)
			{
				// The first click of the pair has already selected the row, so the double click
				// edits that selection.
				if (e.getClickCount() == 2)
					editSelectedFileSet();
			}
		});

		JPanel sharedPanel = new JPanel(new BorderLayout());
		sharedPanel.setBorder(BorderFactory.createTitledBorder("Shared File Sets"));
		sharedPanel.add(new JScrollPane(fileSetTable), BorderLayout.CENTER);
		JPanel sharedButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		sharedButtons.add(createButton("Share File Set...", "Share the files of a new file set."));
		sharedButtons.add(createButton("Edit...", "Edit the selected file set."));
		sharedButtons.add(createButton("Remove", "Stop sharing the selected file sets."));
		sharedPanel.add(sharedButtons, BorderLayout.SOUTH);

		downloadTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel downloadPanel = new JPanel(new BorderLayout());
		downloadPanel.setBorder(BorderFactory.createTitledBorder("Downloads"));
		downloadPanel.add(new JScrollPane(downloadTable), BorderLayout.CENTER);
		JPanel downloadButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		downloadButtons.add(createButton("View", "Show the window of the selected download."));
		downloadButtons.add(createButton("Cancel", "Cancel the selected download."));
		downloadPanel.add(downloadButtons, BorderLayout.SOUTH);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sharedPanel, downloadPanel);
		// Gives 60% of any extra height to the shared-sets pane.
		split.setResizeWeight(0.6);

		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		setSize(new Dimension(ServerGuiConstants.INITIAL_WIDTH, ServerGuiConstants.INITIAL_HEIGHT));
		centerWindow(this, new Point(0, 0));

		// Downloads report their status and bytes only into their items, so the list is redrawn
		// on a timer.
		new Timer(2000, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Runs on the Swing event thread; repaint picks up progress written into the items
				// since the last tick.
				downloadTable.repaint();
				updateStatusBar();
			}
		}).start();

		updateStatusBar();
	}

	private JMenuBar createMenuBar()
	{
		JMenuBar bar = new JMenuBar();

		JMenu file = new JMenu("File");
		file.add(createMenuItem("Share File Set..."));
		file.add(createMenuItem("Edit File Set..."));
		file.add(createMenuItem("Remove File Set"));
		file.addSeparator();
		file.add(createMenuItem("Exit"));
		bar.add(file);

		JMenu edit = new JMenu("Edit");
		edit.add(createMenuItem("Settings..."));
		edit.add(createMenuItem("Network Setup..."));
		bar.add(edit);

		JMenu network = new JMenu("Network");
		network.add(createMenuItem("Search..."));
		network.add(createMenuItem("Connect to Host..."));
		bar.add(network);

		return bar;
	}

	private JMenuItem createMenuItem(String text)
	{
		JMenuItem item = new JMenuItem(text);
		// Menu items and buttons share one listener; the action command defaults to the label
		// text, so doCommand dispatches on labels.
		item.addActionListener(commandListener);
		return item;
	}

	private JButton createButton(String text, String tip)
	{
		JButton button = new JButton(text);
		setToolTipText(button, tip);
		button.addActionListener(commandListener);
		return button;
	}

	private ActionListener commandListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			doCommand(e.getActionCommand());
		}
	};

	private void doCommand(String command)
	{
		// Prefix tests let the menu and button labels share a branch, e.g. "Edit File Set..." and
		// "Edit..." both start with "Edit", and "Remove File Set" and "Remove" both start with
		// "Remove".
		if (command.startsWith("Share File Set"))
			new FileSetEditor(this, null, false).setVisible(true);
		else if (command.startsWith("Edit"))
			editSelectedFileSet();
		else if (command.startsWith("Remove"))
			removeFileSets(getSelectedFileSets());
		else if (command.equals("View"))
			viewSelectedDownload();
		else if (command.equals("Cancel"))
		{
			// With no selection the row is -1; a download is cancelled only when the model returns
			// an item for the row.
			QueryResultItem item = downloadModel.getItem(downloadTable.getSelectedRow());
			if (item != null)
				DownloadTracker.cancelDownload(item.id);
		}
		else if (command.startsWith("Settings"))
		{
			new PcpSettingsDialog(this).setVisible(true);
		}
		else if (command.startsWith("Network Setup"))
		{
			DlgConfigNet dlg = new DlgConfigNet(this);
			dlg.setVisible(true);
			// The dialog writes the upload limit into the PCP settings, which it does not save.
			if (!dlg.getCancel())
				savePcpSettings();
			updateStatusBar();
		}
		else if (command.startsWith("Search"))
			new SearchFrame(this).setVisible(true);
		else if (command.startsWith("Connect to Host"))
			connectToHost();
		else if (command.equals("Exit"))
			exit();
	}

	//----------------------------------------------------------------- shared file sets

	private void showFileSetPopup(MouseEvent e)
	{
		// Called on both press and release; only the one that is the trigger shows the menu.
		if (!e.isPopupTrigger())
			return;
		int row = fileSetTable.rowAtPoint(e.getPoint());
		if (row < 0)
			return;
		// Right-clicking an unselected row selects just that row, so the menu and the selection
		// agree; on a selected row any multi-selection is kept.
		if (!fileSetTable.isRowSelected(row))
			fileSetTable.setRowSelectionInterval(row, row);
		FileSetInfo set = getSetAtViewRow(row);
		if (set != null)
			getPopup(set).show(fileSetTable, e.getX(), e.getY());
	}

	public JPopupMenu getPopup(final FileSetInfo info)
	{
		JPopupMenu popup = new JPopupMenu();
		JMenuItem edit = new JMenuItem("Edit File Set...");
		edit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				editFileSet(info);
			}
		});
		JMenuItem remove = new JMenuItem("Remove File Set");
		remove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				removeFileSets(new FileSetInfo[] {info});
			}
		});
		popup.add(edit);
		popup.add(remove);
		return popup;
	}

	private FileSetInfo getSetAtViewRow(int viewRow)
	{
		return (FileSetInfo) fileSetModel.getRow(fileSetSorter.convertRowIndexToModel(viewRow));
	}

	private FileSetInfo[] getSelectedFileSets()
	{
		int[] rows = fileSetTable.getSelectedRows();
		// No selection gives an empty array, which removeFileSets ignores and editSelectedFileSet
		// reports.
		FileSetInfo[] sets = new FileSetInfo[rows.length];
		for (int i = 0; i < rows.length; i++)
			sets[i] = getSetAtViewRow(rows[i]);
		return sets;
	}

	private void editSelectedFileSet()
	{
		FileSetInfo[] sets = getSelectedFileSets();
		if (sets.length == 0)
			JOptionPane.showMessageDialog(this, ServerGuiConstants.MESSAGE_NO_FILES_SELECTED_EDIT,
				"Edit File Set", JOptionPane.INFORMATION_MESSAGE);
		else if (sets.length > 1)
			JOptionPane.showMessageDialog(this, ServerGuiConstants.MESSAGE_MULTIPLE_FILES_SELECTED,
				"Edit File Set", JOptionPane.INFORMATION_MESSAGE);
		else
			editFileSet(sets[0]);
	}

	//
	// A set that is serving or waiting for its MD5s may only be viewed.
	//
	void editFileSet(FileSetInfo set)
	{
		String status = set.getStatus();
		String readOnlyQuestion = null;
		// The question also marks the editor as read-only, since the same non-null test is passed
		// to FileSetEditor below.
		if (isInUse(set))
			readOnlyQuestion = ServerGuiConstants.MESSAGE_CANNOT_EDIT_SERVING;
		else if (ServerGuiConstants.STATUS_PENDING_MD5.equals(status) || ServerGuiConstants.STATUS_GENERATING_MD5.equals(status))
			readOnlyQuestion = ServerGuiConstants.MESSAGE_CANNOT_EDIT_MD5;

		// Answering anything but Yes cancels; Yes opens the set for viewing only.
		if (readOnlyQuestion != null && JOptionPane.showConfirmDialog(this, readOnlyQuestion, "Edit File Set",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

		new FileSetEditor(this, set, readOnlyQuestion != null).setVisible(true);
	}

	//
	// Serving, itself or through a supplemental upload.
	//
	private boolean isInUse(FileSetInfo set)
	{
		// getSupplementalCount also prunes stopped supplemental copies as it counts.
		return Common.isServing(set.getStatus()) || getSupplementalCount(set.fileId) > 0;
	}

	void removeFileSets(FileSetInfo[] sets)
	{
		if (sets.length == 0)
			return;
		// Every set is checked before asking, so a single set in use aborts the whole removal.
		for (int i = 0; i < sets.length; i++)
		{
			if (isInUse(sets[i]))
			{
				JOptionPane.showMessageDialog(this,
					ServerGuiConstants.MESSAGE_CANNOT_REMOVE_SERVING[ServerGuiConstants.LIST_TYPE_FILE_SETS],
					"Remove File Set", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		if (JOptionPane.showConfirmDialog(this, ServerGuiConstants.MESSAGE_VERIFY_REMOVE, "Remove File Set",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

		for (int i = 0; i < sets.length; i++)
		{
			// The row is looked up again for each set because each removeRow shifts the indices of
			// later rows.
			int row = getShownRow(sets[i]);
			if (row >= 0)
				fileSetModel.removeRow(row);
		}
		// Listeners are notified once, after all the removals.
		fileSetModel.fireTableDataChanged();
		saveSharedFileSets();
		updateStatusBar();
	}

	//
	// The editor hands over a new or changed set, its MD5s still to be made. An edited set
	// replaces the one it was made from.
	//
	void fileSetEdited(FileSetInfo original, FileSetInfo set)
	{
		// A new set (original null) or an original no longer in the model is appended rather than
		// replaced.
		int row = (original == null) ? -1 : getShownRow(original);
		if (row >= 0)
			fileSetModel.updateRow(row, set);
		else
			fileSetModel.add(set);
		saveSharedFileSets();
		// The set arrives pending, so the MD5 thread is woken to hash it.
		wakeMD5Thread();
		updateStatusBar();
	}

	//
	// The position of the set among the rows the model shows, or -1.
	//
	private int getShownRow(FileSetInfo set)
	{
		// Uses the same monitor as getAllFileSets, so a scan never overlaps a snapshot taken under
		// that lock.
		synchronized (fileSetModel)
		{
			for (int i = 0; i < fileSetModel.getRowCount(); i++)
				if (fileSetModel.getRow(i) == set)
					return i;
		}
		return -1;
	}

	//
	// Every stored set, whatever its network type or status.
	//
	FileSetInfo[] getAllFileSets()
	{
		synchronized (fileSetModel)
		{
			// The total count includes rows the model does not currently show; copying the
			// references gives callers a snapshot they can walk outside the lock.
			FileSetInfo[] sets = new FileSetInfo[fileSetModel.getTotalRowCount()];
			System.arraycopy(fileSetModel.getArray(), 0, sets, 0, sets.length);
			return sets;
		}
	}

	//
	// The sets whose MD5s are done, serving or not.
	//
	public FileSetInfo[] getSharedFileSets()
	{
		FileSetInfo[] all = getAllFileSets();
		Vector shared = new Vector();
		for (int i = 0; i < all.length; i++)
			if (isShared(all[i]))
				shared.add(all[i]);
		return (FileSetInfo[]) shared.toArray(new FileSetInfo[shared.size()]);
	}

	private static boolean isShared(FileSetInfo set)
	{
		String status = set.getStatus();
		// Only sets with an id and a not-serving or serving status count; sets waiting for or
		// generating MD5s do not.
		return set.fileId != null && (ServerGuiConstants.STATUS_NOT_SERVING.equals(status) || Common.isServing(status));
	}

	//
	// A REQ from ClientHandler carries the set's name where PcpNewServiceRequestHandler reads the
	// id, and the id as the requested path, so the id is looked for in both.
	//
	private FileSetInfo findSharedSet(String fileSetId, String path)
	{
		FileSetInfo[] shared = getSharedFileSets();
		for (int i = 0; i < shared.length; i++)
			if (shared[i].fileId.equals(fileSetId) || shared[i].fileId.equals(path))
				return shared[i];
		return null;
	}

	FileSetInfo findSetByName(String name)
	{
		FileSetInfo[] all = getAllFileSets();
		// The match ignores case and the first match wins.
		for (int i = 0; i < all.length; i++)
			if (all[i].fileSetName.equalsIgnoreCase(name))
				return all[i];
		return null;
	}

	//
	// One record per set: its encodeData line, the number of files, then path, name and MD5 of
	// each file.
	//
	public void saveSharedFileSets()
	{
		FileSetInfo[] sets = getAllFileSets();
		try
		{
			// The whole file is rewritten on each call, in UTF-8, in model order; an error is only
			// printed.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(SHARED_SETS_FILE), "UTF-8"));
			for (int i = 0; i < sets.length; i++)
			{
				out.println(sets[i].encodeData());
				// The count tells the loader how many path, name and MD5 line triples follow.
				out.println(sets[i].numFiles);
				for (int j = 0; j < sets[i].numFiles; j++)
				{
					out.println(sets[i].files[j].getFilePath());
					out.println(sets[i].files[j].getFileName());
					// A file not hashed yet has no MD5, which the loader sees as a value that is
					// not 32 characters.
					Common.writeNullableStringToFile(out, sets[i].files[j].getMd5());
				}
			}
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//
	// A set whose MD5s were not all made is pending again, and gets its id once they are.
	//
	private void loadSharedFileSets()
	{
		File file = new File(SHARED_SETS_FILE);
		if (!file.exists())
			return;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null)
			{
				// The record's first line is split back into its eleven fields by decodeFields.
				FileSetInfo set = new FileSetInfo(decodeFields(line));
				// A malformed count throws into the catch, which stops the load; sets added before
				// it stay in the model.
				set.numFiles = Integer.parseInt(in.readLine());
				boolean md5sDone = true;
				for (int j = 0; j < set.numFiles; j++)
				{
					String path = in.readLine();
					String name = in.readLine();
					String md5 = in.readLine();
					set.files[j] = new FileInfo(path, name, md5);
					// An MD5 is 32 hex digits, so any other length marks the set unfinished; e.g.
					// three files with one missing MD5 leave md5sDone false.
					md5sDone = md5sDone && md5.length() == 32;
				}
				if (!md5sDone)
				{
					// With the id cleared, generatePendingMD5s has no expected id to compare
					// against, and isShared excludes the set until hashing gives it a new one.
					set.fileId = null;
					set.changeStatus(ServerGuiConstants.STATUS_PENDING_MD5);
				}
				fileSetModel.add(set);
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//
	// encodeData ends each of its eleven fields with '|'. The attributes (field 6) may hold '|'
	// themselves, so the fields after them are counted from the end.
	//
	static String[] decodeFields(String line)
	{
		// The -1 limit keeps trailing empty strings: eleven fields each ending in '|' give twelve
		// parts, the last one empty.
		String[] parts = line.split("\\|", -1);
		String[] fields = new String[11];
		int last = parts.length - 1;
		System.arraycopy(parts, 0, fields, 0, 6);
		StringBuffer attributes = new StringBuffer(parts[6]);
		// With no '|' in the attributes, last is 11 and the loop does not run; with one, last is
		// 12 and parts[7] is joined back with '|'.
		for (int i = 7; i < last - 4; i++)
			attributes.append('|').append(parts[i]);
		fields[6] = attributes.toString();
		// The four fields after the attributes are always the four parts before the final empty
		// one, e.g. parts 7 to 10 when last is 11.
		System.arraycopy(parts, last - 4, fields, 7, 4);
		return fields;
	}

	static FileInfo newFileInfo(File file, String md5)
	{
		// getAbsoluteFile makes sure even a relative file has a parent folder to store as the
		// path.
		return new FileInfo(file.getAbsoluteFile().getParent(), file.getName(), md5);
	}

	//----------------------------------------------------------------- MD5s

	private void wakeMD5Thread()
	{
		MD5Thread md5Thread = ServiceManager.getMD5Thread();
		// With no MD5 thread, the set simply stays pending.
		if (md5Thread != null)
			md5Thread.processChanges();
	}

	//
	// Makes the MD5 of every file of each set waiting for them, then the set's id. A downloaded set
	// arrives with the id it was downloaded under, and must come out with the same one.
	//
	public void generatePendingMD5s(MD5Thread thread)
	{
		FileSetInfo set;
		// The sets are rescanned after each one, so sets added meanwhile are picked up; they are
		// handled one at a time, in model order.
		while ((set = nextPendingSet()) != null)
		{
			// While the status is generating, editFileSet offers the set only for viewing.
			set.changeStatus(ServerGuiConstants.STATUS_GENERATING_MD5);
			repaintList();
			// The id is captured before generateId overwrites fileId.
			String expectedId = set.fileId;
			String status = ServerGuiConstants.STATUS_NOT_SERVING;
			try
			{
				for (int i = 0; i < set.numFiles; i++)
					set.files[i] = set.files[i].setMd5(MD5_2.getMD5(set.files[i].getFile(), null));
				set.generateId();
				// Only a set that arrived with an id can mismatch; new sets and reloaded
				// unfinished ones have none.
				if (expectedId != null && !expectedId.equals(set.fileId))
					status = ServerGuiConstants.STATUS_MD5_MISMATCH;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure while reading a file leaves the set with the error status, so
				// isShared never counts it.
				status = ServerGuiConstants.STATUS_MD5_GENERATION_ERROR;
			}
			set.changeStatus(status);
			// Saved after each set, so hashes already made survive a restart.
			saveSharedFileSets();
			repaintList();
		}
	}

	private FileSetInfo nextPendingSet()
	{
		FileSetInfo[] all = getAllFileSets();
		for (int i = 0; i < all.length; i++)
			if (ServerGuiConstants.STATUS_PENDING_MD5.equals(all[i].getStatus()))
				return all[i];
		return null;
	}

	//----------------------------------------------------------------- serving

	//
	// The running server of the set, or a new one. Past the upload limit, or for a set not shared,
	// the handler is told why and null comes back.
	//
	public FurthurServerMonitor accessPcpServer(PcpNewServiceRequestHandler handler, String fileSetId, String path)
	{
		synchronized (serveLock)
		{
			FileSetInfo set = findSharedSet(fileSetId, path);
			if (set == null)
			{
				handler.serverUnsuccessful("The requested file set is not shared.");
				return null;
			}
			// A server still starting wakes only the handler that started it, so the others wait
			// here until it serves.
			for (int i = 0; i < 300 && set.pcpMonitor != null && ServerGuiConstants.STATUS_STARTING.equals(set.getStatus()); i++)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{}
			}
			// A running server is shared: every later request for the set gets the same monitor.
			if (set.pcpMonitor != null)
				return set.pcpMonitor;
			// Only sets in the model with a monitor are counted; supplemental copies live in a
			// separate vector and are not counted.
			if (countServingSets() >= getUploadLimit())
			{
				handler.serverUnsuccessful("The maximum number of uploads has been reached.");
				return null;
			}
			return startServer(handler, set);
		}
	}

	//
	// A separate one-client server for the set, on a copy so that the set's own status and monitor
	// stay as they are.
	//
	public FurthurServerMonitor startSupplementalUpload(PcpNewServiceRequestHandler handler, String fileSetId, String path, int speedIndex)
	{
		// Unlike accessPcpServer, this takes no serveLock and checks no upload limit.
		FileSetInfo set = findSharedSet(fileSetId, path);
		if (set == null)
		{
			handler.serverUnsuccessful("The requested file set is not shared.");
			return null;
		}
		FileSetInfo copy = set.generateCopy();
		// The copy starts with no downloads counted against it.
		copy.numCurrentDownloads = 0;
		// The copy is listed before it starts, and startServer gives it a monitor at once, so
		// getSupplementals keeps it while it starts.
		supplementals.add(copy);
		FurthurServerMonitor monitor = startServer(handler, copy);
		if (monitor == null)
			supplementals.remove(copy);
		return monitor;
	}

	private FurthurServerMonitor startServer(PcpNewServiceRequestHandler handler, FileSetInfo set)
	{
		FurthurServerMonitor monitor = new FurthurServerMonitor();
		// The monitor reports its start to the set's handler, and clears pcpMonitor when it stops.
		set.requestHandler = handler;
		set.pcpMonitor = monitor;
		set.changeStatus(ServerGuiConstants.STATUS_STARTING);
		repaintList();
		// A result of zero or less means the server did not start.
		if (monitor.startServer(this, set, ServiceManager.getListener().getListeningPort(),
				getSettings().startPortRange, getEffectiveIP(), false) <= 0)
		{
			// Clearing the monitor stops countServingSets from counting the set and lets the next
			// request start it afresh.
			set.pcpMonitor = null;
			return null;
		}
		return monitor;
	}

	private int countServingSets()
	{
		int count = 0;
		FileSetInfo[] all = getAllFileSets();
		for (int i = 0; i < all.length; i++)
			if (all[i].pcpMonitor != null)
				count++;
		return count;
	}

	private int getUploadLimit()
	{
		try
		{
			// The limit is stored as text; an unparsable value falls back to the default's value.
			return Integer.parseInt(getSettings().uploads);
		}
		catch (NumberFormatException e)
		{
			return Integer.parseInt(new PcpSettings().uploads);
		}
	}

	PcpSettings getSettings()
	{
		// Never returns null, so callers may read fields directly.
		return (pcpSettings == null) ? new PcpSettings() : pcpSettings;
	}

	//
	// Supplemental uploads of the set still serving; stopped ones are dropped on the way.
	//
	private Vector getSupplementals(String fileSetId)
	{
		Vector found = new Vector();
		synchronized (supplementals)
		{
			// Walking backwards lets removeElementAt drop an entry without skipping the one after
			// it.
			for (int i = supplementals.size() - 1; i >= 0; i--)
			{
				FileSetInfo copy = (FileSetInfo) supplementals.elementAt(i);
				if (copy.pcpMonitor == null)
					supplementals.removeElementAt(i);
				else if (Common.equalStrings(copy.fileId, fileSetId))
					found.add(copy);
			}
		}
		return found;
	}

	public double getSupplementalSpeeds(String fileSetId)
	{
		double speed = 0;
		Vector found = getSupplementals(fileSetId);
		for (int i = 0; i < found.size(); i++)
		{
			try
			{
				// A monitor cleared after getSupplementals checked it throws here; the catch skips
				// that upload so the rest are still summed.
				speed += ((FileSetInfo) found.elementAt(i)).pcpMonitor.getServingSpeed();
			}
			catch (Exception e) {}
		}
		return speed;
	}

	public int getSupplementalCount(String fileSetId)
	{
		// Also prunes stopped copies, through getSupplementals.
		return getSupplementals(fileSetId).size();
	}

	//----------------------------------------------------------------- downloads

	//
	// Lists a download the search window starts. Its ClientManager writes status and bytes into
	// the item; the row goes when the download stops.
	//
	public void addDownload(QueryResultItem item)
	{
		downloadModel.add(item);
		updateStatusBar();
	}

	private void viewSelectedDownload()
	{
		QueryResultItem item = downloadModel.getItem(downloadTable.getSelectedRow());
		if (item == null)
			return;
		String error = DownloadTracker.activateGui(item.id);
		if (error != null)
			JOptionPane.showMessageDialog(this, error, "View Download", JOptionPane.INFORMATION_MESSAGE);
	}

	public boolean reachedMaxDownloads()
	{
		// Compares the tracker's running count with the configured maximum.
		return DownloadTracker.numCurrentDownloads() >= ServiceManager.sCfg.mMaxDownload;
	}

	public void downloadStopped(final String id)
	{
		// The row removal and status update are posted to the Swing event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				downloadModel.remove(id);
				updateStatusBar();
			}
		});
	}

	//
	// The downloaded set is shared from the save folder; its MD5s are made again, and must give
	// the id it was downloaded under.
	//
	public void transmissionFullyDone(final FileSetInfo fileSetInfo, FileTransferInfo fti, String saveFolder, boolean md5sMatch)
	{
		// Nothing is shared unless the MD5s matched.
		if (!md5sMatch)
			return;
		fileSetInfo.numFiles = fti.numFiles;
		// Files are rebuilt from the save folder with no MD5, so they are hashed again; fileId
		// stays as downloaded and becomes the expected id.
		for (int i = 0; i < fti.numFiles; i++)
			fileSetInfo.files[i] = newFileInfo(new File(saveFolder, fti.fileName[i]), null);
		fileSetInfo.calculateTotalBytes();
		fileSetInfo.changeStatus(ServerGuiConstants.STATUS_PENDING_MD5);

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Runs on the event thread; if a set with this id is already listed, the download
				// is not added again.
				FileSetInfo[] all = getAllFileSets();
				for (int i = 0; i < all.length; i++)
					if (Common.equalStrings(all[i].fileId, fileSetInfo.fileId))
						return;
				// A null original makes fileSetEdited append, save and wake the MD5 thread.
				fileSetEdited(null, fileSetInfo);
			}
		});
	}

	//----------------------------------------------------------------- network

	private void connectToHost()
	{
		final String address = JOptionPane.showInputDialog(this, "Enter the host to connect to (address:port):",
			"Connect to Host", JOptionPane.QUESTION_MESSAGE);
		if (address == null)
			return;
		final String host;
		final int port;
		try
		{
			// The last colon splits host from port, e.g. "host:6346" gives "host" and 6346; with
			// no colon the index is -1, substring throws, and the error dialog is shown.
			int colon = address.trim().lastIndexOf(':');
			host = address.trim().substring(0, colon);
			port = Integer.parseInt(address.trim().substring(colon + 1));
			if (host.length() == 0 || port <= 0 || port > 65535)
				throw new NumberFormatException();
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, "Please enter the host as address:port.", "Connect to Host",
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Connecting runs off the event thread so the window stays responsive; the result comes
		// back through invokeLater.
		new Thread("Connect to " + address)
		{
			public void run()
			{
				final boolean connected = ServiceManager.getNetworkManager().connectToHost(host, port);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (!connected)
							JOptionPane.showMessageDialog(MainFrame.this, "Could not connect to " + address + ".",
								"Connect to Host", JOptionPane.ERROR_MESSAGE);
						updateStatusBar();
					}
				});
			}
		}.start();
	}

	public boolean isFirewall()
	{
		return ServiceManager.getNetworkManager().isFirewall();
	}

	public boolean isConnected()
	{
		return ServiceManager.getNetworkManager().isConnected();
	}

	public Vector updateFileSetHostList(QueryResultItem item, ClientManager cm)
	{
		return ServiceManager.getNetworkManager().updateFileSetHostList(item, cm);
	}

	public void routePushRequest(String serventId, int port)
	{
		ServiceManager.getNetworkManager().routePushRequest(serventId, port);
	}

	public String getEffectiveIP()
	{
		// A non-blank configured IP wins, then the local host address, then loopback.
		String ip = ServiceManager.sCfg.mMyIP;
		if (ip != null && ip.trim().length() > 0)
			return ip.trim();
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			return "127.0.0.1";
		}
	}

	//----------------------------------------------------------------- network specs

	public NetworkSpec getNetworkSpec(String type)
	{
		return (NetworkSpec) getNetworkSpecs().get(type);
	}

	public String[] getNetworkTypes()
	{
		// Called for its loading side effect, so networkTypes is non-null below.
		getNetworkSpecs();
		return (String[]) networkTypes.toArray(new String[networkTypes.size()]);
	}

	//
	// Read once from /network_specs.xml, which holds one furthur_network_spec element per type.
	//
	private Hashtable getNetworkSpecs()
	{
		synchronized (specLock)
		{
			if (networkSpecs == null)
			{
				networkSpecs = new Hashtable();
				networkTypes = new Vector();
				try
				{
					// A resource at the classpath root; if it is missing or unreadable, the caught
					// exception leaves both collections empty, and they are not reloaded since
					// they are no longer null.
					InputStream in = MainFrame.class.getResourceAsStream("/network_specs.xml");
					String text = new String(in.readAllBytes(), "UTF-8");
					in.close();
					Vector roots = XmlObject.parse(text);
					for (int i = 0; i < roots.size(); i++)
					{
						NetworkSpec spec = new NetworkSpec((XmlObject) roots.elementAt(i));
						networkSpecs.put(spec.getNetworkType(), spec);
						networkTypes.add(spec.getNetworkType());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return networkSpecs;
		}
	}

	//----------------------------------------------------------------- settings

	//
	// Every public field of the settings, under its own name; lastSelectedNetworkType through its
	// accessors. Null values are left out.
	//
	public void savePcpSettings()
	{
		if (pcpSettings == null)
			return;
		Properties props = new Properties();
		try
		{
			// Public fields, including inherited ones, are stored as their toString values.
			Field[] fields = PcpSettings.class.getFields();
			for (int i = 0; i < fields.length; i++)
			{
				Object value = fields[i].get(pcpSettings);
				if (value != null)
					props.setProperty(fields[i].getName(), value.toString());
			}
			props.setProperty("lastSelectedNetworkType", pcpSettings.getLastSelectedNetworkType());
			FileOutputStream out = new FileOutputStream(PCP_SETTINGS_FILE);
			props.store(out, "PCP Settings");
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//
	// Null when nothing was saved yet: the first run.
	//
	private static PcpSettings loadPcpSettings()
	{
		File file = new File(PCP_SETTINGS_FILE);
		if (!file.exists())
			return null;
		PcpSettings settings = new PcpSettings();
		try
		{
			Properties props = new Properties();
			FileInputStream in = new FileInputStream(file);
			props.load(in);
			in.close();
			Field[] fields = PcpSettings.class.getFields();
			for (int i = 0; i < fields.length; i++)
			{
				String value = props.getProperty(fields[i].getName());
				Class type = fields[i].getType();
				if (value == null)
					continue;
				// Only int, boolean, Double and String fields are restored; others keep their
				// defaults, and a bad number stops the loop but still returns the fields set so
				// far.
				if (type == int.class)
					fields[i].setInt(settings, Integer.parseInt(value));
				else if (type == boolean.class)
					fields[i].setBoolean(settings, Boolean.valueOf(value).booleanValue());
				else if (type == Double.class)
					fields[i].set(settings, Double.valueOf(value));
				else if (type == String.class)
					fields[i].set(settings, value);
			}
			// When the key is absent, the fresh object's own value is kept.
			settings.setLastSelectedNetworkType(props.getProperty("lastSelectedNetworkType", settings.getLastSelectedNetworkType()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return settings;
	}

	public String getNickname()
	{
		String nick = ServiceManager.sCfg.mIrcNickname;
		// A null nickname is returned as "".
		return (nick == null) ? "" : nick;
	}

	public void setNickname(String nick, String key)
	{
		ServiceManager.sCfg.mIrcNickname = nick;
		ServiceManager.sCfg.mIrcKey = key;
		// The config is saved at once, not only on exit.
		ServiceManager.sCfg.save();
	}

	public int getSpeedDisplayType()
	{
		return speedDisplayType;
	}

	//
	// The upstream of the speed class chosen in the settings, 0 when none is chosen yet.
	//
	public double getMaxUpstream()
	{
		// The index is checked against the speed-class name table, so an unset or out-of-range
		// saved index gives 0.
		if (pcpSettings == null || pcpSettings.userSelectedSpeedIndex < 0 ||
				pcpSettings.userSelectedSpeedIndex >= ClientGuiConstants.SPEED_CLASS_NAME.length)
			return 0;
		return SpeedManager.getClassUpstream(pcpSettings.userSelectedSpeedIndex);
	}

	public String getFrameType()
	{
		return "MainFrame";
	}

	public static String getPcpPassword()
	{
		return PCP_PASSWORD;
	}

	//----------------------------------------------------------------- display

	public void repaintList()
	{
		// The repaint is posted to the event thread; updateStatusBar posts its own change.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				fileSetTable.repaint();
			}
		});
		updateStatusBar();
	}

	public void updateStatusBar()
	{
		StringBuffer text = new StringBuffer();
		// The text is built on the calling thread from snapshots, and only setText is posted to
		// the event thread.
		text.append("Shared file sets: ").append(getSharedFileSets().length);
		text.append("     Uploads: ").append(countServingSets()).append(" of ").append(getUploadLimit());
		text.append("     Downloads: ").append(DownloadTracker.numCurrentDownloads()).append(" of ").append(ServiceManager.sCfg.mMaxDownload);
		// If the network manager or listener is not available, the connection and port parts are
		// left out.
		try
		{
			text.append(isConnected() ? "     Connected" : "     Not connected");
			text.append("     Port ").append(ServiceManager.getListener().getListeningPort());
		}
		catch (Exception e) {}
		final String status = text.toString();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				statusBar.setText(status);
			}
		});
	}

	//
	// Cancels the downloads (their temp files stay for a later resume), saves and ends the program.
	//
	public void exit()
	{
		// Downloads are cancelled first; then the sets, the PCP settings and the config are saved,
		// and only then does the program exit.
		DownloadTracker.cancelAllDownloads();
		saveSharedFileSets();
		savePcpSettings();
		ServiceManager.sCfg.save();
		System.exit(0);
	}
}
