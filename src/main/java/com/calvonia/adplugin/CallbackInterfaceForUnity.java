package com.calvonia.adplugin;

/**
 * implemented by the Unity game (AndroidJavaProxy) to receive the billing results
 */
public interface CallbackInterfaceForUnity {
    void onPurchaseResult(String sku, boolean succ, String currency, String receipt, String signature, boolean isRestore);

    void onProductPrice(String sku, String desc, String price, boolean succ);
}
