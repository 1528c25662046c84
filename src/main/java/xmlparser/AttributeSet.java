package xmlparser;

/**
 * Represents a set of attributes for an element
 */

public class AttributeSet {
  /**
   * List of attributes in the set
   */
  private Attribute [] attr ;
  private int numAttributes;
  private String xml;

  /**
   * Create a new AttributeSet from an XmlObject
   * @param objToRead XML element containing attributes.
   * @throws XmlException
   */
  public AttributeSet( XmlObject objToRead ) throws XmlException {
    XmlObject tempAttrObj;
    if( !objToRead.getName().equals( "k" ) ) {
      throw new XmlException( "Could not read element k" );
    }

    // Room for at most 40 attributes
    attr = new Attribute[ NetworkSpec.MAX_ATTRIBUTES ];
    numAttributes = 0;
    xml = null;

    for( int i=0; i < objToRead.numAttributes(); i++ ) {
      // The limit counts every child, not only "l" children, so a 41st child of any name throws.
      if( i >= NetworkSpec.MAX_ATTRIBUTES ) throw new XmlException( "There is a maximum of 40 attributes" );
      tempAttrObj = objToRead.getAttribute( i );

      if( tempAttrObj.getName().equals( "l" ) ) {
        attr[numAttributes] = new Attribute( tempAttrObj.getAttribute( "m" ).getValue(),
                                            tempAttrObj.getAttribute( "n" ).getValue() );
        numAttributes++;
      }
      // When the element has no children, xml stays null.
      xml = objToRead.getXml();
    }
  }

  AttributeSet() { }


  /**
   * @return The total number of attributes in this set
   */
  public int size() {
    return numAttributes;
  }


  /**
   * @param attrName Name of attribute to get
   * @return Value of attribute, null if not found
   */
  String getAttributeValue( String attrName ) {
    for( int i=0; i < numAttributes; i++ ) {
      // With duplicate names, the first match wins.
      if( attr[i].getName().equals( attrName ) ) return attr[i].getValue();
    }
    return null;
  }


  /**
   * @param attrName Name of attribute to find.
   * @return Display value of attribute, null if it is not found
   */
  public synchronized String getDisplayValue( String attrName ) {
    for( int i=0; i < numAttributes; i++ ) {
      if( attr[i].getName().equals( attrName ) ) {
        // Falls back to the raw value when no display value has been set.
        if( attr[i].getDisplayValue() != null ) {
          return attr[i].getDisplayValue();
        } else {
          return attr[i].getValue();
        }
      }
    }
    return null;
  }


  /**
   * @param index Attribute to get the name for.
   * @return The name of the attribute at specified index.
   */
  public String getAttributeName( int index ) {
    // Valid indices run from 0 to size()-1.
    return attr[index].getName();
  }


  /**
   * @param index Attribute to get the value for.
   * @return The value of the attribute at specified index
   */
  public String getAttributeValue( int index ) {
    return attr[index].getValue();
  }


  /**
   * @param attrName Name of attribute whose display value is to be set
   * @param value New display value
   */
  private synchronized void setDisplayValue( String attrName, String value ) {
    for( int i=0; i < numAttributes; i++ ) {
      if( attr[i].getName().equals( attrName ) ) {
        // The returned Attribute replaces the stored one, and every attribute with this name is
        // updated.
        attr[i] = attr[i].setDisplayValue( value );
      }
    }
  }


  /**
   * Validate attributes' display values by looking them up in
   * a NetworkSpec.  Validation fails if any parameter's display
   * value is empty or cannot be found.
   *
   * @param networkSpec NetworkSpec to validate against
   * @return True if all attributes were found to be ok, false otherwise
   */
  public boolean validateAttributes( NetworkSpec networkSpec ) {
    try {
      // Only params that report hasDisplayValue are checked. Display values set before a failing
      // param stay set, and any exception also gives false.
      for( int i=0; i < networkSpec.numParams(); i++ ) {
        Param param = networkSpec.getParam(i);
        if( param.hasDisplayValue() ) {
          String displayValue = networkSpec.getDisplayValue( getAttributeValue( param.name ) );
          if( displayValue == null || displayValue.length() == 0 ) {
            return false;
          } else {
            setDisplayValue( param.name, displayValue );
          }
        }
      }
    } catch( Exception e ) {
      e.printStackTrace();
      return false;
    }

    return true;
  }


  /**
   * Return xml for this element as recorded during creation.
   * @return XML snippit which was used to create this element
   */
  public String getXml() {
    return xml;
  }
}
