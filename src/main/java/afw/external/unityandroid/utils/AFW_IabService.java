/*
 * Wraps an in-app billing helper as a small state machine and reports progress to one listener
 * through events. startSetup creates the helper and, once setup succeeds, queries the inventory
 * asynchronously; onQueryInventoryFinished stores that inventory, sets READY and fires
 * INITIALIZED. purchase and consume run only in READY, and their callbacks store the IabResult,
 * last purchase and success flag before firing an event, so listeners read the outcome through the
 * getters while the event is being handled. A successful in-app purchase is consumed straight
 * away, and the remembered SKU decides whether the consume ends as PURCHASE or CONSUME.
 */
package afw.external.unityandroid.utils;

import afw.external.unityandroid.interfaces.AFW_IActivityEventListener;
import afw.vendor.payment.utils.IabHelper;
import afw.vendor.payment.utils.IabResult;
import afw.vendor.payment.utils.Inventory;
import afw.vendor.payment.utils.Purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class AFW_IabService implements AFW_IActivityEventListener,IabHelper.QueryInventoryFinishedListener,IabHelper.OnIabPurchaseFinishedListener,IabHelper.OnConsumeFinishedListener {

    private static final String TAG = "AFW_IabService";
    public static final int REQUEST_CODE = 10001;

    private Context _context = null;
    /**
     * Lets the anonymous setup callback pass this service as the inventory listener; _initProps
     * clears it.
     */
    private AFW_IabService _self = null;

    private IabHelper _iabHelper = null;
    private Inventory _inventory = null;

    private State _status = State.NONE;
    private IabResult _iabResult = null;
    /**
     * SKU of an in-app purchase in progress, or empty. The consume paths compare against it to
     * choose PURCHASE, for a consume that completes a purchase, or CONSUME.
     */
    private String _inappSku = "";
    /**
     * Payload expected back on the purchase; verifyDeveloperPayload compares against it.
     */
    private String _payload = "";

    private boolean _lastActionSuccess = false;
    private Purchase _lastPurchase = null;


    private AFW_IabServiceEventListener _listener;


    public static final String TEST_PRODUCT_PURCHASED = "android.test.purchased";
    public static final String TEST_PRODUCT_CANCELD = "android.test.canceled";
    public static final String TEST_PRODUCT_REFUNDED = "android.test.refunded";
    public static final String TEST_PRODUCT_ITEM_UNAVALIABLE = "android.test.item_unavaliable";


    static public enum ItemType {
        INAPP, SUBSCRIPTION
    }

    static public  enum State {
        NONE, SETUP, READY, PURCHASING, CONSUMING
    }

    public enum EventType {
    INITIALIZED, PURCHASE, PURCHASE_PROGRESS,CONSUME
}


    public void setIabServiceListener(AFW_IabServiceEventListener listener) {
        _listener = listener;
    }

    public Purchase getLastPurchase() {
        return _lastPurchase;
    }

    public Purchase getPurchase(String sku) {
        return _inventory == null ? null : _inventory.getPurchase(sku);
    }

    public IabResult getIabResult() {
        return _iabResult;
    }



    /**
     * True for READY, PURCHASING and CONSUMING. False before a successful inventory query and
     * after destroy.
     */
    public boolean isReady() {
        return (_status == State.NONE || _status == State.SETUP) ? false : true;
    }

    public boolean isSuccess() {
        return _lastActionSuccess;
    }


    public void destroy() {

        _initProps();
    }

    /**
     * Disposes the helper, ignoring an async-in-progress error, and resets the per-session fields.
     * _listener, _context and _iabResult keep their values.
     */
    private void _initProps() {

        if (_iabHelper != null) {
            try {
                _iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {

            }
        }
        _lastPurchase = null;
        _lastActionSuccess = false;
        _status = State.NONE;
        _inappSku = "";
        _payload = "";
        _self = null;
        _inventory = null;
        _iabHelper = null;
    }

    /**
     * Hands activity results to the helper so that a launched purchase flow can finish. Returns
     * false when there is no helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return _iabHelper == null ? false : _iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean handleRequestPermissions(int requestCode,String[] permissions,int[] grantResults){
        return false;
    }

    protected void _dispachEvent(AFW_IabService.EventType eventName) {

        if (_listener != null) {
            _listener.onIabServiceEvent(eventName, this);
        }
    }



    /**
     * Does nothing once ready; otherwise it first discards any earlier helper. If setup fails, or
     * the helper is busy, the status stays NONE and no event fires.
     */
    public void startSetup(Context context, String deviceKey) {

        if (!isReady()) {

            _initProps();

            _context = context;
            _self = this;
            _iabHelper = new IabHelper(context, deviceKey);
            _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG,"ARIT-PURCHASE onIabSetupFinished");
                    if (result.isSuccess()) {
                        try {
                            _iabHelper.queryInventoryAsync(_self);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                        }
                    }
                }
            });
        }
    }

    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        // A failed query still fires INITIALIZED, but isReady and isSuccess stay false, which is
        // how the listener sees the failure.
        if (result.isFailure()) {

            _dispachEvent(AFW_IabService.EventType.INITIALIZED);

            return;
        }
        _inventory = inventory;
        _iabResult = result;
        _lastActionSuccess = true;
        _status = State.READY;

        getAllPurchases();

        _dispachEvent(AFW_IabService.EventType.INITIALIZED);
    }


    /**
     * Refreshes the inventory on the calling thread. Any exception returns false and keeps the
     * previous inventory.
     */
    public boolean queryInventorySync() {
        boolean ret = false;
        if (!isReady() || _iabHelper == null) {

            ret = false;
        } else {
            try {
                _inventory = _iabHelper.queryInventory();
                ret = true;
            } catch (Exception ex) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * A null payload on the purchase counts as empty, so it matches a purchase that was started
     * with a null or empty payload.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        if (p == null) {
            return false;
        }
        String actual = p.getDeveloperPayload();
        return _payload.equals(actual == null ? "" : actual);
    }

    public void getAllPurchases() {

        List<Purchase> ps = _inventory.getAllPurchases();
        for (Purchase p : ps) {

        }
    }

    public void getProducts() {


    }


    /**
     * Ignored unless READY. Only INAPP items record their SKU, and that later makes
     * onIabPurchaseFinished consume them; subscriptions leave it empty. If the helper is busy,
     * PURCHASE fires at once with isSuccess false.
     */
    public void purchase(Activity act, String productId, int requestCode, String payload, ItemType itemType) {
        if (_status != State.READY) {

            return;
        }
        _lastPurchase = null;
        _lastActionSuccess = false;
        _status = State.PURCHASING;
        getAllPurchases();

        try {

            if (itemType == ItemType.INAPP) {
                _inappSku = productId;
            } else {
                _inappSku = "";
            }
            _payload = payload == null ? "" : payload;
            _iabHelper.launchPurchaseFlow(act, productId, requestCode, this, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            _inappSku = "";
            _dispachEvent(AFW_IabService.EventType.PURCHASE);
        }


    }

    /**
     * On failure or a payload mismatch, it falls through and fires PURCHASE with isSuccess false.
     * A purchase of the remembered in-app SKU first fires PURCHASE_PROGRESS, with getLastPurchase
     * returning it, then starts an async consume whose callback fires the final PURCHASE. Any
     * other successful purchase ends at once as a successful PURCHASE.
     */
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        _iabResult = result;

        if (result.isFailure() || !verifyDeveloperPayload(info)) {

        } else {

            _status = State.READY;
            String sku = info.getSku();
            if (_inappSku.equals(sku)) {

                _lastPurchase = info;
                _dispachEvent(AFW_IabService.EventType.PURCHASE_PROGRESS);
                // Cleared after the progress event so that the consume outcome, not the purchase
                // itself, sets the final result.
                _lastPurchase = null;
                _lastActionSuccess = false;
                _status = State.CONSUMING;
                try {
                    _iabHelper.consumeAsync(info, this);
                    return;
                } catch (IabHelper.IabAsyncInProgressException e) {
                    _status = State.READY;
                    _dispachEvent(AFW_IabService.EventType.PURCHASE);
                    return;
                }
            } else {

                _lastActionSuccess = true;
                _lastPurchase = info;
            }
        }
        _inappSku = "";
        _status = State.READY;

        _dispachEvent(AFW_IabService.EventType.PURCHASE);
    }


    /**
     * Ignored unless READY. Consumes the inventory's purchase of this product. If there is no such
     * purchase, or the helper is busy, it returns to READY and fires at once with isSuccess false:
     * PURCHASE when the product is the remembered in-app SKU, otherwise CONSUME.
     */
    public void consume(String productId) {
        if (_status != State.READY) {

            return;
        }
        _lastPurchase = null;
        _lastActionSuccess = false;
        _status = State.CONSUMING;
        getAllPurchases();

        Purchase p = getPurchase(productId);

        if (p != null) {
            try {

                _iabHelper.consumeAsync(p, this);
                return;
            } catch (IabHelper.IabAsyncInProgressException e) {

            }
        }

        _status = State.READY;

        if (_inappSku.equals(productId)) {
            _dispachEvent(AFW_IabService.EventType.PURCHASE);
        } else {
            _dispachEvent(AFW_IabService.EventType.CONSUME);
        }
    }

    /**
     * Reached from both purchase and consume. A match on _inappSku sends the automatic
     * post-purchase consume to PURCHASE and a direct consume to CONSUME. The SKU is cleared only
     * after the event has been dispatched.
     */
    public void onConsumeFinished(Purchase p, IabResult mResult) {


        _iabResult = mResult;
        if (mResult.isSuccess()) {

            _lastPurchase = p;
            _lastActionSuccess = true;
        }

        _status = State.READY;

        if (_inappSku.equals(p.getSku())) {
            _dispachEvent(AFW_IabService.EventType.PURCHASE);
        } else {
            _dispachEvent(AFW_IabService.EventType.CONSUME);
        }
        _inappSku = "";
    }

    public interface AFW_IabServiceEventListener {
        void onIabServiceEvent(AFW_IabService.EventType eventType, AFW_IabService iabService);
    }
}
