/*
 * Shows a download's progress in a Swing window and refreshes it every two seconds from a
 * ClientManager. The constructor builds the panels and the file table, fills the labels once,
 * shows the frame and starts the timer. After that, each timer tick calls updateInfo, which reads
 * speeds, percent done, bytes received and source count from the manager and redraws the table.
 * The Close button and the window's close box only hide the frame and stop the timer, so activate
 * can show it again later. Cancel asks for confirmation, then hides the frame and tells the
 * manager to cancel.
 */
package Client;

import DataStructures.SortedTable;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;

import furi.Res;
import furi.ServiceManager;
import furi.TableSorter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;

/** The frame for a download. Calling the frames constructor will automatically
 *  display the frame to the user. The internal timer drives the GUI updates.
 */ 

public class DownloadFrame extends JFrame implements ActionListener, WindowListener {
//=============================================================================  

    // Instance vars
    private ClientManager manager = null;
    
    // GUI vars
    private JLabel statusBar = null;
    private JButton cancelButton = new JButton ("Cancel Download");
    private JButton hideButton = new JButton ("Close");
    
    /**
     * Fires every 2000 ms on the Swing event thread with this frame as listener; actionPerformed
     * tells its ticks apart from button clicks by comparing the event source to this field.
     */
    private Timer timer = new Timer (2000, this);
    
    /**
     * The range 0 to 100 matches the percentage from manager.getPercentDone, which updateInfo
     * casts straight into the bar.
     */
    private JProgressBar progressBar = new JProgressBar (0, 100);
    private JLabel percentDone = new JLabel ("", JLabel.CENTER);
    private JLabel speedDown = new JLabel ("", JLabel.CENTER);
    private JLabel bytes = new JLabel ("", JLabel.CENTER);
    private JLabel timeRemaining = new JLabel ("", JLabel.CENTER);
    private JLabel speedUp = new JLabel ("", JLabel.CENTER);
    private JLabel numHosts = new JLabel ("", JLabel.CENTER);
    /**
     * Stays null until generateTable runs inside addInfoPanel; updateInfo calls
     * fireTableDataChanged on it, so updateInfo must not run before that.
     */
    private DownloadFileSetTableModel tableModel = null;
    private JScrollPane scrollpane = null;
    
    
//-----------------------------------------------------------------------------
    public DownloadFrame (ClientManager manager) {      
    // Init the frame
    
        this.manager = manager;
        
        // The title starts with the manager's display name for the download.
        setTitle (this.manager.getObjectDisplayName() + " (PCP Technology)");
    
        // Frame size and location
            int width = 550, height = 450;
            setSize (width, height);
            try {
                Dimension dim = Toolkit.getDefaultToolkit ().getScreenSize ();
                // Centres the window; on a 1280 by 1024 screen it goes to (640 - 275, 512 - 225) =
                // (365, 287). Any failure reading the screen size is ignored and the default
                // location is kept.
                setLocation (dim.width / 2 - width / 2,  dim.height / 2 - height / 2);
            } catch (Exception e) {}       
            
        // The icon is looked up by the main frame's type plus ".Icon"; when none is found the
        // default frame icon stays.
        ImageIcon iicon = Res.getIcon (ServiceManager.getManager ().getMainFrame().getFrameType () + ".Icon");
        if (iicon != null)
            setIconImage (iicon.getImage());
            
        // The close box does nothing by itself; windowClosing routes it to userHide, so the frame
        // is hidden rather than disposed.
        setDefaultCloseOperation (JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener (this);

        getContentPane().setLayout (new BorderLayout ());
                      
        // Adds the status bar at SOUTH before the info panel, which goes in the content pane's
        // default CENTER slot.
        initStatusBar ();

        addInfoPanel ();
        
        hideButton.addActionListener (this);
        cancelButton.addActionListener (this);
        
        // Fills the labels before the frame first appears, so the user does not wait two seconds
        // for the first tick to see figures.
        updateInfo ();
        setVisible (true);
        
        // Started last, after the table model exists, because each tick calls updateInfo.
        timer.start();
        
    }

        
//-----------------------------------------------------------------------------
//=============================================================================
//                                           EVENT LISTENERS               
//=============================================================================
//-----------------------------------------------------------------------------
     private void initStatusBar () {
        //Creates a status bar at the bottom
        statusBar = new JLabel ();   
        statusBar.setHorizontalAlignment (JLabel.CENTER);
        getContentPane().add (statusBar, BorderLayout.SOUTH);   
    }
        
//-----------------------------------------------------------------------------
    public void actionPerformed (java.awt.event.ActionEvent e) {
        // Handle events

        Object eventSource = e.getSource ();   
        // The same listener serves the timer and both buttons, so the event source picks the
        // action.
        if (eventSource == timer) {    
             updateInfo();
        }   
        else if (eventSource == cancelButton) {
            userCancel ();     
        }        
        else if (eventSource == hideButton) {
            userHide ();     
        }
    }     
     
//-----------------------------------------------------------------------------
    public void windowClosing (WindowEvent e) {
        // Closing the window only hides it, the same as the Close button; the download keeps
        // running.
        userHide ();     
    }
    public void windowClosed (WindowEvent e) {}     
    public void windowOpened (WindowEvent e) {}
    public void windowIconified (WindowEvent e) {}
    public void windowDeiconified (WindowEvent e) {}
    public void windowActivated (WindowEvent e) {}
    public void windowDeactivated (WindowEvent e) {}
     
     
//-----------------------------------------------------------------------------
    public void userCancel () {
     //Cancels the download  
          
       if (JOptionPane.showConfirmDialog (this, "Would you like to cancel this download?",
                "Confirm Cancel", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
             
                // Stops the timer and hides the frame before cancelling, so no later tick polls
                // the manager after the cancel starts.
                userHide ();
                manager.cancelDownload ();          
       } 
    }   
    
//-----------------------------------------------------------------------------
    public void userHide () {
    // Stops timer and hides the frame
    
        timer.stop ();
        // The frame is not disposed, so activate can show it again with its panels and table model
        // intact.
        setVisible (false);  
    }
    
    
    /**
     * Reverses userHide: it refreshes the figures first so stale values do not flash, then shows
     * the frame and restarts the timer.
     */
    public void activate () {
       // Shows the frame again and restarts the updates
        updateInfo();
        setVisible (true);  
        timer.start ();
    }        
//-----------------------------------------------------------------------------
     private void addInfoPanel () {
     // Handles all the GUI problems for the download information panel    
    
        JPanel topPanel = new JPanel (new BorderLayout ());
        topPanel.setBorder (BorderFactory.createRaisedBevelBorder());
        topPanel.add (progressBar);        

        
        JPanel middlePanel = new JPanel (new GridLayout (1, 3));
        middlePanel.setBorder (BorderFactory.createRaisedBevelBorder());
        middlePanel.add (percentDone);
        middlePanel.add (speedDown);
        middlePanel.add (bytes);
        
        JPanel bottomPanel = new JPanel (new GridLayout (1, 3));
        bottomPanel.setBorder (BorderFactory.createRaisedBevelBorder());
        bottomPanel.add (numHosts);
        bottomPanel.add (speedUp);
        bottomPanel.add (timeRemaining);

        progressBar.setValue (0);
        
        // Three stacked rows: the progress bar, then percent, downstream speed and bytes received,
        // then source count, upstream speed and time left.
        JPanel statsPanel = new JPanel (new GridLayout (3, 1, 0, 1));
        statsPanel.add (topPanel);
        statsPanel.add (middlePanel);
        statsPanel.add (bottomPanel);       
        
        // Buttons
        JPanel p2 = new JPanel (new GridLayout (1, 1));
        JPanel p3 = new JPanel (new FlowLayout (FlowLayout.CENTER));
        p3.add (cancelButton);
        p2.add (p3);       
           
        // Must run before scrollpane is added below, since it is the method that creates
        // scrollpane and tableModel.
        generateTable ();
        
        statsPanel.setBorder (BorderFactory.createRaisedBevelBorder ());
        p2.setBorder (BorderFactory.createRaisedBevelBorder ());
        
        JPanel scrollpanel = new JPanel (new BorderLayout ());
        scrollpanel.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));
        scrollpanel.add (scrollpane, BorderLayout.CENTER);      
        
        JPanel tablePanel = new JPanel (new BorderLayout ());
        tablePanel.setBorder (BorderFactory.createRaisedBevelBorder ());
        tablePanel.add (scrollpanel, BorderLayout.CENTER);      
                
        JPanel infoPanel = new JPanel (new BorderLayout ());
        JPanel inInfoPanel = new JPanel (new BorderLayout ());
        inInfoPanel.add (infoPanel, BorderLayout.CENTER);
        infoPanel.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
        
        infoPanel.add (statsPanel, BorderLayout.NORTH);
        infoPanel.add (tablePanel, BorderLayout.CENTER);
        infoPanel.add (p2, BorderLayout.SOUTH);
        
        JPanel p10 = new JPanel (new FlowLayout (FlowLayout.RIGHT));
        p10.add (hideButton);
        inInfoPanel.add (p10, BorderLayout.SOUTH);
        
        getContentPane().add (inInfoPanel);          
     }
     
//-----------------------------------------------------------------------------
    private void generateTable () {
    // Some GUI stuff for the table displaying the files of the download to the user     
        
        tableModel = new DownloadFileSetTableModel (manager.getFileManager ());
        // The sorter wraps the file-set model and listens on the table's header, so the rows the
        // table shows pass through it.
        TableSorter sort = new TableSorter (tableModel);
        SortedTable table = new SortedTable (sort);     
        sort.addMouseListenerToHeaderInTable (table);  
        table.setLayout (new BorderLayout ());
        table.setRowHeight (18);
        
        table.getTableHeader().setReorderingAllowed (true);
        table.setShowHorizontalLines (true);
        table.setShowVerticalLines (true);
        table.setIntercellSpacing (new Dimension (1, 1));
        // All selection is off; the table only displays data.
        table.setCellSelectionEnabled (false);
        table.setColumnSelectionAllowed (false);
        table.setRowSelectionAllowed (false);  
        
        table.setAutoResizeMode (JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS); 
        // Sets preferred widths for columns 0 to 4, so the file-set model must have at least five
        // columns or getColumn throws.
        table.getColumnModel().getColumn(0).setPreferredWidth (60);
        table.getColumnModel().getColumn(1).setPreferredWidth (280);
        table.getColumnModel().getColumn(2).setPreferredWidth (65);
        table.getColumnModel().getColumn(3).setPreferredWidth (65);
        table.getColumnModel().getColumn(4).setPreferredWidth (80);
        
        scrollpane = new JScrollPane (table);
    }
    
//-----------------------------------------------------------------------------
    public void maximize () {
        // Restores from minimization
        setState (JFrame.NORMAL);   
    }
    
//-----------------------------------------------------------------------------
    private void updateInfo () {
    // Update some information for GUI
    
        double temp;
        String speedString;
        
        // Downstream speed
        temp = manager.getDownstreamSpeed();
        speedString = "";
        // A zero or negative speed clears the label instead of showing a meaningless rate.
        if (temp > 0) {            
            speedString = Common.generateSpeedString (temp);
            speedDown.setText (speedString + " Downstream");
        }
        else speedDown.setText("");
                
        // Uses the downstream speed still held in temp; when getRemaining returns null the label
        // keeps whatever it last showed.
        speedString = getRemaining (temp, manager.getFileManager().getPacketsRemaining ());
        if (speedString != null) 
            timeRemaining.setText (speedString + " Remaining");
            
        // Upstream speed
         temp = manager.getUpstreamSpeed();
         speedString = "";
         if (temp > 0) {            
            speedString = Common.generateSpeedString (temp);
            speedUp.setText (speedString + " Upstream");
        }
        else speedUp.setText ("");
                
           
        // Percent done set in the progress bar and GUI text
         temp = manager.getPercentDone();
         // The cast truncates, so 99.7 percent draws as 99 on the bar, while the text beside it
         // shows 99.7.
         progressBar.setValue ((int)temp);
         percentDone.setText (Common.roundTo (temp, 2) + "% Complete");
        
         //Amount downloaded 
         bytes.setText (Common.generateFileSizeString (manager.getFileManager().totalBytesReceived) + " Received");
         
        // Number of active hosts
        int numMonitors = manager.getNumActiveMonitors();
        // Picks the singular wording for exactly one source; zero and two or more use the plural.
        if (numMonitors == 1)
            numHosts.setText ("1 Active Source");
        else numHosts.setText (numMonitors + " Active Sources");
        
        // Tells the table to re-read every file row on each tick.
        tableModel.fireTableDataChanged();
    }
    
//-----------------------------------------------------------------------------
    private String getRemaining (double kbsSpeed, long packetsRemaining) {
    // Returns the appropriate string for the amount of time remaining
    
        try {
         // Below 1 the speed is too slow for an estimate and null is returned. Otherwise remaining
         // packets times PACKET_SIZE times 8, divided by 1000 and then by the speed, gives
         // seconds, so the speed is read as thousands of bits per second.
         if (kbsSpeed < 1) 
             return null;
         else {
             // 45034 bytes per packet
             long secsRemaining = (long) (Constants.PACKET_SIZE * packetsRemaining * 8L / 1000L / kbsSpeed);
            
             String sTime = new String (""); 
                  
             // Hours appear only when there is at least one full hour.
             int temp = (int) (secsRemaining / 3600);
             if (temp > 0)
                 sTime += Integer.toString (temp) + ":";
             secsRemaining -= temp * 60 * 60;
                      
             temp = (int)(secsRemaining/60);
             // Minutes get a leading zero only after an hour field; without hours, 65 seconds
             // gives "1:05".
             if (sTime.length() > 0 && temp < 10)
                 sTime += "0";
             sTime += Integer.toString (temp) + ":";
                      
             secsRemaining -= temp * 60;
             if (secsRemaining < 10)
                 sTime += "0";
             // Seconds are always two digits; 3725 seconds traces to "1:", then 2 minutes padded
             // to "02:", then "05", giving "1:02:05".
             return sTime + new Long (secsRemaining).toString ();  
        }
        }
        catch (Exception e) {
            // Any exception during the estimate gives null, which leaves the remaining-time label
            // unchanged.
            return null;
        }
        
    }
}
