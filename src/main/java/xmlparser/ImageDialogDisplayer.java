package xmlparser;

import javax.swing.JDialog;

/**
 * Interface which must be implemented to allow "ImageDialogs" to display,
 * and to receive notification when they close.
 */

public interface ImageDialogDisplayer {
  /**
   * Implementers must extend JDialog, because ImageDialog casts them to one.
   */
  public void setImageDisplayDialog( JDialog imageDisplayDialog );
  public void imageDisplayDialogClosed();
}
