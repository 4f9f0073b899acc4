// Stand-in for Google Play in-app billing (the IabHelper of the billing sample): setup succeeds,
// the inventory holds no purchase, and a purchase flow answers unpaid, as a user who cancels
// (-1005). Consuming removes an owned item. Only a test's own call to payNextPurchase makes the
// next flow for that sku paid and owned.
package afw.vendor.payment.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** The items the store account owns, shared by every helper as on a device. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static final Set<String> paidSkus = new HashSet<String>();

    private boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only, by reflection: the next purchase flow for this sku is paid and the item becomes owned. */
    private static void payNextPurchase(String sku) {
        synchronized (owned) {
            paidSkus.add(sku);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public Inventory queryInventory() {
        synchronized (owned) {
            return new Inventory(owned);
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), queryInventory());
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        Purchase purchase = null;
        synchronized (owned) {
            if (paidSkus.remove(sku)) {
                purchase = new Purchase(sku, extraData);
                owned.put(sku, purchase);
            }
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        boolean removed;
        synchronized (owned) {
            removed = owned.remove(purchase.getSku()) != null;
        }
        if (removed) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED));
        }
    }

    /** No purchase activity is started here, so no activity result belongs to the helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
    }

    private void checkNotDisposed() throws IabAsyncInProgressException {
        if (disposed) {
            throw new IabAsyncInProgressException("IabHelper was disposed of.");
        }
    }
}
