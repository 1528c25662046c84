package xmlparser;

/**
 * User-implemented class which contains the logic to automatically
 * populate GUI elements in response to user input (or perhaps perform
 * other tasks).
 */

public abstract class AutoPopulator {
  protected NetworkSpec networkSpec = null;
  protected ImageDialogDisplayer parent = null;

  /**
   * Subclasses use these protected fields to reach the spec and the dialog owner.
   */
  public AutoPopulator( NetworkSpec networkSpec, ImageDialogDisplayer parent ) {
    this.networkSpec = networkSpec;
    this.parent = parent;
  }

  /**
   * Perform any action taken after this attribute has changed.
   * @param attrName Attribute of GUI which has changed
   */
  public abstract void attributeChanged( String attrName );


  /**
   * Update attributes in the network spec.
   * @param attrNames Attribute names to add
   * @param attrValues Attribute values to add
   */
  public void updateAttributes( String [] attrNames, String [] attrValues ) {
    // Both arrays are handed to networkSpec unchanged.
    networkSpec.updateAttributes( attrNames, attrValues );
  }
}
