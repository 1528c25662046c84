/*
 * The search window builds its query and web-site panels from the default network's spec and sends
 * the query panel's encoded values through the network manager. Results come back on connection
 * threads through resultReceived, which passes them to the Swing thread, where ResultTableModel
 * groups them by file set id. Download, from the button, a double-click or the popup, gives the
 * row's item a copy of that row's hosts and starts a ClientManager. queryId names the running
 * search, and a new search or closing the window stops it, so the network manager drops its later
 * results.
 */
package furi;

import Client.ClientManager;

import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;
import DataStructures.Supporting.DownloadTracker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import xmlparser.EncodingException;
import xmlparser.NetworkSpec;
import xmlparser.PopupProviderResult;
import xmlparser.QueryResultItem;

/**
 * The search window: the network's query panel and web sites, the results of the last search
 * (one row per file set, with one item per answering host) and Download.
 */
public class SearchFrame extends BaseFrame implements ActionListener, PopupProviderResult, NetworkManager.SearchListener
{
	private MainFrame			mainFrame		= null;
	private NetworkSpec			networkSpec		= null;
	/**
	 * Null when no search is running or when the last search found no connected peer; stopSearch
	 * only calls the network manager when it holds an id.
	 */
	private String				queryId			= null;

	private ResultTableModel	resultModel		= new ResultTableModel();
	private JTable				resultTable		= new JTable(resultModel);
	private JButton				searchButton	= new JButton("Search");
	private JButton				downloadButton	= new JButton("Download");
	private JLabel				statusLabel		= new JLabel(" ");

	public SearchFrame(MainFrame mf)
	{
		mainFrame = mf;
		networkSpec = mainFrame.getNetworkSpec(Constants.DEFAULT_NETWORK);

		setTitle("Search: " + networkSpec.getDisplayName());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		//
		// Query panel: Enter in any field searches
		//
		JPanel queryPanel = networkSpec.createQueryPanel();
		networkSpec.addQueryKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					search();
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		searchButton.addActionListener(this);
		buttonPanel.add(searchButton);

		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(queryPanel, BorderLayout.CENTER);
		northPanel.add(buttonPanel, BorderLayout.SOUTH);

		//
		// Results
		//
		resultTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		resultTable.getColumnModel().getColumn(0).setPreferredWidth(420);
		resultTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double-click that is not a popup trigger downloads the selected row, the same
				// path as the Download button.
				if (e.getClickCount() == 2 && !e.isPopupTrigger())
					doubleClick();
			}

			// Platforms raise the popup trigger on either press or release, so both handlers call
			// showPopup, which ignores events that are not the trigger.
			public void mousePressed(MouseEvent e)
			{
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				showPopup(e);
			}
		});
		JScrollPane resultPane = new JScrollPane(resultTable);
		resultPane.setBorder(BorderFactory.createTitledBorder("Results"));
		resultPane.setPreferredSize(new Dimension(700, 250));

		JPanel webSitePanel = networkSpec.createWebSitePanel();
		webSitePanel.setBorder(BorderFactory.createTitledBorder("Web Sites"));
		webSitePanel.setPreferredSize(new Dimension(700, 110));

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(resultPane, BorderLayout.CENTER);
		centerPanel.add(webSitePanel, BorderLayout.SOUTH);

		//
		// Download and status
		//
		JPanel southPanel = new JPanel(new BorderLayout());
		downloadButton.addActionListener(this);
		JPanel downloadPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		downloadPanel.add(downloadButton);
		statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
		southPanel.add(statusLabel, BorderLayout.CENTER);
		southPanel.add(downloadPanel, BorderLayout.EAST);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(northPanel, BorderLayout.NORTH);
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		getContentPane().add(southPanel, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				// With DISPOSE_ON_CLOSE this fires when the window is disposed; stopping the
				// search removes its id, so results that still arrive are not sent to this closed
				// frame.
				stopSearch();
			}
		});

		pack();
		BaseFrame.centerWindow(this, new Point(0, 0));
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == searchButton)
			search();
		else if (e.getSource() == downloadButton)
			doubleClick();
	}

	/**
	 * Sends the query panel's values to the peers; earlier results are cleared.
	 */
	public void search()
	{
		String query;
		try
		{
			query = networkSpec.encodeQueryValues(false);
		}
		catch (EncodingException e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "Invalid Search", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A null query means no field had a value, so nothing is sent and the previous results
		// stay in the table.
		if (query == null)
		{
			JOptionPane.showMessageDialog(this, "Please enter at least one value to search for.",
				"Invalid Search", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The old id is removed before the table is cleared, so RESULT lines for the previous
		// query are dropped rather than added to the new results.
		stopSearch();
		resultModel.clear();
		// Null comes back when no peer is connected; then no search is registered and queryId
		// stays null.
		queryId = ServiceManager.getNetworkManager().search(networkSpec.getNetworkType(), query, this);
		if (queryId == null)
			statusLabel.setText("Not connected. Use Connect to Host to join the network.");
		else
			statusLabel.setText("Searching...");
	}

	private void stopSearch()
	{
		if (queryId != null)
			ServiceManager.getNetworkManager().stopSearch(queryId);
		queryId = null;
	}

	/**
	 * Called on the connection's thread for each result of the current search.
	 */
	public void resultReceived(final QueryResultItem item)
	{
		// Table model changes must happen on the Swing event thread, while this method runs on the
		// PeerConnection thread that read the RESULT line.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				resultModel.addResult(item);
				// The count is of rows, that is file sets, not hosts: two hosts answering with the
				// same set id give one row and "1 file set(s) found."
				statusLabel.setText(resultModel.getRowCount() + " file set(s) found.");
			}
		});
	}

	//----------------------------------------------------------------- download

	public JPopupMenu getPopup(final QueryResultItem item)
	{
		JPopupMenu popup = new JPopupMenu();
		JMenuItem download = new JMenuItem("Download");
		download.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				download(item);
			}
		});
		popup.add(download);
		return popup;
	}

	public void doubleClick()
	{
		int row = resultTable.getSelectedRow();
		if (row < 0)
			return;
		// No selected row leaves getSelectedRow at -1, and nothing happens.
		download(resultModel.getItem(row));
	}

	private void showPopup(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		int row = resultTable.rowAtPoint(e.getPoint());
		if (row < 0)
			return;
		// The row under the pointer is selected first, so the popup and the highlighted row refer
		// to the same item.
		resultTable.setRowSelectionInterval(row, row);
		getPopup(resultModel.getItem(row)).show(resultTable, e.getX(), e.getY());
	}

	/**
	 * Starts the download into the default folders (or a folder the user picks when the settings
	 * say to prompt), unless the set is already downloading.
	 */
	private void download(QueryResultItem item)
	{
		// The check is by file set id, so the same set cannot be started twice from separate rows
		// or separate searches.
		if (DownloadTracker.isCurrentlyDownloading(item.id))
		{
			JOptionPane.showMessageDialog(this, "This file set is already being downloaded.",
				"Download", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		PcpSettings settings = mainFrame.getSettings();

		String saveFolder = settings.defaultSaveLocation;
		// When default saving is off, the user picks a folder starting from the default location;
		// cancelling the chooser starts no download.
		if (!settings.defaultSavingEnabled)
		{
			JFileChooser chooser = new JFileChooser(saveFolder);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle("Save " + item.getName() + " in");
			if (chooser.showDialog(this, "Save Here") != JFileChooser.APPROVE_OPTION)
				return;
			saveFolder = chooser.getSelectedFile().getAbsolutePath();
		}

		// The item is the row's first result, the same object stored in items, so getHosts finds
		// its row; the hosts include this item itself.
		item.hostList = resultModel.getHosts(item);
		mainFrame.addDownload(item);
		new ClientManager(mainFrame, item, settings.defaultTempLocation, saveFolder).start();
		statusLabel.setText("Download started: " + item.getName());
	}

	/**
	 * One row per file set id: the first result for a set is the row's item, and the row keeps one
	 * item per answering host. Each download gets its own copy of the hosts as its hostList, since
	 * ClientManager takes hosts out of the list it is given.
	 */
	static class ResultTableModel extends AbstractTableModel
	{
		private static final String[]	HEADERS		= {"Name", "Size", "Hosts"};

		/**
		 * items and hostLists are parallel: row n's item is items[n] and its hosts are
		 * hostLists[n]; clear and addResult change both together.
		 */
		private Vector					items		= new Vector();
		private Vector					hostLists	= new Vector();

		public String getColumnName(int column)
		{
			return HEADERS[column];
		}

		public int getColumnCount()
		{
			return HEADERS.length;
		}

		public int getRowCount()
		{
			return items.size();
		}

		public Object getValueAt(int row, int column)
		{
			QueryResultItem item = getItem(row);
			if (column == 0)
				return item.getName();
			else if (column == 1)
			{
				try
				{
					// A size that is not a number shows as its raw text rather than failing the
					// cell.
					return Common.generateFileSizeString(Long.parseLong(item.size));
				}
				catch (Exception e)
				{
					return item.size;
				}
			}
			else
				return Integer.toString(((Vector) hostLists.elementAt(row)).size());
		}

		QueryResultItem getItem(int row)
		{
			return (QueryResultItem) items.elementAt(row);
		}

		Vector getHosts(QueryResultItem item)
		{
			// indexOf compares with equals, so the item must be one of the row items; the copy
			// keeps the table's own list intact.
			return (Vector) ((Vector) hostLists.elementAt(items.indexOf(item))).clone();
		}

		void clear()
		{
			items.clear();
			hostLists.clear();
			fireTableDataChanged();
		}

		void addResult(QueryResultItem result)
		{
			for (int row = 0; row < items.size(); row++)
			{
				// Rows are matched by file set id with a linear scan. For results A from h1, A
				// from h2, then A from h1 again, there is one row with two hosts, because the
				// third has a remoteId already in the list.
				if (getItem(row).id.equals(result.id))
				{
					Vector hosts = (Vector) hostLists.elementAt(row);
					for (int i = 0; i < hosts.size(); i++)
					{
						if (((QueryResultItem) hosts.elementAt(i)).remoteId.equals(result.remoteId))
							return;
					}
					hosts.add(result);
					fireTableRowsUpdated(row, row);
					return;
				}
			}
			// A set id not yet seen becomes a new last row whose host list starts with this
			// result.
			Vector hosts = new Vector();
			hosts.add(result);
			items.add(result);
			hostLists.add(hosts);
			fireTableRowsInserted(items.size() - 1, items.size() - 1);
		}
	}
}
