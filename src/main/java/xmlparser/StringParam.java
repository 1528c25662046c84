package xmlparser;

/**
 * Represents a parameter holding free text of at most string_length characters
 */
public class StringParam extends Param {
  private int stringLength;

  /**
   * A missing or non-numeric string_length throws.
   */
  public StringParam( XmlObject objToRead ) throws XmlException {
    try {
      stringLength = Integer.parseInt( objToRead.getAttribute( "string_length" ).getValue() );
    } catch( Exception e ) {
      throw new XmlException( "Error reading String parameter specs." );
    }
  }

  /**
   * Free text has no display value to look up, so validateAttributes skips string params.
   */
  public boolean hasDisplayValue() { return false; }

  public ParamInputGui createInputGui( AutoPopulator autoPopulator ) {
    return new StringParamInputGui( this, autoPopulator );
  }

  public ParamQueryGui createQueryGui() {
    return new StringParamQueryGui( this );
  }

  /**
   * @return Maximum number of characters which this param can have.
   */
  public int getStringLength() {
    return stringLength;
  }
}
