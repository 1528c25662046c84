package xmlparser;

import java.util.Vector;

/**
 * Represents a parameter which limits its input to a specified set of choices
 */
public class ChoiceParam extends Param {
  private int stringLength;
  private Vector listElements;
  private ReplacementManager replacementMgr;

  /**
   * Any failure becomes the same XmlException, including a missing or non-numeric string_length
   * and an element with no "le" children.
   */
  public ChoiceParam( XmlObject objToRead, ReplacementManager replacementMgr ) throws XmlException {
    String tempString;
    XmlObject tempXmlObj;
    try {
      this.replacementMgr = replacementMgr;

      // Get the maximum number of characters which this string can have
      tempString = objToRead.getAttribute( "string_length" ).getValue();
      stringLength = Integer.parseInt( tempString );

      listElements = new Vector();
      // Index 0 is a blank choice, so a new combo box starts empty.
      listElements.add( new String( "" ) );  // Blank first element
      for( int i = 0; i < objToRead.numAttributes(); i++ ) {
        tempXmlObj = objToRead.getAttribute( i );
        if( tempXmlObj.getName().equals( "le" ) ) {
          tempString = tempXmlObj.getAttribute( "n" ).getValue();
          listElements.add( tempString );
          try {
            // Any failure reading "r" is ignored, and the choice is still listed without a
            // replacement.
            String replacementName= tempXmlObj.getAttribute( "r" ).getValue();
            if( replacementName != null ) this.replacementMgr.addReplacement( tempString, replacementName );
          } catch( Exception e ) { }
        }
      }
      // A size of 1 means only the blank element exists.
      if( listElements.size() == 1 ) throw new XmlException(); // No elements were found
    } catch( Exception e ) {
      throw new XmlException( "Error reading Choice parameter specs." );
    }
  }

  public boolean hasDisplayValue() { return true; }

  public ParamInputGui createInputGui( AutoPopulator autoPopulator ) {
    return new ChoiceParamInputGui( this, autoPopulator );
  }

  public ParamQueryGui createQueryGui() {
    return new ChoiceParamQueryGui( this );
  }

  public Vector getListElements() {
    // Returns a new Vector, so callers can change it without affecting this param.
    return new Vector( listElements );
  }

  /**
   * Get the print name of the choice corresponding to the specified id name.
   * @param idName Id name of a choice
   * @return Print name of the choice corresponding to input id name
   */
  public String getDisplayValue( String idName ) {
    return replacementMgr.getDisplayValue( idName );
  }


  /**
   * Get the id name of the choice corresponding to the specified print name.
   * @param printName Print name of a choice
   * @return Id name of the choice corresponding to input print name
   */
  public String getIdValue( String printName ) {
    return replacementMgr.getIdValue( printName );
  }


  /**
   * @return Maximum number of characters which this param can have.
   */
  public int getStringLength() {
    return stringLength;
  }
}
