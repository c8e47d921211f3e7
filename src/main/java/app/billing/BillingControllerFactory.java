/*
 * Creates the billing controller for an activity, which is always a PlayBillingController.
 */
package app.billing;

import app.billing.play.PlayBillingController;

public class BillingControllerFactory {
  public static BillingController create(BillingActivity activity) {
    return new PlayBillingController(activity);
  }
}
