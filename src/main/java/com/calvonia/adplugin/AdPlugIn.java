/*
 * Holds the plug-in's process-wide static state: which engine gets results, the Unity callback,
 * the activity, the advertising id, and flags that record whether Tenjin, GameAnalytics and
 * server-checked debug purchases are in use. initTenjin and initGameAnalytics pass the activity
 * stored by init to the SDKs, so init has to run first; before it, they receive null. The getters
 * only report what the init and set calls recorded. getFirebaseCfgLong reads Remote Config
 * directly each time it is called.
 */
package com.calvonia.adplugin;

import android.app.Activity;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tenjin.android.TenjinSDK;

public class AdPlugIn {
    public static CallType call_type = null;
    public static CallbackInterfaceForUnity callbackinterfaceforunity = null;

    private static Activity activity = null;
    /**
     * volatile because the background thread started in init writes it while other threads read
     * it. It stays null until that fetch succeeds, and stays null for good if the fetch throws.
     */
    private static volatile AdvertisingIdClient.Info advertisInfo = null;
    private static boolean isUseTenjin = false;
    private static boolean isTenjinInitSuccess = false;
    private static String tenjinApiKey = "";
    private static boolean isUseGameAnalytics = false;
    private static boolean isDebugPurchaseWithServer = false;

    /**
     * implemented by the Cocos2d-x game
     */
    public static native void nativePurchaseID(String sku, boolean succ, boolean isRestore);

    public static native void nativeGetProductPrice(String sku, String desc, String price, boolean succ);

    /**
     * Returns at once; getAdvertisInfo gives null until the started thread has stored the result.
     */
    public static void init(Activity act){
        activity = act;
        // the advertising id service may not be called on the main thread
        new Thread(){
            public void run(){
                try {
                    advertisInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                }catch (Exception e){
                    Log.e("AdPlugIn", "get advertising id failed:" + e.toString());
                }
            }
        }.start();
    }

    public static AdvertisingIdClient.Info getAdvertisInfo(){
        return advertisInfo;
    }

    public static void initTenjin(String apiKey){
        TenjinSDK.getInstance(activity, apiKey).connect();
        tenjinApiKey = apiKey;
        isUseTenjin = true;
        // Both flags are set only after connect returns, so an exception from the SDK leaves them
        // false.
        isTenjinInitSuccess = true;
    }

    public static boolean getIsUseTenjin(){
        return isUseTenjin;
    }

    public static boolean getIsTenjinInitSuccess(){
        return isTenjinInitSuccess;
    }

    public static String getTenjinApiKey(){
        return tenjinApiKey;
    }

    public static void initGameAnalytics(String gameKey, String secretKey){
        GameAnalytics.initializeWithGameKey(activity, gameKey, secretKey);
        isUseGameAnalytics = true;
    }

    public static boolean getIsUseGameAnalytics(){
        return isUseGameAnalytics;
    }

    public static void setIsDebugPurchaseWithServer(boolean debug){
        isDebugPurchaseWithServer = debug;
    }

    public static boolean getIsDebugPurchaseWithServer(){
        return isDebugPurchaseWithServer;
    }

    public static long getFirebaseCfgLong(String key){
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }
}
