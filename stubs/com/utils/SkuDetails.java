/*
 * Stand-in for the in-app billing helper's product details, made from a Play product object
 * of the store's catalog.
 */
package com.utils;

import org.json.JSONObject;

/**
 * Keeps no title or description, which the helper's own SkuDetails also reads from the product
 * JSON.
 */
public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(JSONObject product) {
        sku = product.optString("productId");
        type = product.optString("type");
        price = product.optString("price");
        priceAmountMicros = product.optLong("price_amount_micros");
        priceCurrencyCode = product.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
