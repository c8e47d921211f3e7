/*
 * Activity that owns one billing controller for its lifetime. It creates the controller through
 * the factory in onCreate, forwards pause, resume and activity results to it, and detaches and
 * drops it in onDestroy. Purchase requests and availability checks reach the controller only while
 * it is set.
 */
package app.billing;

import android.content.Intent;
import android.os.Bundle;

import app.activity.BaseActivity;
import app.log.LogHelper;

public class BillingActivity extends BaseActivity {
  private BillingController mController;

  public BillingActivity() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // initialize controller
    mController = BillingControllerFactory.create(this);
  }

  @Override
  protected void onDestroy() {
    if (mController != null) {
      // Detach runs before the field is cleared so the controller can release its activity
      // reference and any connection; after this, every forwarding method sees null and does
      // nothing.
      mController.detach();
      mController = null;
    }

    super.onDestroy();
  }

  @Override
  protected void onPause() {
    if (mController != null) {
      // The controller is told before super.onPause, while on resume it is told only after
      // super.onResume has run.
      mController.onPause2();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mController != null) {
      mController.onResume2();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (mController != null) {
      mController.onActivityResult2(requestCode, resultCode, data);
    }
  }

  /**
   * requests
   */

  public final void requestLicense2(String sku) {
    // The local copy keeps the null check and the call on the same reference, even if mController
    // is cleared in between.
    final BillingController controller = mController;
    if (controller != null) {
      controller.requestLicense(sku);
    }
  }

  /**
   * other API functions
   */

  public final boolean refreshUi() {
    final BillingController controller = mController;
    // Returns false whenever no controller exists, for example after onDestroy.
    return controller == null ? false : controller.isAvailable(this);
  }

  /**
   * public API: override on special need
   */

  public void requestStoragePermission() {
    // must be overridden on need
    LogHelper.info(this,"onBillingStateChange");
  }
}
