// STAND-IN: this is a stand-in for the Google Play in-app billing service, NOT the real one.
// It charges nothing, talks to no server and keeps its state in this process only.
//
// Rules:
// - Billing is always supported (setup succeeds).
// - It answers details for any product id it is asked about: title "<id> (One Way)",
//   description "Stand-in product <id>.", price "$0.99". The " (One Way)" suffix is the app-name
//   suffix the game strips from titles.
// - It owns nothing by default. A purchase of a product that is not paid is declined
//   (BILLING_RESPONSE_RESULT_ERROR).
// - Only markPaid(id), called by a test, makes a product paid. A paid product is owned: it is
//   listed by getPurchases(), a purchase of it succeeds (BILLING_RESPONSE_RESULT_OK), and
//   consuming it makes it unpaid again.
// - reset() forgets every paid product (call it between tests).
package com.android.vending.billing;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String APP_NAME = "One Way";

    // Paid (owned) product id -> developer payload of its purchase.
    private static final Map<String, String> paid = new LinkedHashMap<>();

    private InAppBillingService() {
    }

    public static boolean isBillingSupported() {
        return true;
    }

    public static String getTitle(String sku) {
        return sku + " (" + APP_NAME + ")";
    }

    public static String getDescription(String sku) {
        return "Stand-in product " + sku + ".";
    }

    public static String getPrice(String sku) {
        return "$0.99";
    }

    /**
     * @return the owned products: product id -> developer payload.
     */
    public static synchronized Map<String, String> getPurchases() {
        return new LinkedHashMap<>(paid);
    }

    /**
     * Buys a product. Succeeds only for a product a test has marked paid; otherwise the payment
     * is declined.
     */
    public static synchronized int buy(String sku, String developerPayload) {
        if (!paid.containsKey(sku)) {
            return BILLING_RESPONSE_RESULT_ERROR;
        }
        paid.put(sku, developerPayload == null ? "" : developerPayload);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes an owned product, so it is no longer paid.
     */
    public static synchronized int consume(String sku) {
        if (paid.remove(sku) == null) {
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Test control: marks a product paid (owned, with an empty developer payload).
     */
    public static synchronized void markPaid(String sku) {
        if (!paid.containsKey(sku)) {
            paid.put(sku, "");
        }
    }

    /**
     * Test control: whether a product is paid (owned and not consumed).
     */
    public static synchronized boolean isPaid(String sku) {
        return paid.containsKey(sku);
    }

    /**
     * Test control: forgets every paid product.
     */
    public static synchronized void reset() {
        paid.clear();
    }
}
