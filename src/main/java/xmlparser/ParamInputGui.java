/*
 * Base panel for entering one parameter's value, tied to its Param and the network's
 * auto-populator. Subclasses read, set, clear, validate and lock the value. This class adds the
 * shared text checks and the l element, holding an m name and an n value, that NetworkSpec wraps
 * in k.
 */
package xmlparser;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class ParamInputGui extends JPanel
{
  protected Param basis;
  protected AutoPopulator autoPopulator;
  
  //Child class interface
  public abstract String getInputSelection() throws EncodingException;
  public abstract String validateInput();
  public abstract void clearInputSelection();
  public abstract void setInputSelection(String value);
  public abstract void setReadOnly(boolean readOnly);
  
  /**
   * Private, so every subclass must pass a Param and an auto-populator.
   */
  private ParamInputGui() {} //No default constructor
  
  protected ParamInputGui(Param gen, AutoPopulator auto)
  {
    basis = gen;
    autoPopulator = auto;
  }
  
  /**
   * The checks of a typed or chosen text, in order: required, then pipe, then length. Each failure
   * focuses the field and returns a message; null means the input is valid.
   */
  protected String validateText( String value, int maxLength, JComponent field )
  {
    // The trim applies only to the required check. The pipe and length checks use the raw text, so
    // surrounding spaces count toward maxLength.
    if( basis.getRequired() && value.trim().length() == 0 ) {
      field.requestFocus();
      return( basis.getName() + " is required.  Please enter a value." );
    } else if( value.indexOf( "|" ) >= 0 ) {
      field.requestFocus();
      return( basis.getName() + " may not contain the pipe | character.  Please enter a different value." );
    } else if( value.length() > maxLength ) {
      field.requestFocus();
      return( basis.getName() + " may not be longer than " + maxLength + " characters." );
    } else {
      return null;
    }
  }

  public String getType()
  {
    return basis.getType();
  }
  
  public boolean hasDisplayValue()
  {
    return basis.hasDisplayValue();
  }

  /**
   * When the selection is null or empty it returns an empty string, not a partial element, so
   * unset parameters are left out of the encoding.
   */
  public String encodeInputValues() throws EncodingException
  {
    StringBuffer buff = new StringBuffer();
    String data = null;
    
    buff.append("<l>");
    buff.append("<m>");
    buff.append(basis.getName());
    buff.append("</m>");
    buff.append("<n>");
    data = getInputSelection();
    if (data == null || data.length() == 0)
      return "";
    buff.append(data);
    buff.append("</n>");
    buff.append("</l>");
    return buff.toString();
  }
}
