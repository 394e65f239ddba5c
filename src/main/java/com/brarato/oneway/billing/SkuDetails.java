/*
 * Holds one product's title, description and price strings, as IabHelper reads them from
 * InAppBillingService, stored in an Inventory under the product's SKU.
 */
package com.brarato.oneway.billing;

/**
 * The store's listing of a product.
 */
public class SkuDetails {
    private final String title;
    private final String description;
    private final String price;

    SkuDetails(String title, String description, String price) {
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
