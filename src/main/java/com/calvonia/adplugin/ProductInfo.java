/*
 * Holds one product's sku, price, currency and priceMicros as public fields.
 */
package com.calvonia.adplugin;

public class ProductInfo {
    public String sku;
    public String price;
    public String currency;
    public long priceMicros;
}
