/*
 * Base for store-specific billing controllers, each bound to one BillingActivity. Subclasses
 * implement the license request and the availability check and may override the empty lifecycle
 * hooks. They report problems through showError and showToast, which fall back to logging once
 * detach has cleared the activity reference.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;

import app.activity.BaseActivity;
import app.res.LocaleManager;
import app.log.LogHelper;

import lib.ui.widget.ResultDispatcher;

public abstract class BillingController {
  /**
   * Set by the constructor and cleared by detach; every use must allow for null.
   */
  private BillingActivity activity;

  public BillingController(BillingActivity activity) {
    this.activity = activity;
  }

  public final BillingActivity getActivity2() {
    return activity;
  }

  public void detach() {
    activity = null;
  }

  /**
   * request
   */

  public abstract void requestLicense(String sku);

  /**
   * app lifecycle callbacks
   */

  public void onPause2() {

  }

  public void onResume2() {

  }

  public void onActivityResult2(int requestCode, int resultCode, Intent data) {

  }

  /**
   * other API functions
   */
  public abstract boolean isAvailable(Context context);

  /**
   * Looks up the localized string for the given resource number and shows it through the
   * activity's error handler.
   */
  protected final void showError(int nError) {
    final BaseActivity activity = this.activity;
    if (activity != null) {
      activity.onError(LocaleManager.getString2(activity, nError), null, null);
    }
    else {
      LogHelper.error(this, "showError: mActivity == null: " + nError);
    }
  }

  /**
   * The local copy keeps the null check and the dispatch on the same reference.
   */
  protected final void showToast(String s) {
    final BillingActivity activity = this.activity;
    if (activity != null) {
      ResultDispatcher.dispatchResult(activity, s, false);
    }
    else {
      LogHelper.error(this, "showToast: mActivity == null: " + s);
    }
  }
}
