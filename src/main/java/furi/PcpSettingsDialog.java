/*
 * Builds and runs a modal settings dialog for the port range, connection speed, save and temp
 * folders, chat nickname and chat auto-connect. It loads values from the parent frame's
 * PcpSettings and writes them back on Done. The constructor builds the UI through jbInit, which
 * fills the controls through setValues. A Swing timer refreshes the operating-mode text every
 * three seconds until Done or Cancel. On Done, saveSettings validates the fields, copies them into
 * the settings object, pushes connection limits into ServiceManager.sCfg and persists both. A
 * nickname change runs on a RegistrationThread that polls a RegistrationManager while a modal
 * ProgressDialog blocks, and it posts each outcome back to the event thread.
 */
package furi;

import ClientGUI.ClientGuiConstants;
import ClientGUI.ClientHelp;

import DataStructures.Supporting.Common;
import DataStructures.Supporting.SpeedManager;

import ServerGUI.Help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import xmlparser.RegistrationManager;

/**
 * Receives timer ticks, button clicks and Enter in the port fields through actionPerformed, and
 * speed-combo and prompt-checkbox changes through itemStateChanged.
 */
public class PcpSettingsDialog extends JDialog implements ActionListener, ItemListener {

    /**
     * Supplies the current PcpSettings, nickname, connection state and firewall state, and
     * receives the saved settings.
     */
    private MainFrame parent = null;

    private JTextField startPort = new JTextField();
    private JTextField endPort = new JTextField();
    /**
     * Its selected index drives uploads, minConn and maxConn in itemStateChanged and is stored as
     * userSelectedSpeedIndex.
     */
    private JComboBox speedClass = null;
    /**
     * Checked means the user is prompted for a location each time, so it holds the inverse of
     * defaultSavingEnabled and disables saveLoc while checked.
     */
    private JCheckBox defaultSaveBox = null;
    private JTextField saveLoc = new JTextField();
    private JTextField tempLoc = new JTextField();
    /**
     * Not placed in any panel; it carries pcps.partials from setValues to saveSettings, which
     * requires it to hold only digits.
     */
    private JTextField partials = new JTextField();

    private JLabel nicknameLabel = new JLabel();
    /**
     * Text from the last nickname prompt; it is null when the prompt was cancelled, and
     * registerNick validates it.
     */
    private String nick = new String();
    private JCheckBox autoConnectIrc = null;
    /**
     * Loaded from the stored pcps.uploads, then overwritten by itemStateChanged from the speed
     * choice; it is written back only for a first-time user.
     */
    private int uploads = 0;
    private JTextField firewallText = new JTextField();
    private JTextArea textArea = new JTextArea();

    private JButton changeNickButton = new JButton("Change Nickname");
    private JButton helpButton = new JButton("Help");
    private JButton cancelButton = new JButton("Cancel");
    private JButton doneButton = new JButton("Done");
    /**
     * Connection limits derived from the speed index in itemStateChanged and copied into sCfg on
     * save.
     */
    private int minConn;
    private int maxConn;
    /**
     * Same object as parent.pcpSettings when one exists, so saving edits it in place; it stays
     * null for a new user until saveSettings creates one.
     */
    private PcpSettings settingsObj = null;
    /**
     * Set only by userCancel, so a caller can inspect it after the modal dialog returns.
     */
    public boolean wasCancelled = false;

    private Timer timer = null;

    /**
     * Assigned on each RegistrationThread run and read by that thread's event-thread callbacks; a
     * later thread replaces it.
     */
    private RegistrationManager registrationMgr;

    public PcpSettingsDialog(MainFrame parent) {
        // Modal, so a caller's setVisible(true) blocks until dispose.
        super(parent, "Download Setup", true);
        this.parent = parent;
        settingsObj = this.parent.pcpSettings;

        if (settingsObj == null) // New user - show legal terms, allow no way out
        {
            if (JOptionPane.showConfirmDialog(this.parent, this.parent.terms,
                    "Do you agree to the following?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                // Any answer but Yes, including closing the prompt, ends the process before any UI
                // is built.
                System.exit(0);
            }
        }

        // Timer events arrive in actionPerformed and only refresh the firewall text. Done and
        // Cancel stop the timer before dispose, and the close button cancels, so it does not keep
        // firing after the dialog is gone.
        timer = new Timer(3000, this);
        timer.start();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                userCancel();
            }
        });

        try {
            // A layout failure is only printed, and the dialog is still returned, possibly partly
            // built.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an eight-row grid of groups, loads the values, then adds the Done, Help and Cancel
     * buttons. setValues must run after every control it touches has been created.
     */
    public void jbInit() throws Exception {

        getContentPane().setLayout(new BorderLayout());

        Container pnl, pnl1, pnl2, pnl3, pnl4, pnl5, pnl6;
        JPanel topPnl;
        topPnl = new JPanel();
        topPnl.setLayout(new BorderLayout());

        pnl = new JPanel();
        // Eight rows, one for each pnl.add below: mode label, explanation, speed, nickname label,
        // nickname buttons, prompt checkbox, save folder and temp folder.
        pnl.setLayout(new GridLayout(8, 1, 0, 0));

        //one-time adjustments for firewall text control (not the same annoying gui look of a text field)
        firewallText = new JTextField();
        textArea = new JTextArea();
        firewallText.setEditable(false);
        firewallText.setBackground(Color.lightGray);
        textArea.setBackground(Color.lightGray);
        textArea.setBorder(BorderFactory.createLineBorder(Color.gray));
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        // Fills both controls once now; the timer repeats this every three seconds.
        setFirewallInfo();
        JScrollPane p = new JScrollPane(textArea);

        pnl2 = new JPanel();
        pnl2.setLayout(new BorderLayout());
        pnl2.add(new JLabel("Operating Mode"), BorderLayout.NORTH);
        pnl2.add(firewallText, BorderLayout.CENTER);

        pnl.add(pnl2);
        pnl.add(p);

        // The order of items in SPEED_CLASS_NAME must match the index cases in itemStateChanged.
        speedClass = new JComboBox(ClientGuiConstants.SPEED_CLASS_NAME);

        pnl3 = new JPanel();
        pnl3.setLayout(new BorderLayout());
        pnl3.add(new JLabel("Select Your Network Connection Speed"), BorderLayout.NORTH);
        pnl3.add(speedClass);
        // setValues also calls this handler directly, so the limits are set even when selecting
        // the stored index fires no change event.
        speedClass.addItemListener(this);

        pnl.add(pnl3);

        pnl5 = new JPanel();
        pnl5.setLayout(new BorderLayout());

        if (parent.getNickname().equals("")) {
            nicknameLabel.setText("You have not yet set your chat nickname.");
        } else {
            nicknameLabel.setText("Current Nickname: " + parent.getNickname());
        }

        pnl5.add(nicknameLabel);

        pnl.add(pnl5);
        changeNickButton.addActionListener(this);
        pnl6 = new JPanel();
        // A 2x2 grid holding the button, an empty filler, the checkbox, and a fourth cell left
        // empty.
        pnl6.setLayout(new GridLayout(2, 2));

        changeNickButton.setPreferredSize(new Dimension(190, 27));

        pnl6.add(changeNickButton);
        pnl6.add(new JPanel());
        autoConnectIrc = new JCheckBox("Connect to Chat on startup");
        pnl6.add(autoConnectIrc);

        pnl.add(pnl6);

        pnl1 = new JPanel();
        pnl1.setLayout(new BorderLayout());
        pnl1.add(new JLabel("Start Port"), BorderLayout.NORTH);
        startPort.setEditable(true);
        // Enter in a port field reaches actionPerformed, which matches none of its sources, so it
        // has no effect.
        startPort.addActionListener(this);
        pnl1.add(startPort, BorderLayout.CENTER);

        pnl4 = new JPanel();
        pnl4.setLayout(new BorderLayout());
        pnl4.add(new JLabel("End Port"), BorderLayout.NORTH);
        endPort.setEditable(true);
        endPort.addActionListener(this);
        pnl4.add(endPort, BorderLayout.CENTER);

        JPanel pnl9 = new JPanel();
        pnl9.setLayout(new GridLayout(2, 1));
        defaultSaveBox = new JCheckBox("Always prompt for save location");
        // Toggling runs itemStateChanged, which re-enables or disables saveLoc and also recomputes
        // the speed limits.
        defaultSaveBox.addItemListener(this);
        defaultSaveBox.setEnabled(true);
        // The empty panel fills the top grid cell as spacing.
        pnl9.add(new JPanel());
        pnl9.add(defaultSaveBox);
        pnl.add(pnl9);

        JPanel pnl7 = new JPanel();
        pnl7.setLayout(new BorderLayout());
        pnl7.add(new JLabel("Default save folder"), BorderLayout.NORTH);
        saveLoc.setEditable(true);
        pnl7.add(saveLoc, BorderLayout.CENTER);
        JButton browseButton = new JButton("Browse...");
        browseButton.addActionListener(new ActionListener() {

            // Only a directory can be chosen, and cancelling the chooser leaves the text
            // unchanged.
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int result = fc.showOpenDialog(parent);
                if (result == JFileChooser.APPROVE_OPTION) {
                    saveLoc.setText(fc.getSelectedFile().getAbsolutePath());
                }
            }
        });
        pnl7.add(browseButton, BorderLayout.EAST);

        pnl.add(pnl7);

        JPanel pnl8 = new JPanel();
        pnl8.setLayout(new BorderLayout());
        pnl8.add(new JLabel("Temporary folder"), BorderLayout.NORTH);
        tempLoc.setEditable(true);
        pnl8.add(tempLoc, BorderLayout.CENTER);
        JButton tempbrowseButton = new JButton("Browse...");
        tempbrowseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int result = fc.showOpenDialog(parent);
                if (result == JFileChooser.APPROVE_OPTION) {
                    tempLoc.setText(fc.getSelectedFile().getAbsolutePath());
                }
            }
        });
        pnl8.add(tempbrowseButton, BorderLayout.EAST);

        pnl.add(pnl8);

        topPnl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        topPnl.add(pnl, BorderLayout.CENTER);
        this.getContentPane().add(topPnl, BorderLayout.CENTER);

        // Runs after all the controls it writes exist and before the dialog is shown.
        setValues();

        Container pnl10 = new JPanel();
        pnl10.setLayout(new BorderLayout());
        doneButton.addActionListener(this);
        Container doneP = new JPanel();
        doneP.setLayout(new FlowLayout());
        doneP.add(doneButton);
        {
            doneButton.setPreferredSize(new Dimension(130, 27));
        }
        pnl10.add(doneP, BorderLayout.CENTER);

        Container bottomPnl = new JPanel();
        // Two rows: Done on top, with Help and Cancel side by side below.
        bottomPnl.setLayout(new GridLayout(2, 1, 0, 2));
        bottomPnl.add(pnl10);

        Container pnl11 = new JPanel();
        pnl11.setLayout(new GridLayout(1, 2, 8, 0));

        helpButton.addActionListener(this);
        helpButton.setPreferredSize(new Dimension(130, 27));
        Container helpB = new JPanel();
        helpB.setLayout(new FlowLayout());
        helpB.add(helpButton);
        pnl11.add(helpB);

        cancelButton.addActionListener(this);
        cancelButton.setPreferredSize(new Dimension(130, 27));
        Container cancelB = new JPanel();
        cancelB.setLayout(new FlowLayout());
        cancelB.add(cancelButton);
        pnl11.add(cancelB);

        bottomPnl.add(pnl11);
        this.getContentPane().add(bottomPnl, BorderLayout.SOUTH);

        // The size is set before centering because the position calculation reads getSize.
        this.setSize(new Dimension(450, 450));

        //put center of this dlg at center of parent window
        try {
            // For example, a parent at (100,100) sized 800x600 gives (100+400-225, 100+300-225) =
            // (275,175). Any failure leaves the default location.
            this.setLocation(parent.getLocation().x + parent.getSize().width / 2 - this.getSize().width / 2,
                    parent.getLocation().y + parent.getSize().height / 2 - this.getSize().height / 2);
        } catch (Exception e) {
        }
    }

    /**
     * Copies the stored settings, or a fresh PcpSettings for a new user, into the controls without
     * touching parent.pcpSettings.
     */
    private void setValues() {
        PcpSettings pcps = parent.pcpSettings;
        if (pcps == null) {
            pcps = new PcpSettings();
        }
        startPort.setText(Integer.toString(pcps.startPortRange));
        endPort.setText(Integer.toString(pcps.endPortRange));
        autoConnectIrc.setSelected(pcps.autoConnectIrc);

        defaultSaveBox.setSelected(!pcps.defaultSavingEnabled);

        saveLoc.setEnabled(!defaultSaveBox.isSelected());
        String location = pcps.defaultSaveLocation;
        // A null location shows as empty text.
        if (location == null) {
            location = new String("");
        }
        saveLoc.setText(location);


        location = pcps.defaultTempLocation;
        if (location == null) {
            location = new String("");
        }
        this.tempLoc.setText(location);

        try {
            // A non-numeric stored value leaves uploads unchanged; itemStateChanged below replaces
            // it anyway when the index is 0 to 5.
            uploads = Integer.parseInt(pcps.uploads);
        } catch (Exception e) {
        }

        partials.setText(pcps.partials);

        try {
            // the user-selected speed index is not a value like 256,
            // it is an index into the speedClass combobox choices
            speedClass.setSelectedIndex(pcps.userSelectedSpeedIndex);
            // Called with null because the handler ignores its event. An out-of-range stored index
            // makes setSelectedIndex throw, so this call is skipped.
            this.itemStateChanged(null);
        } catch (Exception e) {
        }
    }

    /**
     * A timer tick returns early, and a button runs its action; other sources, such as the port
     * fields, fall through with no effect.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == timer) {
            setFirewallInfo();
            return;
        }

        if (source == changeNickButton) {
            userRegisterNick();
        }
        if (source == cancelButton) {
            userCancel();
        }
        if (source == doneButton) {
            userDone();
        }
        if (source == helpButton) {
            userHelp();
        }
    }

    /**
     * Chooses a prompt for one of three states: no nickname, a nickname without a stored IRC key,
     * or a keyed nickname. retryNick also re-enters here after a failed registration.
     */
    public void userRegisterNick() {
        String currentNick = parent.getNickname();
        String msg = new String();


        if (currentNick.equals("")) {
            msg = "Enter your nickname.";
        } else if (ServiceManager.sCfg.mIrcKey == null || ServiceManager.sCfg.mIrcKey.length() == 0) {
            msg = "Your current nickname is " + parent.getNickname() + ", but it is not registered with the server.  You may enter in this nickname to register it, or choose a new one.";
        } else {
            msg = "Your current nickname is " + parent.getNickname() + ".  Enter in a new nickname:";
        }

        nick = JOptionPane.showInputDialog(this, msg, "Registration",
                JOptionPane.QUESTION_MESSAGE);
        // Cancel returns null and stops here; an empty OK yields "" and is rejected in
        // registerNick.
        if (nick == null) {
            return;
        }

        this.registerNick();

    }

    /**
     * Runs on the event thread through invokeLater from RegistrationThread.
     */
    private void successNick(String pNick) {
        nicknameLabel.setText("Current Nickname: " + pNick);
        nicknameLabel.validate();
    }

    /**
     * Reopens the prompt after the user picks Retry in the registration error dialog.
     */
    private void retryNick() {
        userRegisterNick();
    }

    public void userHelp() {
        Help.showHelp(parent, ClientHelp.HELP_SETTINGS);
    }

    /**
     * When validation fails, the dialog stays open and the timer keeps running.
     */
    public void userDone() {
        if (this.saveSettings()) {
            timer.stop();
            dispose();
        }
    }

    /**
     * Discards the edits; no settings are written.
     */
    public void userCancel() {
        wasCancelled = true;
        timer.stop();
        dispose();
    }

    /**
     * Checks run in order, and the first failure shows its message and stops. For example, "Bob
     * Smith" fails on the space, "9Lives" fails on the first character, and "Zed" passes.
     */
    private void registerNick() {
        boolean isNickValid = true;
        isNickValid = nick != null && nick.trim().length() > 0;

        if (!isNickValid) {
            JOptionPane.showMessageDialog(this, "You need to enter a nickname.",
                    "Invalid Nickname", JOptionPane.ERROR_MESSAGE);
        } else if (nick.length() > 9) {
            JOptionPane.showMessageDialog(this, "Your nickname can not be longer than 9 characters.",
                    "Invalid Nickname", JOptionPane.ERROR_MESSAGE);
        } else if (nick.indexOf(" ") > 0) {
            JOptionPane.showMessageDialog(this, "Your nickname may not contain any spaces.",
                    "Invalid Nickname", JOptionPane.ERROR_MESSAGE);
        } else if ((nick.toUpperCase().charAt(0) >= 'A' && nick.toUpperCase().charAt(0) <= 'Z') == false) {
            JOptionPane.showMessageDialog(this, "The first character of your nickname must be a letter.",
                    "Invalid Nickname", JOptionPane.ERROR_MESSAGE);
        } else if ((nick.equals(ServiceManager.sCfg.mIrcNickname)) && (ServiceManager.sCfg.mIrcKey != null && ServiceManager.sCfg.mIrcKey.length() != 0)) {
            JOptionPane.showMessageDialog(parent, "That is your current nickname", "Registration", JOptionPane.ERROR_MESSAGE);
        } else {
            // Do registration process
            ProgressDialog popup = new ProgressDialog(this, this);
            RegistrationThread rt = new RegistrationThread(this, nick, popup, this);
            rt.start();
            popup.show();
        }

    }

    /**
     * Modal progress popup that the user cannot close; the thread advances it once a second and
     * disposes it on a final outcome.
     */
    private static class ProgressDialog extends JDialog {

        private JProgressBar progressBar;
        private final PcpSettingsDialog settingsDialog;

        public ProgressDialog(PcpSettingsDialog pcpSettingsDialog, JDialog parent) {

            super(parent);
            this.settingsDialog = pcpSettingsDialog;

            progressBar = null;

            this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            this.setSize(300, 85);
            this.setModal(true);
            this.setResizable(false);

            this.setLocationRelativeTo(parent);

            getContentPane().setLayout(new BorderLayout());

            JPanel popupPanel = new JPanel(new BorderLayout());
            popupPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
            popupPanel.add(new JLabel("Checking database, please wait...", SwingConstants.CENTER), BorderLayout.NORTH);

            // The range runs up to the timeout in seconds plus 5 and starts at 5, matching the
            // thread's counter. A 30000 ms timeout gives 0 to 35, so the bar nears full at the
            // timeout.
            progressBar = new JProgressBar(0, (int) (ServiceManager.sCfg.mRegistrationTimeout / 1000) + 5);
            progressBar.setValue(5);
            popupPanel.add(progressBar, BorderLayout.CENTER);

            getContentPane().add(popupPanel, BorderLayout.CENTER);
        }

        /**
         * Called through invokeLater, so the bar changes only on the event thread.
         */
        public void updateProgress(int p) {
            progressBar.setValue(p);
        }
    }

    /**
     * Maps the speed index to uploads and connection limits; for example, index 1 gives 10 uploads
     * and 8 to 12 connections. Indices outside 0 to 5, including -1 for no selection, keep the
     * previous values. It also runs for the prompt checkbox, so it resyncs saveLoc's enabled
     * state.
     */
    public void itemStateChanged(ItemEvent e) {
        int i = speedClass.getSelectedIndex();
        if (i == 0) {
            uploads = 20;
            minConn = 10;
            maxConn = 15;
        }
        if (i == 1) {
            uploads = 10;
            minConn = 8;
            maxConn = 12;
        }
        if (i == 2) {
            uploads = 2;
            minConn = 4;
            maxConn = 6;
        }
        if (i == 3) {
            uploads = 2;
            minConn = 4;
            maxConn = 6;
        }
        if (i == 4) {
            uploads = 1;
            minConn = 2;
            maxConn = 3;
        }
        if (i == 5) {
            uploads = 1;
            minConn = 2;
            maxConn = 3;
        }

        saveLoc.setEnabled(!defaultSaveBox.isSelected());
    }

    /**
     * Validates in this order: save folder, temp folder, start-port and partials digits, port
     * order, port range. The first failure shows a message and returns false, keeping the dialog
     * open. On success it updates the settings object, the speed limits in sCfg and the status
     * bar, then persists.
     */
    private boolean saveSettings() {
        try {
            // Stored as firewallChoice below; nothing in this method changes it from 0.
            int firewallChoice = 0;
            if (this.isValidSaveLocation() == false) {
                JOptionPane.showMessageDialog(parent,
                        "Unable to write to the specified save folder.  Please specify a valid folder in which to save downloaded files.",
                        "Invalid Save Folder", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (this.isValidTempLocation() == false) {
                JOptionPane.showMessageDialog(parent,
                        "Unable to write to the specified temporary folder location.  Please specify a valid folder in which to save temporary files.",
                        "Invalid Temporary Folder", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // A non-digit start port goes to the generic error through the catch below; the end
            // port is checked only by parseInt, whose failure also lands there.
            if (insureValidNumeric(startPort) == false) {
                throw new Exception();
            }
            if (insureValidNumeric(partials) == false) {
                JOptionPane.showMessageDialog(parent,
                        "Invalid entry for time to keep partial downloads.  Please specify a number of days.",
                        "Invalid Number of Days", JOptionPane.ERROR_MESSAGE);
                return false;
            }


            // For example, 6346 and 6350 pass, and equal ports also pass; 7000 and 6000 stop with
            // the port-order message; 0 or 70000 go to the generic error.
            int a = Integer.parseInt(startPort.getText());
            int b = Integer.parseInt(endPort.getText());
            if (a > b) {
                JOptionPane.showMessageDialog(parent, "The Start Port must be smaller than the End Port.",
                        "Invalid Port Range", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (a <= 0 || b <= 0 || a > 65000 || b > 65000) {
                throw new Exception();
            }
            // For a first-time user, a fresh object is filled and then becomes parent.pcpSettings.
            if (settingsObj == null) {
                settingsObj = new PcpSettings();
            }
            settingsObj.startPortRange = a;
            settingsObj.endPortRange = b;
            settingsObj.userSelectedSpeedIndex = speedClass.getSelectedIndex();
            settingsObj.defaultSaveLocation = saveLoc.getText();
            settingsObj.defaultSavingEnabled = !defaultSaveBox.isSelected();
            settingsObj.defaultTempLocation = tempLoc.getText();
            // Uploads from the speed choice are written only for a first-time user; existing
            // settings keep their stored uploads.
            if (parent.pcpSettings == null) {
                settingsObj.uploads = Integer.toString(uploads);
            }
            settingsObj.partials = partials.getText();

            settingsObj.firewallChoice = firewallChoice;

            settingsObj.autoConnectIrc = autoConnectIrc.isSelected();

            // speedIndex is set only once, as the negative of index+1. For example, index 2 gives
            // -3.0, which initialises SpeedManager and sets mNetMySpeed to 3. Later speed changes
            // alter only userSelectedSpeedIndex.
            if (settingsObj.speedIndex == null) {
                settingsObj.speedIndex = new Double(-1.0 * (1 + speedClass.getSelectedIndex()));
                SpeedManager.init(settingsObj.speedIndex);
                ServiceManager.sCfg.mNetMySpeed = (int)Math.abs(settingsObj.speedIndex.doubleValue());
            }

            // Assigned before persisting, so updateStatusBar and savePcpSettings see the new
            // values.
            parent.pcpSettings = settingsObj;

            parent.updateStatusBar();

            // Limits from itemStateChanged, for example 4 and 6 for index 2 or 3.
            ServiceManager.sCfg.mNetMinConn = minConn;
            ServiceManager.sCfg.mNetMaxConnection = maxConn;


            // Persistence errors are ignored, and the save still counts as successful.
            try {
                parent.savePcpSettings();

                ServiceManager.getManager();
                ServiceManager.sCfg.save();
            } catch (Exception e) {
            }

        } catch (Exception e4) {
            // Any exception during validation or parsing lands here, including the two explicit
            // throws.
            JOptionPane.showMessageDialog(parent, "An unknown error occurred validating the settings, please retry.",
                    "Invalid Settings", JOptionPane.ERROR_MESSAGE);

            return false;
        }
        return true;
    }

    /**
     * True only for a non-empty string of ASCII digits, with no sign or spaces. For example,
     * "6346" is true while "-1" and "" are false. There is no length limit, so a very long value
     * passes here and fails later in parseInt.
     */
    private boolean insureValidNumeric(JTextField input) {
        String portStr = input.getText();
        boolean isNaN = false;

        if (portStr.length() == 0) {
            return false;
        }

        for (int i = 0; i < portStr.length(); i++) {
            if (portStr.charAt(i) < '0' || portStr.charAt(i) > '9') {
                isNaN = true;
            }
        }

        return isNaN == false;
    }

    /**
     * Tests writability by creating TEST.txt in the folder and deleting it, and returns true
     * without testing when the user is prompted each time. If the stream cannot be opened, pw
     * stays null, so close throws; that is caught and also yields false.
     */
    private boolean isValidSaveLocation() {
        boolean isOK = true;
        if (defaultSaveBox.isSelected() == false) {
            String path = Common.appendDel(saveLoc.getText()) + "TEST.txt";
            File file = new File(path);

            FileOutputStream fos = null;
            PrintWriter pw = null;

            try {
                fos = new FileOutputStream(file);
                pw = new PrintWriter(fos);
                pw.println("Test data.  You may delete this file.");
            } catch (Exception e) {
                isOK = false;
            }

            try {
                pw.close();
                fos.close();
            } catch (Exception e2) {
                isOK = false;
            }
            // Runs even when writing failed; File.delete returns false if nothing was created.
            file.delete();
        }
        return isOK;
    }

    /**
     * Same test as isValidSaveLocation, but always performed because the temp folder has no prompt
     * option.
     */
    private boolean isValidTempLocation() {
        boolean isOK = true;

        String path = Common.appendDel(tempLoc.getText()) + "TEST.txt";
        File file = new File(path);

        FileOutputStream fos = null;
        PrintWriter pw = null;

        try {
            fos = new FileOutputStream(file);
            pw = new PrintWriter(fos);
            pw.println("Test data.  You may delete this file.");
        } catch (Exception e) {
            isOK = false;
        }

        try {
            pw.close();
            fos.close();
        } catch (Exception e2) {
            isOK = false;
        }
        file.delete();
        return isOK;
    }

    /**
     * Shows one of three states: not connected, connected with the test pending, or tested with
     * the firewall result. It runs at build time and on each timer tick.
     */
    private void setFirewallInfo() {
        if (parent.isConnected() == false) {
            firewallText.setText("Unknown");
            textArea.setText("Your operating mode will be automatically determined when you connect to the Furthur network.");
        } else if (parent.firewallTestPerformed == false) {
            firewallText.setText("Unknown");
            textArea.setText("Furthur is currently performing a test to determine your network configuration. " +
                    "This test will last no longer than " + Integer.toString(45) + " seconds.");
        } else {
            // Behind a firewall, the message names the listener's current port from
            // ServiceManager.
            if (parent.isFirewall()) {
                firewallText.setText("Behind firewall");
                textArea.setText("Note: Furthur will be able to find and download more items " +
                        "if you open port " + ServiceManager.getListener().getListeningPort() + " through your firewall.");
            } else {
                firewallText.setText("Full functionality");
                textArea.setText("Furthur is configured properly.");
            }
        }
    }

    /**
     * Runs one registration or nickname change off the event thread and polls the manager once a
     * second until it stops waiting or the timeout passes. Every UI change goes through
     * invokeLater.
     */
    private static class RegistrationThread extends Thread {

        private String nick = null;
        private ProgressDialog popup = null;
        private JDialog parent = null;
        private final PcpSettingsDialog settingsDialog;

        public RegistrationThread(PcpSettingsDialog pcpSettingsDialog, String nick, ProgressDialog popup, JDialog parent) {
            this.settingsDialog = pcpSettingsDialog;
            this.nick = nick;
            this.popup = popup;
            this.parent = parent;
        }

        @Override
        public void run() {
            FurthurThread.logPid("furi.PcpSettingsDialog " + this.hashCode());

            // Stored on the dialog so the event-thread callbacks read the same manager that this
            // thread polls.
            settingsDialog.registrationMgr = new RegistrationManager();

            // With a stored key the nickname is changed using that key; without one it is
            // registered fresh.
            if (ServiceManager.sCfg.mIrcKey != null && ServiceManager.sCfg.mIrcKey.length() != 0) {
                settingsDialog.registrationMgr.changeNick(nick, ServiceManager.sCfg.mIrcKey);
            } else {
                settingsDialog.registrationMgr.registerNick(nick);
            }

            // The counter starts at 5 to match the progress bar's initial value.
            int i = 5;
            // For example, a 30000 ms timeout gives up 30 seconds after the request was sent.
            long timeoutTime = System.currentTimeMillis() + ServiceManager.sCfg.mRegistrationTimeout;

            while (settingsDialog.registrationMgr.isWaiting()) {
                if (System.currentTimeMillis() > timeoutTime) {
                    settingsDialog.registrationMgr.setMessage("A Timeout has ocurred.  The Registration Server may be down.");
                    // On timeout the message is set first so the dialog shows it, and the thread
                    // ends without reading a result.
                    SwingUtilities.invokeLater(() -> {
                        popup.dispose();
                        JOptionPane.showMessageDialog(parent, settingsDialog.registrationMgr.getMessage(), "Registration Error", JOptionPane.ERROR_MESSAGE);
                    });
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e3) {
                }

                // Update progress bar;
                int progress = ++i;
                // progress is a final copy of the counter, because the lambda cannot capture the
                // changing i.
                SwingUtilities.invokeLater(() -> popup.updateProgress(progress));
            }

            // Three outcomes: "success", "notfound", or any other result, which is treated as an
            // error.
            String result = settingsDialog.registrationMgr.getResult();
            if (result.equals("success")) {
                SwingUtilities.invokeLater(() -> {
                    settingsDialog.successNick(nick);
                    popup.dispose();
                    JOptionPane.showMessageDialog(parent, settingsDialog.registrationMgr.getMessage(), "Success", JOptionPane.INFORMATION_MESSAGE);

                    // The main frame stores the new nickname together with the key returned by the
                    // manager.
                    ServiceManager.getManager().getMainFrame().setNickname(nick, settingsDialog.registrationMgr.getKey());
                });
            } else if (settingsDialog.registrationMgr.getResult().equals("notfound")) {
                // For "notfound", the stored key is cleared and a new thread retries, now taking
                // the registerNick branch; the popup stays open and is reused.
                ServiceManager.sCfg.mIrcKey = "";
                new RegistrationThread(settingsDialog, nick, popup, settingsDialog).start();
            } else {
                // For any other result, Retry (answer 0) reopens the nickname prompt, while Cancel
                // or closing the dialog does nothing.
                Object[] options = {"Retry", "Cancel"};
                SwingUtilities.invokeLater(() -> {
                    popup.dispose();
                    int answer = JOptionPane.showOptionDialog(parent, settingsDialog.registrationMgr.getMessage(),
                            "Registration Error", JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                    if (answer == 0) {
                        settingsDialog.retryNick();
                    }
                });
            }
        }
    }
}
