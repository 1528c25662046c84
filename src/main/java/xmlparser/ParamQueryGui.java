/*
 * Base panel for one parameter's search criterion. encodeQueryValues turns the selection into a p
 * element holding a q name and an r value, which NetworkSpec adds to its query.
 */
package xmlparser;

import java.awt.event.KeyListener;

import javax.swing.JPanel;

public abstract class ParamQueryGui extends JPanel
{
  protected Param basis;
  
  //Child class interface
  public abstract String getQuerySelection() throws EncodingException;
  public abstract void clearQuerySelection();
  public abstract void addQueryKeyListener(KeyListener listen);
  
  private ParamQueryGui() {} //No default constructor
  
  protected ParamQueryGui(Param gen)
  {
    basis = gen;
  }
  
  public String getType()
  {
    return basis.getType();
  }
  
  public boolean hasDisplayValue()
  {
    return basis.hasDisplayValue();
  }
  
  public String encodeQueryValues() throws EncodingException
  {
    StringBuffer buff = new StringBuffer();
    String data = getQuerySelection();
    
    data = data.trim();
    // A blank value or a lone * means no criterion for this parameter; NetworkSpec skips the null.
    if (data == null || data.length() == 0 || data.equals("*"))
      return null;
    
    buff.append("<p>");
    buff.append("<q>");
    buff.append(basis.getName());
    buff.append("</q>");
    buff.append("<r>");
    buff.append(data);
    buff.append("</r>");
    buff.append("</p>");
    return buff.toString();
  }
}
