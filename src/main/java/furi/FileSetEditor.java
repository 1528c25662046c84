/*
 * Shows a modal dialog that lets the user build or edit a file set, then hands the result to the
 * main window. The network type in typeBox picks a NetworkSpec from mainFrame, and that spec
 * supplies the attribute inputs, checks them and encodes them. The file rows live in fileModel and
 * change through addFiles and userRemoveFiles. OK runs saveFileSet, which checks the input and
 * builds a fresh FileSetInfo rather than changing the original. Cancel and the window's close box
 * both go through userCancel, which can offer to save before close disposes the dialog and any
 * image dialog still open.
 */
package furi;

import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;

import ServerGUI.FileInfo;
import ServerGUI.FileSetInfo;
import ServerGUI.PcpFileSetEditTableModel;
import ServerGUI.ServerGuiConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import xmlparser.ImageDialogDisplayer;
import xmlparser.NetworkSpec;

/**
 * Shares a new file set or edits a shared one: its files, network type, attributes and name. A
 * set that is serving or waiting for its MD5s is shown read-only.
 */
public class FileSetEditor extends JDialog implements ImageDialogDisplayer, ActionListener
{
	private MainFrame mainFrame = null;
	private FileSetInfo original = null;
	private boolean readOnly = false;
	/**
	 * Set only by adding or removing files; hasChanges relies on it because the file rows are
	 * never compared with the original's files.
	 */
	private boolean filesChanged = false;

	/**
	 * Replaced by createAttributePanel each time the network type changes, so the attribute values
	 * always belong to the current spec.
	 */
	private NetworkSpec spec = null;
	private PcpFileSetEditTableModel fileModel = new PcpFileSetEditTableModel();
	private JTable fileTable = new JTable(fileModel);
	private JComboBox typeBox = null;
	private JTextField nameField = new JTextField();
	private JPanel attributeHolder = new JPanel(new BorderLayout());
	private JButton addButton = new JButton("Add Files...");
	private JButton removeButton = new JButton("Remove Files");
	private JButton okButton = new JButton("OK");
	private JButton cancelButton = new JButton("Cancel");
	private JDialog imageDialog = null;

	//
	// set is null for a new file set.
	//
	public FileSetEditor(MainFrame mainFrame, FileSetInfo set, boolean readOnly)
	{
		super(mainFrame, (set == null) ? "Share File Set" : (readOnly ? "View File Set" : "Edit File Set"), true);
		this.mainFrame = mainFrame;
		this.original = set;
		this.readOnly = readOnly;

		typeBox = new JComboBox(mainFrame.getNetworkTypes());
		if (set != null)
			typeBox.setSelectedItem(set.networkType);
		else
			typeBox.setSelectedItem(Constants.DEFAULT_NETWORK);
		// The network type can be picked only for a new set; an edited set keeps its type, so
		// typeBox never fires for it.
		typeBox.setEnabled(set == null);
		typeBox.addActionListener(this);

		JPanel typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		typePanel.add(new JLabel("Network Type: "));
		typePanel.add(typeBox);
		JPanel namePanel = new JPanel(new BorderLayout());
		namePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 5));
		namePanel.add(new JLabel("File Set Name: "), BorderLayout.WEST);
		namePanel.add(nameField, BorderLayout.CENTER);
		JPanel top = new JPanel(new BorderLayout());
		top.add(typePanel, BorderLayout.WEST);
		top.add(namePanel, BorderLayout.CENTER);
		BaseFrame.setToolTipText(nameField, "Left empty, the name is made from the attributes.");

		JPanel filePanel = new JPanel(new BorderLayout());
		filePanel.setBorder(BorderFactory.createTitledBorder("Files"));
		filePanel.add(new JScrollPane(fileTable), BorderLayout.CENTER);
		JPanel fileButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fileButtons.add(addButton);
		fileButtons.add(removeButton);
		filePanel.add(fileButtons, BorderLayout.SOUTH);

		JPanel center = new JPanel(new BorderLayout());
		center.add(filePanel, BorderLayout.CENTER);
		center.add(attributeHolder, BorderLayout.SOUTH);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		// The close box does nothing by itself so that the window listener below can route it
		// through userCancel and its save prompt.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				userCancel();
			}
		});

		// Must run before the lines below that use spec to load attributes, make them read-only
		// and size the window.
		createAttributePanel();
		if (set != null)
		{
			nameField.setText(set.fileSetName);
			for (int i = 0; i < set.numFiles; i++)
				fileModel.add(set.files[i]);
			try
			{
				spec.setAttributeValues(set.furthurAttributes);
			}
			catch (Exception e)
			{
				// A failure here is only reported; the dialog still opens with whatever attribute
				// values the spec accepted.
				JOptionPane.showMessageDialog(mainFrame, ServerGuiConstants.MESSAGE_ATTRIBUTE_ERROR,
					"File Set Attributes", JOptionPane.ERROR_MESSAGE);
			}
		}
		if (readOnly)
		{
			spec.setReadOnly(true);
			nameField.setEditable(false);
			addButton.setEnabled(false);
			removeButton.setEnabled(false);
			okButton.setEnabled(false);
			cancelButton.setText("Close");
		}

		// Each attribute adds 30 pixels of height; for example, a spec with 4 parameters makes the
		// dialog 120 pixels taller than the base height.
		setSize(new Dimension(ServerGuiConstants.INITIAL_EDITOR_WIDTH, ServerGuiConstants.INITIAL_EDITOR_HEIGHT + spec.numParams() * 30));
		setLocationRelativeTo(mainFrame);
	}

	private void createAttributePanel()
	{
		spec = mainFrame.getNetworkSpec((String) typeBox.getSelectedItem());
		attributeHolder.removeAll();
		// Removing the old panel first means a type change drops any attribute values the user had
		// typed.
		attributeHolder.add(spec.createInputPanel(spec.numParams(), this), BorderLayout.CENTER);
		attributeHolder.revalidate();
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == typeBox)
			createAttributePanel();
		else if (source == addButton)
			userAddFiles();
		else if (source == removeButton)
			userRemoveFiles();
		else if (source == okButton)
		{
			if (saveFileSet())
				close();
		}
		else if (source == cancelButton)
			userCancel();
	}

	//
	// A folder adds the files directly in it.
	//
	private void userAddFiles()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		Vector chosen = new Vector();
		File[] selected = chooser.getSelectedFiles();
		for (int i = 0; i < selected.length; i++)
		{
			if (selected[i].isDirectory())
			{
				File[] inside = selected[i].listFiles();
				// listFiles returns null for a folder that cannot be listed; such a folder is
				// skipped.
				if (inside == null)
					continue;
				Arrays.sort(inside);
				// Only plain files directly inside are taken; sub-folders are not searched.
				for (int j = 0; j < inside.length; j++)
					if (inside[j].isFile())
						chosen.add(inside[j]);
			}
			else
				chosen.add(selected[i]);
		}
		addFiles((File[]) chosen.toArray(new File[chosen.size()]));
	}

	//
	// Adds the files the set can take, tells of those it cannot, and fills the attributes from the
	// file names where they are still empty.
	//
	void addFiles(File[] files)
	{
		boolean tooMany = false;
		boolean repeats = false;
		int added = 0;
		for (int i = 0; i < files.length; i++)
		{
			// Once the set is full, every later file is refused. For example, with two free places
			// and four new names, the first two are added and the last two only set tooMany.
			if (fileModel.getRowCount() >= ServerGuiConstants.MAX_FILES_IN_FILESET)
				tooMany = true;
			else if (fileModel.includesFile(files[i].getName()))
				repeats = true;
			else
			{
				// The MD5 is null here and is computed later.
				fileModel.add(MainFrame.newFileInfo(files[i], null));
				added++;
			}
		}
		if (tooMany)
			JOptionPane.showMessageDialog(this, ServerGuiConstants.MESSAGE_CANNOT_ADD_FILES_TO_SET, "Add Files", JOptionPane.WARNING_MESSAGE);
		if (repeats)
			JOptionPane.showMessageDialog(this, ServerGuiConstants.MESSAGE_NO_FILE_SET_REPEATS, "Add Files", JOptionPane.WARNING_MESSAGE);
		// When nothing was added, the rows are not re-sorted, filesChanged stays as it was and the
		// attributes are not filled in.
		if (added == 0)
			return;

		filesChanged = true;
		fileModel.sortArray();
		fileModel.fireTableDataChanged();

		// The name to read the attributes from is the first music file's, else the first file's.
		String firstName = ((FileInfo) fileModel.getRow(0)).getFileName();
		Vector extensions = new Vector();
		// The loop runs from the last row to the first, so the final music match is the lowest
		// row. With rows cover, track1 and track2, where both tracks have music extensions,
		// firstName ends as track1.
		for (int i = fileModel.getRowCount() - 1; i >= 0; i--)
		{
			String name = ((FileInfo) fileModel.getRow(i)).getFileName();
			String ext = Common.getExtension(name);
			if (!extensions.contains(ext))
				extensions.add(ext);
			for (int j = 0; j < Constants.MUSIC_FORMATS.length; j++)
				if (ext.equalsIgnoreCase(Constants.MUSIC_FORMATS[j]))
					firstName = name;
		}
		try
		{
			spec.tryAutoGenAttributes(firstName, (String[]) extensions.toArray(new String[extensions.size()]));
		}
		catch (Exception e)
		{
			// A failure to fill the attributes is only printed; the added files stay in the set.
			e.printStackTrace();
		}
	}

	private void userRemoveFiles()
	{
		int[] rows = fileTable.getSelectedRows();
		for (int i = rows.length - 1; i >= 0; i--)
			fileModel.removeRow(rows[i]);
		if (rows.length > 0)
			filesChanged = true;
		fileModel.fireTableDataChanged();
	}

	//
	// Checks the set and hands it to the main window with its MD5s pending. False, after telling
	// the user why, when the set cannot be kept.
	//
	boolean saveFileSet()
	{
		String error = null;
		String name = nameField.getText().trim();
		// The checks run in order, and the first error found is the one shown; the later checks
		// are skipped once error is set.
		if (fileModel.getRowCount() == 0)
			error = ServerGuiConstants.MESSAGE_NOT_ENOUGH_FILES_IN_SET;
		else
			error = spec.validateInputs();
		if (error == null && name.length() == 0)
		{
			try
			{
				name = spec.generateFileSetName();
			}
			catch (Exception e)
			{
				error = ServerGuiConstants.MESSAGE_MISSING_FILE_SET_NAME;
			}
		}
		// A '|' in the name is refused.
		if (error == null && name.indexOf('|') >= 0)
			error = ServerGuiConstants.MESSAGE_INVALID_FILE_SET_NAME;
		FileSetInfo sameName = (error == null) ? mainFrame.findSetByName(name) : null;
		// Finding this same name is allowed when it belongs to the set being edited, so renaming a
		// set to its own name passes.
		if (sameName != null && sameName != original)
			error = ServerGuiConstants.MESSAGE_DUPLICATE_FILE_SET_NAME;
		// The limit on the number of sets applies only to a new set, not to an edit.
		if (error == null && original == null && mainFrame.getAllFileSets().length >= ServerGuiConstants.TABLE_MAX_NUM_ROWS)
			error = ServerGuiConstants.MESSAGE_TOO_MANY_FILE_SETS;

		// A fresh object is built even when editing, so original stays as it was and the main
		// window receives both the old and the new set.
		FileSetInfo set = new FileSetInfo();
		if (error == null)
		{
			try
			{
				set.furthurAttributes = spec.encodeInputValues();
			}
			catch (Exception e)
			{
				error = e.getMessage();
			}
		}
		if (error != null)
		{
			JOptionPane.showMessageDialog(this, error, getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		set.fileSetName = name;
		set.networkType = spec.getNetworkType();
		set.numFiles = fileModel.getRowCount();
		for (int i = 0; i < set.numFiles; i++)
			set.files[i] = (FileInfo) fileModel.getRow(i);
		set.calculateTotalBytes();
		if (original != null)
		{
			// The download counts, owner id, signature and active flag carry over from the
			// original; a new set keeps the defaults of FileSetInfo.
			set.numTotalDownloads = original.numTotalDownloads;
			set.numPeakDownloads = original.numPeakDownloads;
			set.numTimeFrames = original.numTimeFrames;
			set.userID = original.userID;
			set.signature = original.signature;
			set.active = original.active;
		}
		// Every saved set, whether new or edited, waits for its MD5s, which puts it in the
		// read-only state this editor shows.
		set.changeStatus(ServerGuiConstants.STATUS_PENDING_MD5);
		mainFrame.fileSetEdited(original, set);
		return true;
	}

	//
	// Changes to a shared set are offered for saving before the editor closes.
	//
	private void userCancel()
	{
		if (original != null && !readOnly && hasChanges())
		{
			int answer = JOptionPane.showConfirmDialog(this, ServerGuiConstants.MESSAGE_VERIFY_CANCEL, getTitle(),
				JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancel or closing the question keeps the editor open. No closes it without saving.
			// Yes closes it only when the save succeeds.
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
				return;
			if (answer == JOptionPane.YES_OPTION && !saveFileSet())
				return;
		}
		close();
	}

	private boolean hasChanges()
	{
		try
		{
			return filesChanged || !nameField.getText().trim().equals(original.fileSetName) ||
				!spec.encodeInputValues().equals(original.furthurAttributes);
		}
		catch (Exception e)
		{
			// When the attributes cannot be encoded, the set counts as changed, so the user is
			// asked before closing.
			return true;
		}
	}

	private void close()
	{
		// The image dialog is closed along with the editor so that it does not outlive it.
		if (imageDialog != null)
			imageDialog.dispose();
		dispose();
	}

	public void setImageDisplayDialog(JDialog imageDisplayDialog)
	{
		imageDialog = imageDisplayDialog;
	}

	public void imageDisplayDialogClosed()
	{
		// Cleared so that close does not dispose a dialog that has already closed itself.
		imageDialog = null;
	}
}
