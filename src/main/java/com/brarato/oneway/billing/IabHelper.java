/*
 * Runs each billing operation of InAppBillingService behind listener callbacks. startSetup must
 * report success before queryInventoryAsync, consumeAsync or launchPurchaseFlow can run. Each of
 * those three checks disposed and setupDone, claims the single operation slot with flagStartAsync
 * and posts a Runnable to the main-looper handler. That Runnable calls the service, frees the slot
 * with flagEndAsync, returns early if disposed is set, and otherwise builds an IabResult and hands
 * it to the listener when one was given. queryInventoryAsync also stores its arguments so
 * refreshInventoryAsync can replay them.
 */
package com.brarato.oneway.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.List;
import java.util.Map;

/**
 * Talks to the in-app billing store. Every operation is posted to the main looper and reports its
 * result to its listener there. Only one asynchronous operation (inventory query, purchase,
 * consume) may run at a time; starting another throws IabAsyncInProgressException.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Tied to the main looper, so the service calls and every listener callback run on the main
     * thread, and a call made on the main thread returns before its posted work runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean debugLog = false;
    /**
     * Set only by a successful setup Runnable and cleared by dispose; checkSetupDone guards the
     * three operations with it.
     */
    private boolean setupDone = false;
    /**
     * Never reset once true: later startSetup and operation calls throw IllegalStateException, and
     * Runnables that see it skip their listener.
     */
    private boolean disposed = false;
    /**
     * The one-operation slot is held from flagStartAsync until the posted Runnable calls
     * flagEndAsync; asyncOperation names the holder for exception messages and is "" while the
     * slot is free.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    // The last inventory query, repeated by refreshInventoryAsync.
    private boolean lastQuerySkuDetails = true;
    /**
     * Null until the first queryInventoryAsync; addSkuDetails skips a null list.
     */
    private List<String> lastSkus;
    private List<String> lastSubsSkus;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Unlike the other listeners, this one takes the purchase before the result.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown when an asynchronous operation is started while another one is running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The store's answers are not signed, so the public key is not used.
     */
    public IabHelper(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Only a successful setup sets setupDone, so after a billing-unavailable result startSetup can
     * be called again; setup does not use the operation slot.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        logd("Starting in-app billing setup.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If dispose ran after the post, the listener is never called.
                if (disposed) return;
                IabResult result;
                if (InAppBillingService.isBillingSupported()) {
                    // setupDone is set before the listener runs, so onIabSetupFinished may start
                    // an inventory query at once.
                    setupDone = true;
                    result = new IabResult(InAppBillingService.BILLING_RESPONSE_RESULT_OK,
                            "Setup successful.");
                } else {
                    result = new IabResult(InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing unavailable.");
                }
                logd("Setup finished: " + result);
                if (listener != null) listener.onIabSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final List<String> subsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Setup is checked before the slot is claimed, so an IllegalStateException leaves the slot
        // free, and a refused start leaves the saved query untouched.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        lastQuerySkuDetails = querySkuDetails;
        lastSkus = skus;
        lastSubsSkus = subsSkus;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                // Each owned entry maps a SKU to its developer payload and becomes one Purchase.
                for (Map.Entry<String, String> owned : InAppBillingService.getPurchases().entrySet()) {
                    inventory.addPurchase(new Purchase(owned.getKey(), owned.getValue()));
                }
                // With querySkuDetails false the inventory holds purchases only, and getSkuDetails
                // returns null for every SKU.
                if (querySkuDetails) {
                    addSkuDetails(inventory, skus);
                    addSkuDetails(inventory, subsSkus);
                }
                // The slot is freed before the listener runs, so onQueryInventoryFinished can
                // start a consume or purchase without IabAsyncInProgressException.
                flagEndAsync();
                if (disposed) return;
                IabResult result = new IabResult(InAppBillingService.BILLING_RESPONSE_RESULT_OK,
                        "Inventory refresh successful.");
                logd("Inventory query finished: " + result);
                if (listener != null) listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Repeats the last inventory query (e.g. after the store reports updated purchases).
     */
    public void refreshInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Before any query this passes querySkuDetails true with both lists null, so the refreshed
        // inventory lists owned purchases and no details. It goes through the same setup and slot
        // checks as a direct query.
        queryInventoryAsync(lastQuerySkuDetails, lastSkus, lastSubsSkus, listener);
    }

    /**
     * The store is asked to consume by SKU alone; the purchase's payload is not sent.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                int response = InAppBillingService.consume(purchase.getSku());
                flagEndAsync();
                if (disposed) return;
                IabResult result;
                // Only the OK code counts as success; any other code is passed through unchanged,
                // and IabResult.isSuccess treats 0 as success.
                if (response == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
                } else {
                    result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                }
                logd("Consume finished: " + result);
                if (listener != null) listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Buys a product. The store answers without a screen of its own, so the result comes to the
     * listener directly and requestCode is not used.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener,
                                   final String payload)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        logd("Purchasing " + sku + ".");
        handler.post(new Runnable() {
            @Override
            public void run() {
                int response = InAppBillingService.buy(sku, payload);
                flagEndAsync();
                if (disposed) return;
                IabResult result;
                Purchase purchase = null;
                // A Purchase exists only on OK. On any other code the listener gets null with a
                // "Payment declined" result carrying the store's code, which BillingTest expects
                // to be 6 for an unpaid SKU.
                if (response == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Success");
                    // A null payload becomes "", so purchases made here never carry a null
                    // payload; purchases read back by an inventory query carry whatever the
                    // service returned.
                    purchase = new Purchase(sku, payload == null ? "" : payload);
                } else {
                    result = new IabResult(response, "Payment declined");
                }
                logd("Purchase finished: " + result);
                if (listener != null) listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * No store screen is ever started, so no activity result belongs to this helper.
     *
     * @return false: the caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Refused while an operation holds the slot. Otherwise it needs no prior setup and makes the
     * helper permanently unusable, so a new IabHelper is needed afterwards.
     */
    public void dispose() throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                    + asyncOperation + ") is in progress.");
        }
        logd("Disposing.");
        setupDone = false;
        disposed = true;
    }

    /**
     * A SKU in both lists is looked up twice, and its second entry replaces the first in the
     * inventory map.
     */
    private void addSkuDetails(Inventory inventory, List<String> skus) {
        if (skus == null) return;
        for (String sku : skus) {
            inventory.addSkuDetails(sku, new SkuDetails(InAppBillingService.getTitle(sku),
                    InAppBillingService.getDescription(sku), InAppBillingService.getPrice(sku)));
        }
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IAB helper was disposed of.");
    }

    /**
     * Disposal is checked first, so a disposed helper reports that rather than "not set up", which
     * dispose would also cause.
     */
    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: "
                    + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logd("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logd("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void logd(String message) {
        if (debugLog) Log.d(TAG, message);
    }
}
