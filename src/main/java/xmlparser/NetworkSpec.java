/*
 * Builds a network's attribute specification from a parsed furthur_network_spec element and drives
 * the Swing panels made from it. The constructor fills paramList with Param objects and
 * webSiteList with WebSite entries. createInputPanel and createQueryPanel then build one GUI per
 * parameter into inputGuis and queryGuis, each at the same index as its Param. Later calls for
 * encoding, validation, clearing, setting values, file set names and auto-generation walk those
 * vectors by index, so the matching panel must be built first. Display/id pairs registered by
 * parameters are kept for two-way lookup.
 */
package xmlparser;

import DataStructures.Supporting.Common;

import furi.BrowserLauncher;
import furi.Res;
import furi.ServiceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Also serves as the ReplacementManager handed to each parameter while parsing, so choice
 * parameters receive it.
 */
public class NetworkSpec implements ReplacementManager
{
  public static final int MAX_SEARCH_PARAMS = 50;
  public static final int MAX_ATTRIBUTES = 40;
  
  private String networkType = null;
  /**
   * Parameters in document order; this position is the index shared with inputGuis and queryGuis.
   */
  private Vector paramList = new Vector();
  /**
   * Null until createInputPanel runs, so every method that reads input GUIs needs that call first.
   */
  private Vector inputGuis = null;
  /**
   * Null until createQueryPanel runs.
   */
  private Vector queryGuis = null;
  private Vector webSiteList = new Vector();
  /**
   * Template whose [name] tokens are replaced by parameter display values in generateFileSetName.
   */
  private String fileSetNameConstructor = null;
  /**
   * Display/id pairs from addReplacement, searched linearly so the first match wins.
   */
  private Vector replacementList = new Vector();
  private String displayName = null;
  
  /**
   * Set only by createInputPanel for LIVE MUSIC or LIVE VIDEO networks; for other types it stays
   * null and is passed on as null.
   */
  private AutoPopulator autoPopulator = null;
  
  /**
   * If the root is not named furthur_network_spec, an XmlException is thrown before any field is
   * set.
   */
  public NetworkSpec(XmlObject elem) throws XmlException
  {
    if (!elem.getName().equals("furthur_network_spec"))
      throw new XmlException("Could not read element furthur_network_spec");
    
    networkType = elem.getAttribute("network_type").getValue();
    // This object is passed along so choice parameters get it as their replacement manager.
    generateParamList(elem.getAttribute("parameter_list"));
    generateWebSiteList(elem.getAttribute("website_list"));
    fileSetNameConstructor = elem.getAttribute("file_set_name_constructor").getValue();
    // Any exception while reading display_name makes displayName fall back to networkType.
    try
    {
      displayName = elem.getAttribute("display_name").getValue();
    }
    catch (Exception e)
    {
      displayName = networkType;
    }
  }
  
  /**
   * Children with any other name are ignored; each parameter is appended in document order.
   */
  private void generateParamList(XmlObject elem) throws XmlException
  {
    if (!elem.getName().equals("parameter_list"))
      throw new XmlException("Could not read element parameter_list");
    
    for (int i = 0; i < elem.numAttributes(); i++)
    {
      if (elem.getAttribute(i).getName().equals("parameter"))
        paramList.add(Param.generateParameter(elem.getAttribute(i), this));
    }
  }
  
  /**
   * Children not named website are skipped.
   */
  private void generateWebSiteList(XmlObject elem) throws XmlException
  {
    if (!elem.getName().equals("website_list"))
      throw new XmlException("Could not read element website_list");
    
    for (int i = 0; i < elem.numAttributes(); i++)
    {
      if (elem.getAttribute(i).getName().equals("website"))
        webSiteList.add(new WebSite(elem.getAttribute(i)));
    }
  }
  
  /**
   * Duplicates are kept; lookups return the first pair that matches.
   */
  public void addReplacement(String display, String id)
  {
    replacementList.add(new Replacement(display, id));
  }
  
  /**
   * Fills maxRows grid rows with one input GUI per parameter, then blank panels. For example, 3
   * parameters with maxRows 5 give 3 GUIs and 2 blanks. Each call replaces inputGuis, so GUIs from
   * earlier panels are no longer tracked.
   */
  public synchronized JPanel createInputPanel(int maxRows, ImageDialogDisplayer iDisplayer)
  {
    if (networkType.equals("LIVE MUSIC") || networkType.equals("LIVE VIDEO"))
      autoPopulator = new LiveMusicAutoPopulator(this, iDisplayer);
    
    JPanel superPanel = new JPanel();
    superPanel.setBorder(BorderFactory.createTitledBorder("Item Attributes"));
    superPanel.setLayout(new GridLayout(maxRows, 1));
    // Preferred height is 30 pixels per parameter whatever maxRows is, so 8 parameters ask for
    // 240.
    superPanel.setPreferredSize(new Dimension(540, paramList.size() * 30));
    inputGuis = new Vector();
    
    ParamInputGui inGui = null;
    int row = 0;
    for (row = 0; row < paramList.size(); row++)
    {
      inGui = ((Param)paramList.elementAt(row)).createInputGui(autoPopulator);
      // GridLayout ignores the constraint; components fill rows in the order they are added.
      superPanel.add(inGui, BorderLayout.CENTER);
      inputGuis.add(inGui);
    }
    for (; row < maxRows; row++)
      superPanel.add(new JPanel()); //Generate dummy panels
    
    return superPanel;
  }
  
  /**
   * Has one row per parameter and no filler rows; queryGuis is rebuilt in parameter order.
   */
  public synchronized JPanel createQueryPanel()
  {
    JPanel superPanel = new JPanel();
    superPanel.setBorder(BorderFactory.createTitledBorder("Query Parameters"));
    superPanel.setLayout(new GridLayout(paramList.size(), 1));
    superPanel.setPreferredSize(new Dimension(700, paramList.size() * 30));
    queryGuis = new Vector();
    
    ParamQueryGui quGui = null;
    for (int i = 0; i < paramList.size(); i++)
    {
      quGui = ((Param)paramList.elementAt(i)).createQueryGui();
      superPanel.add(quGui, BorderLayout.CENTER);
      queryGuis.add(quGui);
    }
    
    return superPanel;
  }
  
  /**
   * Wraps each input GUI's encoding in a k element in parameter order. GUIs with empty input add
   * an empty string, so with no values the result is just the empty k element. setAttributeValues
   * reads this same format back.
   */
  public String encodeInputValues() throws EncodingException
  {
    StringBuffer buff = new StringBuffer();
    String enc = null;
    
    buff.append("<k>");
    
    for (int i = 0; i < inputGuis.size(); i++)
    {
      enc = ((ParamInputGui)inputGuis.elementAt(i)).encodeInputValues();
      buff.append(enc);
    }
    
    buff.append("</k>");
    return buff.toString();
  }
  
  /**
   * Builds an o element carrying the network type, the Program.Version resource value in i, and
   * YES or NO in f. It then appends each query GUI's p element. Returns null when every GUI yields
   * null, so a search with no criteria produces no request.
   */
  public String encodeQueryValues(boolean buildUpRequest) throws EncodingException
  {
    StringBuffer buff = new StringBuffer();
    String enc = null;
    boolean hasParams = false;
    String strRequest = "NO";
    
    if (buildUpRequest)
      strRequest = "YES";
    
    buff.append("<o network_type=\"" + networkType + "\" " +
                "i=\"" + Res.getStr("Program.Version") + "\" " +
                "f=\"" + strRequest + "\">"); 
    
    for (int i = 0; i < queryGuis.size(); i++)
    {
      enc = ((ParamQueryGui)queryGuis.elementAt(i)).encodeQueryValues();
      if (enc != null)
      {
        buff.append(enc);
        hasParams = true;
      }
    }
    
    if (!hasParams) //No params selected
      return null;
    
    buff.append("</o>");
    return buff.toString();
  }
  
  /**
   * Stops at the first failing input in parameter order and returns its message.
   */
  public String validateInputs()
  {
    String error = null;
    
    for (int i = 0; i < inputGuis.size(); i++)
    {
      error = ((ParamInputGui)inputGuis.elementAt(i)).validateInput();
      if (error != null)
        return error;
    }
    
    return null;
  }
  
  public void clearInputSelections()
  {
    for (int i = 0; i < inputGuis.size(); i++)
      ((ParamInputGui)inputGuis.elementAt(i)).clearInputSelection();
  }
  
  public void clearQuerySelections()
  {
    for (int i = 0; i < queryGuis.size(); i++)
      ((ParamQueryGui)queryGuis.elementAt(i)).clearQuerySelection();
  }

  /**
   * Reads what encodeInputValues writes: a root k whose l children each hold an m name and an n
   * value. A child that is not l throws, and an l missing either part is skipped. If m or n
   * repeats, the last one wins. Each value goes to the input GUI at the index of every parameter
   * whose name matches exactly.
   */
  public void setAttributeValues(String data) throws XmlException
  {
    // Only the first top-level element of the parse is used.
    XmlObject root = (XmlObject)XmlObject.parse(data).elementAt(0);
    XmlObject listItem = null;
    XmlObject listItemTag = null;
    String name = null;
    String value = null;
    
    if (!root.getName().equals("k"))
      throw new XmlException("Could not read element furthur_network_spec");
    
    for (int i = 0; i < root.numAttributes(); i++) 
    {
      listItem = root.getAttribute(i);
      if (!listItem.getName().equals("l"))
        throw new XmlException("Could not read element furthur_network_spec");
      
      name = null;
      value = null;
      for (int j = 0; j < listItem.numAttributes(); j++)
      {
        listItemTag = listItem.getAttribute(j);
        if (listItemTag.getName().equals("m"))
          name = listItemTag.getValue();
        if (listItemTag.getName().equals("n"))
          value = listItemTag.getValue();
      }
      
      if ((name != null) && (value != null))
      {
        for (int k = 0; k < paramList.size(); k++) //Map name to parameter
        {
          if (name.equals(((Param)paramList.elementAt(k)).name))
            ((ParamInputGui)inputGuis.elementAt(k)).setInputSelection(value); //input gui map is built alongside param list
        }
      }
    }
  }
  
  public int numParams()
  {
    return paramList.size();
  }
  
  public Param getParam(int index)
  {
    return (Param)paramList.elementAt(index);
  }
  
  /**
   * Returns the first parameter with that name, or null when none matches or any exception occurs
   * in the search.
   */
  public Param getParam(String name)
  {
    Param p;
    try
    {
      for (int i = 0; i < paramList.size(); i++)
      {
        p = (Param)paramList.elementAt(i);
        if (p.getName().equals(name))
          return (Param)paramList.elementAt(i);
      }
      return null;
    }
    catch (Exception e){ return null; }
  }
  
  /**
   * Returns the position of the match, which also indexes inputGuis and queryGuis, or -1.
   */
  private int getParamIndex(String name)
  {
    Param p;
    try
    {
      for (int i = 0; i < paramList.size(); i++)
      {
        p = (Param)paramList.elementAt(i);
        if (p.getName().equals(name))
          return i;
      }
      return -1;
    }
    catch (Exception e){ return -1; }
  }
  
  /**
   * Builds a single-selection table of the web sites inside a scroll pane. The model and the mouse
   * listener each get their own shallow copy of webSiteList, and table row numbers index into the
   * listener's copy.
   */
  public synchronized JPanel createWebSitePanel()
  {
    WebSiteTableModel model = new WebSiteTableModel((Vector)webSiteList.clone());
    JTable table = new JTable(model);
    table.setLayout(new BorderLayout());
    table.setRowHeight(18);
    JScrollPane scrollPane = new JScrollPane(table);
    table.getTableHeader().setReorderingAllowed(false);
    table.setShowHorizontalLines(true);
    table.setShowVerticalLines(false);
    table.setIntercellSpacing(new Dimension(4, 4));
    table.setColumnSelectionAllowed(false);
    table.setRowSelectionAllowed(true);
    table.setCellSelectionEnabled(false);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    table.addMouseListener(new MyMouseAdapter(table, (Vector)webSiteList.clone()));
    // Column 0 prefers 80 pixels and column 1 prefers 380; AUTO_RESIZE_LAST_COLUMN sends width
    // changes to the last column.
    table.getColumnModel().getColumn(0).setPreferredWidth(80);
    table.getColumnModel().getColumn(1).setPreferredWidth(380);
    
    JPanel superPanel = new JPanel();
    superPanel.setLayout(new BorderLayout());
    superPanel.add(scrollPane, BorderLayout.CENTER);
    
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.add(scrollPane);
    
    return mainPanel;
  }
  
  /**
   * Opens the link of a table row in the browser on a double click.
   */
  static class MyMouseAdapter extends MouseAdapter 
  {
    private JTable table;
    private Vector sites;
    
    /**
     * Private, so the adapter can only be built with a table and a site list.
     */
    private MyMouseAdapter() {}
    
    public MyMouseAdapter(JTable table, Vector sites)
    {
      this.table = table;
      this.sites = sites;
    }
    
    /**
     * Takes the table's selected row and acts only when the press point lies strictly inside that
     * row's vertical bounds. A double click landing on another row, or exactly on a row edge, does
     * nothing.
     */
    public void mousePressed(MouseEvent event) 
    {
      if (event.getClickCount() == 2) 
      {
        Point p = event.getPoint();
        int row = table.getSelectedRow();
        Rectangle cellRect = table.getCellRect(row, 0, true);
        if (p.y > cellRect.y && p.y < cellRect.y + cellRect.height) 
        {
          launchWebSite(row);
        }
      }
    }
    
    /**
     * Any failure, including a row outside the site list, is shown in an error dialog over the
     * main frame and not passed on.
     */
    private void launchWebSite(int row)
    {
      try
      {
        BrowserLauncher.openURL(((WebSite)sites.elementAt(row)).getLink());
      }
      catch (Exception e)
      {
        JOptionPane.showMessageDialog(ServiceManager.getManager().getMainFrame(), 
                                      "Failed to launch browser  " + e.getMessage(), 
                                      "Can't Launch Browser", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  /**
   * The same listener is added to every query GUI; createQueryPanel must have run.
   */
  public void addQueryKeyListener(KeyListener l)
  {
    for (int i = 0; i < queryGuis.size(); i++)
      ((ParamQueryGui)queryGuis.elementAt(i)).addQueryKeyListener(l);
  }
  
  /**
   * Affects only the input GUIs.
   */
  public void setReadOnly(boolean readOnly)
  {
    for (int i = 0; i < inputGuis.size(); i++)
      ((ParamInputGui)inputGuis.elementAt(i)).setReadOnly(readOnly);
  }
  
  /**
   * Reads the input GUI at the matching parameter's index. Returns null when no name matches or
   * any exception occurs, including one from getInputSelection.
   */
  public String getInputValue(String name)
  {
    Param p;
    try
    {
      for (int i = 0; i < paramList.size(); i++)
      {
        p = (Param)paramList.elementAt(i);
        if (p.getName().equals(name))
          return ((ParamInputGui)inputGuis.elementAt(i)).getInputSelection();
      }
      return null;
    }
    catch (Exception e){ return null; }
  }
  
  /**
   * Compares with Common.equalStrings and returns an empty string when no id matches.
   */
  public String getDisplayValue(String id)
  {
    Replacement r = null;
    for (int i = 0; i < replacementList.size(); i++)
    {
      r = (Replacement)replacementList.elementAt(i);
      if (Common.equalStrings(id, r.id))
        return r.display;
    }
    return "";
  }
  
  /**
   * Reverse of getDisplayValue: returns the id of the first matching display text, or an empty
   * string.
   */
  public String getIdValue(String display)
  {
    Replacement r = null;
    for (int i = 0; i < replacementList.size(); i++)
    {
      r = (Replacement)replacementList.elementAt(i);
      if (Common.equalStrings(display, r.display))
        return r.id;
    }
    return "";
  }
  
  /**
   * For each parameter, every matching name with a non-null value is applied in array order, so a
   * later duplicate overwrites an earlier one. values must be at least as long as attribNames.
   */
  public void updateAttributes(String[] attribNames, String[] values)
  {
    for (int i = 0; i < paramList.size(); i++)
    {
      for (int k = 0; k < attribNames.length; k++)
      {
        if (values[k] != null)
          if (((Param)paramList.elementAt(i)).getName().equals(attribNames[k]))
          ((ParamInputGui)inputGuis.elementAt(i)).setInputSelection(values[k]);
      }
    }
  }
  
  /**
   * Replaces each [name] token with that parameter's display value, then lowercases the result.
   * Example: if Band Name is a String parameter holding Foo and Date is a Date parameter holding
   * 12312001, the template [Band Name] [Date] gives foo 2001-12-31. Any exception during the
   * replacements, or an empty result, becomes an XmlException.
   */
  public String generateFileSetName() throws XmlException
  {
    Param param = null;
    String nameResult = null;
    
    try
    {
      nameResult = new String(fileSetNameConstructor);
      for (int i = 0; i < paramList.size(); i++)
      {
        param = (Param)paramList.elementAt(i);
        nameResult = Common.replaceAll(nameResult, "[" + param.getName() + "]", 
                                       Param.displayValue(param.getType(), ((ParamInputGui)inputGuis.elementAt(i)).getInputSelection()));
      }
    }
    catch (Exception e)
    {
      throw new XmlException("Could not autogenerate file set name.");
    }
    
    if (nameResult.length() == 0)
      throw new XmlException("Could not autogenerate file set name.");
    
    return nameResult.toLowerCase();
  }
  
  /**
   * Plain pair; the lookups read its fields directly.
   */
  private class Replacement
  {
    public String display = null;
    public String id = null;
    
    public Replacement(String display, String id)
    {
      this.display = display;
      this.id = id;
    }
  }
  
  /****** Methods for live shows auto generation capabilities ******************/
  
  public void tryAutoGenAttributes(String originalFileName, String[] typeExts) throws Exception
  {
    // Auto-filling happens only for these two network types, and only while Date, Band Name and
    // Setlist are all still empty.
    if (!(networkType.equals("LIVE MUSIC") || networkType.equals("LIVE VIDEO")))
      return; //Only do this for known types
    
    if (getInputValue("Date").length() > 0)
      return; //Already filled in
    if (getInputValue("Band Name").length() > 0)
      return; //Already filled in
    if (getInputValue("Setlist").length() > 0)
      return; //Already filled in
    
    String type = "";
    String band = "";
    String date = "";
    String name = "";
    String ext = "";
    int    pos = -1;
    
    //Pick the format from the known type extensions
    
    for (int i = 0; i < typeExts.length; i++)
    {
      // The last recognised extension in typeExts wins, with flac mapped to flac16. Unknown
      // extensions leave the type unchanged.
      if (typeExts[i].equalsIgnoreCase("flac"))
        type = "flac16";
      else if (typeExts[i].equalsIgnoreCase("mp3"))
        type = "mp3";
      else if (typeExts[i].equalsIgnoreCase("ogg"))
        type = "ogg";
      else if (typeExts[i].equalsIgnoreCase("shn"))
        type = "shn";
    }
    
    try
    {
      name = originalFileName;
      // The extension is what follows the last dot or, when there is no dot, the last underscore;
      // the rest is the name. A three-letter extension overrides the type taken from typeExts, and
      // so does a four-letter one ending in f once it is cut to three. Example: show.shnf gives
      // the extension shnf, which becomes shn.
      pos = name.indexOf(".");
      if (pos >= 0)
      {
        ext = name.substring(name.lastIndexOf(".") + 1);
        name = name.substring(0, name.lastIndexOf("."));
      }
      else
      {
        pos = name.indexOf("_");
        if (pos >= 0)
        {
          ext = name.substring(name.lastIndexOf("_") + 1);
          name = name.substring(0, name.lastIndexOf("_"));
        }
      }
      
      //Drop a trailing 'f' from a four letter extension
      if (ext.length() == 4 && ext.substring(3).equalsIgnoreCase("F"))
        ext = ext.substring(0, 3);
      
      //Check the data type from the extension (to be sure)
      if (ext.length() == 3)
        type = ext;
      
      //The last 10 characters hold the date; strip its slashes
      date = name.substring(name.length() - 10);
      // The date is the last 10 characters of the name and the band is everything before them. A
      // name shorter than 10 characters makes substring throw; the catch absorbs this and leaves
      // both empty.
      date = DatePanel.removeSlashes(date);
      if (!DatePanel.validateNumeric(date))
        date = "";
      
      //Band name is everything else up to the date
      band = name.substring(0, name.length() - 10);
      if (band == null) band = "";
    }
    catch (Exception e)
    {
      //Nothing we can do
    }
    
    // Format is set only when empty, upper-cased. Band Name (lower-cased) and Date are always
    // overwritten.
    if (getInputValue("Format").length() == 0)
      setParamInputGuiValue("Format", type.toUpperCase());
    
    setParamInputGuiValue("Band Name", band.toLowerCase());
    setParamInputGuiValue("Date", date);
    // Relies on the auto-populator that createInputPanel made for these same network types.
    autoPopulator.attributeChanged("Date");
  }
  
  public String getNetworkType()
  {
    return networkType;
  }
  
  public String getDisplayName()
  {
    return displayName;
  }
  
  /**
   * An unknown attribute gives index -1, and elementAt then throws.
   */
  public void setParamInputGuiValue(String attribute, String value)
  {
    ((ParamInputGui)inputGuis.elementAt(getParamIndex(attribute))).setInputSelection(value);
  }
}
