package lib.ui.widget;

import android.content.Intent;

/**
 * Dialogs which can be managed by PendingTaskManager
 */
public interface Dismissible
{
  boolean handleBack();
  
  /**
   * Closes the dialog. OverflowPopup implements this by calling dismissPopup.
   */
  void dismiss();

  void onActivityResult(int requestCode, int resultCode, Intent data);
}
