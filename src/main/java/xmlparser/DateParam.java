/*
 * Date parameter with no display-value lookup; it builds the date input GUI and the date-range
 * query GUI.
 */
package xmlparser;

public class DateParam extends Param {
  public DateParam( XmlObject objToRead ) { }

  public boolean hasDisplayValue() { return false; }

  public ParamInputGui createInputGui( AutoPopulator autoPopulator ) {
    return new DateParamInputGui( this, autoPopulator );
  }

  public ParamQueryGui createQueryGui() {
    return new DateParamQueryGui( this );
  }
}
