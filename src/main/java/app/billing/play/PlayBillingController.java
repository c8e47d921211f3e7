/*
 * Implements billing on the Google Play Billing Library. The constructor builds a BillingClient,
 * connects, and on connection reads the user's in-app purchases into LicenseCache. Work that needs
 * the service is wrapped in a ConnectionCallback and run through executeWhenConnected, which runs
 * it at once while the connected flag is set and otherwise starts a new connection first. A
 * license request queries the product's details and then launches the purchase flow; its results
 * arrive in onPurchasesUpdated. A purchase counts only in PURCHASED state with a signature that
 * verifies against a key decrypted at runtime; it is then acknowledged and stored as a key built
 * from its order ID, purchase time and token.
 */
package app.billing.play;

import android.content.Context;

import app.billing.AesObfuscator;
import app.billing.BillingActivity;
import app.billing.BillingController;
import app.billing.LicenseCache;
import app.res.LocaleManager;
import app.log.LogHelper;
import app.storage.DisplayUtil;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayBillingController extends BillingController implements PurchasesUpdatedListener {
  /**
   * Null when building failed or after detach; each path checks it before use.
   */
  private BillingClient billingClient;

  // salt placeholder
  private static final byte[] publicKeyBytes = new byte[20];

  // Client variables
  private boolean connected;

  /**
   * Builds the client with pending purchases enabled and this object as the purchase listener,
   * then connects and queries purchases on success. If building throws, billingClient stays null;
   * requestLicense then shows an error and the other paths only log.
   */
  public PlayBillingController(BillingActivity activity) {
    super(activity);

    try {
      BillingClient.Builder builder = BillingClient.newBuilder(activity);
      builder.enablePendingPurchases();
      builder.setListener(this);
      billingClient = builder.build();
    }
    catch (Throwable e) {
      e.printStackTrace();
      billingClient = null;
    }

    if (billingClient != null) {
      // The initial purchase query runs from the connection callback; onFailed is not overridden
      // here, so a failed setup is only logged.
      startServiceConnection(new ConnectionCallback() {
        @Override
        public void onConnected() {
          queryPurchases2();
        }
      });
    }
    else {
      LogHelper.info(this,"initializing BillingClient failed");
    }
  }

  /**
   * Work to run once the service is connected. onFailed receives a billing response code, such as
   * SERVICE_UNAVAILABLE when startConnection throws, and does nothing unless overridden.
   */
  private static abstract class ConnectionCallback {
    public abstract void onConnected();
    public void onFailed(final int nErrorStringId) {
    }
  }

  /**
   * query
   *
   */

  private static String getPublicKey() {
    String result;
    try {
      // public key
      final String base64Data =
          "zUR7u0oqbQiPEi60/MxHLXnUwwr5Ly9XZUB+Pyg+LS0YQ0Pbc/JauVptj9CRLA8SMWuDVg2AgfF546T6gwGLR1IC8ttaukRrxvWQjoPu73KCFrHkKzatf0EoGPGML6C2kvspRmnsNw9vc8UG2a20s+nU/LuLdqA/1Z/8bhtxGxxKirMrONr8bbWyolP/pabrhw5BcFI8ZnocQmw7ZIWlp0bucdGjMJ9Q+wbsigeXGRqVq7OZNfbtogv9bxULDnAcleVBV6jMwlv3AcP18eztKU8FWmQNDc+cb1Y1CNIzGokDql3uPeiheayv10ZRiEXImJvLFAJq0/vZnJjEVhmY8wObnCWwmRNIactMpoLsdBpB0o1ohXhCF11dPnZCZ9PWPq2aIHG4h57jC/6YTT3C2Gek6eN0W9pXnP2Ak5VoOxJ7s69H8ADKbXQYQTHc6kr+Op0tnljRA/Be2qcy0UpfmagFqFOdVSAZzmFu/m9LT2xit7Repi1k07okErdhcr+GXoCpde710/i7gtU4eKDlB7ujigMFwEVVox0FXm1fOSc=";
      String password = "PASSWORD_PLACEHOLDER";
      result = AesObfuscator.decrypt(publicKeyBytes, password, base64Data);
    }
    catch (Exception e) {
      e.printStackTrace();
      return "";
    }
    return result;
  }

  /**
   * Reads the owned in-app purchases and replaces the stored license set with them, connecting
   * first if the connected flag is not set.
   */
  private void queryPurchases2() {
    ConnectionCallback callback = new ConnectionCallback() {
      @Override
      public void onConnected() {
        LogHelper.info(PlayBillingController.class, "queryPurchases(): start");
        // Checked again inside the callback because detach may have run while the connection was
        // pending.
        if (billingClient == null) {
          LogHelper.info(PlayBillingController.this, "queryPurchases(): mBillingClient == null");
          return;
        }
        if (getActivity2() == null) {
          LogHelper.info(PlayBillingController.this, "queryPurchases(): getActivity() == null");
          return;
        }

        try {
          long start = System.currentTimeMillis();
          Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
          long finish = System.currentTimeMillis();
          LogHelper.info(PlayBillingController.class, "queryPurchases(): elapsed time: " + (finish - start) + "ms");
          // 0 is BillingResponseCode.OK.
          if (purchasesResult.getResponseCode() == 0) {
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            String s = String.valueOf(purchases.size());
            LogHelper.info(PlayBillingController.class, "purchases.size(): " + s);
            String base64PublicKey = getPublicKey();
            // add only purchases
            HashMap<String, String> purchasesCache = new HashMap<>();
            // Only purchased, verified items become licenses. Pending ones are logged and left
            // out, so storeLicenses removes any license already stored for them.
            for (Purchase purchase : purchases) {
              if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (verifyPurchase(base64PublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                  // Only the first SKU of each purchase is used as the product ID.
                  String sku = purchase.getSkus().get(0);
                  boolean isAcknowledged = purchase.isAcknowledged();
                  String info = "Sku is owned: " + sku + ",isAcknowledged=" + isAcknowledged;
                  LogHelper.info(PlayBillingController.class, info);
                  // Acknowledge the purchase if it hasn't already been acknowledged.
                  acknowledgePurchase2(purchase);
                  // add license
                  String purchaseData = buildPurchaseKey(purchase);
                  purchasesCache.put(purchase.getSkus().get(0), purchaseData);
                } else {
                  String s1 = String.valueOf(purchase);
                  LogHelper.info(PlayBillingController.class, "Got a purchase: " + s1 + "; but signature is bad. Skipping...");
                }
              }
              else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                String sku = purchase.getSkus().get(0);
                String info = "Sku is pending: " + sku;
                LogHelper.info(PlayBillingController.class, info);
              }
            }
            // The result replaces all stored licenses, so products absent from this query are
            // removed; the activity's requestStoragePermission hook is called only when
            // preferences actually changed.
            if (LicenseCache.storeLicenses(getActivity2(), purchasesCache)) {
              getActivity2().requestStoragePermission();
            }
          } else {
            int response = purchasesResult.getResponseCode();
            LogHelper.warning(PlayBillingController.class, "queryPurchases() got an error response code: " + response);
          }
        }
        catch (Throwable e) {
          // Any error while querying or storing is printed and not rethrown.
          e.printStackTrace();
        }
      }
    };
    // method call
    executeWhenConnected(callback);
  }

  /**
   * resume
   *
   */

  @Override
  public void onResume2() {
    super.onResume2();
    // call when already started (not first start)
    if (billingClient != null && responseCode == BillingClient.BillingResponseCode.OK) {
      queryPurchases2();
    }
    else {
      LogHelper.info(this,"onResume(): billing service not connected");
    }
  }

  /**
   * -1 until the first setup callback; afterwards it holds the result of the latest setup,
   * successful or not.
   */
  private int responseCode = -1;

  private void showSetupError2(int nErrorStringId) {
    if (billingClient == null) {
      LogHelper.info(this, "showSetupError(): mBillingClient == null");
      return;
    }
    // BILLING_UNAVAILABLE gets the localized error text; any other code gets a short message from
    // getErrorMessage as a toast.
    if (nErrorStringId == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
      showError(722);
    }
    else {
      String message = getErrorMessage(nErrorStringId);
      showToast(message);
    }
  }

  @Override
  public void detach() {
    // Ends the connection and drops the client before the base class clears the activity, so later
    // callbacks stop at their null checks.
    if (billingClient != null) {
      try {
        LogHelper.info(this, "Closing connection");
        billingClient.endConnection();
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
      billingClient = null;
    }

    super.detach();
  }

  /**
   * other API functions
   */

  @Override
  public boolean isAvailable(final Context context) {
    // Availability here means only that the Play Store package is installed, not that billing is
    // connected.
    if (DisplayUtil.isPackageInstalled(context, "com.android.vending")) {
      return true;
    }

    return false;
  }

  /**
   * Starts a new connection on each call. On setup the callback gets onConnected or onFailed with
   * the response code; if startConnection throws, it gets onFailed with SERVICE_UNAVAILABLE.
   */
  public void startServiceConnection(final ConnectionCallback callback) {
    if (billingClient == null) {
      LogHelper.info(this,"startServiceConnection: mBillingClient == null");
      return;
    }

    try {
      billingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
          int responseCode = billingResult.getResponseCode();
          if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready. You can query purchases here.
            connected = true;
            String info = "In-app billing setup successful";
            LogHelper.info(PlayBillingController.this,info);
            if (callback != null) {
              callback.onConnected();
            }
          } else {
            String responseString = String.valueOf(responseCode);
            String info = "In-app billing setup failed: " + responseString;
            LogHelper.info(PlayBillingController.this,info);
            if (callback != null) {
              callback.onFailed(responseCode);
            }
          }
          // Stored after the callback has run, so onResume2 sees the latest setup result.
          PlayBillingController.this.responseCode = responseCode;
        }

        @Override
        public void onBillingServiceDisconnected() {
          // Clearing the flag makes the next executeWhenConnected reconnect before running its
          // work.
          connected = false;
        }
      });
    }
    catch (Exception e) {
      e.printStackTrace();
      LogHelper.info(PlayBillingController.this,"startServiceConnection: connect failed");
      if (callback != null) {
        callback.onFailed(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
      }
    }
  }

  private String getErrorMessage(int nErrorStringId) {
    // The index equals the response code: codes 0 to 8 map to fixed English text, e.g. 4 gives
    // "4:Item unavailable", while codes outside that range, such as -1, give "-1:Unknown".
    final String[] messages = "0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
    String errorMessage;

    if (0 <= nErrorStringId && nErrorStringId < messages.length) {
      // Code 7 uses a localized message instead, but only while the activity is still attached.
      if (nErrorStringId == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && getActivity2() != null) {
        errorMessage = String.valueOf(nErrorStringId) + ":" + LocaleManager.getString2(getActivity2(), 723);
      }
      else {
        // default error message
        errorMessage = messages[nErrorStringId];
      }
    }
    else {
      errorMessage = String.valueOf(nErrorStringId) + ":" + "Unknown";
    }
    return errorMessage;
  }

  /**
   * Any exception thrown during verification is logged and counts as a failed check.
   */
  private boolean verifyPurchase(final String base64PublicKey, final String signedData, final String signature) {
    boolean result = false;
    try {
      if (SignatureVerifier.verify(base64PublicKey, signedData, signature)) {
        result = true;
      }
    }
    catch (Exception e) {
      String text = String.valueOf(e);
      LogHelper.error(PlayBillingController.class, "Got an exception trying to validate a purchase: " + text);
    }
    return result;
  }

  /**
   * connected is set only by a successful setup callback and cleared on disconnect.
   */
  private void executeWhenConnected(ConnectionCallback callback) {
    if (connected) {
      callback.onConnected();
    } else {
      // try to reconnect
      startServiceConnection(callback);
    }
  }

  /**
   * Acknowledge a purchase.
   *
   * @param purchase
   *          The purchase to be acknowledged.
   */

  private void acknowledgePurchase2(Purchase purchase) {
    // Purchases that are already acknowledged are skipped; the result of acknowledging is only
    // logged.
    if (purchase.isAcknowledged() == false) {
      LogHelper.info(this,"acknowledgePurchase(): sku=" + purchase.getSkus().get(0));
      AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
      builder.setPurchaseToken(purchase.getPurchaseToken());
      AcknowledgePurchaseParams params = builder.build();
      billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
          int responseCode = billingResult.getResponseCode();
          String debugMessage = billingResult.getDebugMessage();
          String text = "acknowledgePurchase(): sku=" + purchase.getSkus().get(0) + ",responseCode=" + responseCode + ",debugMessage=" + debugMessage;
          LogHelper.info(PlayBillingController.this,text);
        }
      });
    }
  }

  /**
   * Joins order ID, purchase time and token with "|"; this string is the stored license value, and
   * the separators keep it non-empty for hasLicense.
   */
  private String buildPurchaseKey(final Purchase purchase) {
    // Just convert a Purchase object into a somehow unique key
    return purchase.getOrderId() + "|" + purchase.getPurchaseTime() + "|" + purchase.getPurchaseToken();
  }

  /**
   * Opens the purchase screen for the given details once connected; a setup failure goes to
   * showSetupError2.
   */
  private void launchBillingFlow2(SkuDetails skuDetails) {
    LogHelper.info(this,"launchBillingFlow(): skuDetails.sku=" + skuDetails.getSku());
    if (billingClient == null) {
      LogHelper.info(this, "launchBillingFlow(): mBillingClient == null");
      return;
    }
    executeWhenConnected(new ConnectionCallback() {
      @Override
      public void onConnected() {
        if (billingClient == null) {
          LogHelper.info(PlayBillingController.this, "launchBillingFlow(): request: mBillingClient == null");
          return;
        }
        if (getActivity2() == null) {
          LogHelper.info(PlayBillingController.this, "launchBillingFlow(): getActivity() == null");
          return;
        }
        LogHelper.info(PlayBillingController.class, "Launching in-app purchase flow");
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams flowParams = builder.build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(getActivity2(), flowParams);
        int responseCode = billingResult.getResponseCode();
        // A non-OK launch result is only logged; the outcome of the flow itself arrives later in
        // onPurchasesUpdated.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
          String text = "launchBillingFlow(): responseCode=" + responseCode;
          LogHelper.info(PlayBillingController.this, text);
        }
      }

      @Override
      public void onFailed(final int nErrorStringId) {
        showSetupError2(nErrorStringId);
      }
    });
  }

  @Override
  public void requestLicense(final String sku) {
    // Buys one product in two asynchronous steps: query its details, then launch the flow from the
    // details response.
    LogHelper.info(this,"requestBillingLicense(): sku=" + sku);
    if (billingClient == null) {
      LogHelper.info(this,"requestBillingLicense(): mBillingClient == null");
      // With no client the same error is shown as for unavailable billing.
      showError(722);
      return;
    }

    ConnectionCallback callback = new ConnectionCallback() {
      @Override
      public void onConnected() {
        if (billingClient == null) {
          LogHelper.info(PlayBillingController.this, "requestBillingLicense(): queryRequest: mBillingClient == null");
          return;
        }

        LogHelper.info(PlayBillingController.class, "querySkuDetailsAsync()");
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        builder.setSkusList(skuList);
        builder.setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams params = builder.build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            int responseCode = billingResult.getResponseCode();
            // Only a detail whose SKU equals the requested one launches the flow; an OK response
            // with no match does nothing.
            if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
              for (SkuDetails skuDetails : skuDetailsList) {
                String details = skuDetails.getSku();
                if (sku.equals(details)) {
                  // new request async completed: call launch purchase
                  launchBillingFlow2(skuDetails);
                  return;
                }
              }
            } else {
              // A non-OK response, or an OK one with a null list, is shown as a toast of its
              // code's message.
              String message = getErrorMessage(responseCode);
              showToast(message);
            }
          }
        });
      }

      @Override
      public void onFailed(final int nErrorStringId) {
        showSetupError2(nErrorStringId);
      }
    };

    executeWhenConnected(callback);
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // Receives the results of purchase flows launched through this client.
    int responseCode = billingResult.getResponseCode();
    if (billingClient == null) {
      LogHelper.info(this, "onPurchasesUpdated(): mBillingClient == null");
      return;
    }
    if (getActivity2() == null) {
      LogHelper.info(this, "onPurchasesUpdated(): getActivity() == null");
      return;
    }

    switch (responseCode) {
      case BillingClient.BillingResponseCode.OK:
        if (purchases == null) {
          String info = "purchases is null";
          LogHelper.info(this,info);
          return;
        }

        String s = String.valueOf(purchases.size());
        LogHelper.info(PlayBillingController.this,"purchases.size(): " + s);
        String base64PublicKey = getPublicKey();
        for (Purchase purchase : purchases) {
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (verifyPurchase(base64PublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
              String info = "Sku is owned: " + purchase.getSkus().get(0) + ",isAcknowledged=" + purchase.isAcknowledged();
              LogHelper.info(PlayBillingController.this,info);
              // Acknowledge the purchase if it hasn't already been acknowledged.
              acknowledgePurchase2(purchase);
              // add or update license
              String purchaseData = buildPurchaseKey(purchase);
              // Unlike the purchase query, each purchase updates only its own entry and leaves
              // other licenses in place.
              LicenseCache.updateLicense(getActivity2(), purchase.getSkus().get(0), purchaseData);
            }
            else {
              String s1 = String.valueOf(purchase);
              LogHelper.info(PlayBillingController.class, "Got a purchase: " + s1 + "; but signature is bad. Skipping...");
              showToast(getErrorMessage(responseCode));
            }
          }
          else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            String info = "Sku is pending: " + purchase.getSkus().get(0);
            LogHelper.info(PlayBillingController.this,info);
          }
        }
        // Returns before the shared toast at the end, so a successful update shows no message.
        return;

      case BillingClient.BillingResponseCode.USER_CANCELED:
        String info1 = "onPurchasesUpdated() - user cancelled the purchase flow - skipping";
        LogHelper.info(PlayBillingController.this,info1);
        // Cancellation falls through to the toast below, which shows "1:User Canceled".
        break;

      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        // restore purchases
        String info2 = "onPurchasesUpdated() - ITEM_ALREADY_OWNED - request queryPurchases()";
        LogHelper.info(PlayBillingController.this,info2);
        // Owned items are restored through a full purchase query and return without a toast.
        queryPurchases2();
        return;

      default:
        String result = String.valueOf(responseCode);
        // Any other code is logged and then shown by the toast below, e.g. 6 shows "6:Error".
        LogHelper.warning(PlayBillingController.this, "onPurchasesUpdated() got unknown responseCode: " + result);
    }

    showToast(getErrorMessage(responseCode));
  }
}
