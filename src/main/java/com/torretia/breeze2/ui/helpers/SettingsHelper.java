/*
 * Caches the ALWAYS_SHOW_DEBUG_OPTIONS boolean from the ECAPI service in a singleton built at
 * class load, whose constructor requests the value once. The reply is handled on the main looper,
 * where it records the value and notifies registered callbacks. Until a successful reply arrives,
 * getAlwaysShowDebugOptions returns false and setShowDebugOptions does nothing. After that,
 * setShowDebugOptions sends new values to the service and notifies the same callbacks.
 */
package com.torretia.breeze2.ui.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIRespSettingBoolean;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.activities.DebugOptions;

import java.util.HashSet;
import java.util.Set;

public class SettingsHelper {
    /**
     * Set only by a successful reply. It gates setShowDebugOptions, so a local write cannot run
     * before the service's value is known.
     */
    private static boolean gotAlwaysShowDebugOptions = false;
    private static boolean alwaysShowDebugOptions = false;
    private static final SettingsHelper instance = new SettingsHelper();

    public interface AlwaysShowDebugOptionsCallback {
        void onAlwaysShowDebugOptions(boolean on);
    }

    private Set<AlwaysShowDebugOptionsCallback> alwaysShowDebugOptionsCallbacks = null;

    private SettingsHelper() {
        // Ask for the setting once from the service and save it
        ECAPICommands.get().requestSettingsGetBoolean(Ecapi.ECAPISettingKey.ALWAYS_SHOW_DEBUG_OPTIONS,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        ECAPIRespSettingBoolean resp = (ECAPIRespSettingBoolean) msg.obj;
                        // On error the flag stays unset and the request is not repeated, so
                        // setShowDebugOptions stays a no-op.
                        if (resp.hasError()) {
                            Logger.get().log(2,
                                    DebugOptions.class.getSimpleName(),
                                    "Could not get config ALWAYS_SHOW_DEBUG_OPTIONS: " + resp.error_code + " : " + resp.error_message);
                        } else {
                            gotAlwaysShowDebugOptions = true;
                            alwaysShowDebugOptions = resp.value;
                            callCallbacks();
                        }
                    }
                });
    }

    public static SettingsHelper getInstance(){
        return instance;
    }

    /**
     * @param callback is optional and will be called back when the setting changes
     * @return the current value of the setting which may change at any time.
     */
    public boolean getAlwaysShowDebugOptions(AlwaysShowDebugOptionsCallback callback) {
        // The set is created on the first registration and holds each callback object once, so
        // registering it twice still gives a single notification.
        if (callback != null) {
            if (alwaysShowDebugOptionsCallbacks == null) {
                alwaysShowDebugOptionsCallbacks = new HashSet<>();
            }
            alwaysShowDebugOptionsCallbacks.add(callback);
        }
        return alwaysShowDebugOptions;
    }

    public void unregisterShowDebugOptions(AlwaysShowDebugOptionsCallback callback) {
        if (alwaysShowDebugOptionsCallbacks != null) {
            alwaysShowDebugOptionsCallbacks.remove(callback);
        }
    }

    public void setShowDebugOptions(boolean showDebugOptions) {
        if (!gotAlwaysShowDebugOptions)
            return;
        if (alwaysShowDebugOptions == showDebugOptions)
            return;
        // The local value and the callbacks are updated right after sending, without waiting for
        // any reply from the service.
        ECAPICommands.get().actionSettingsSet(Ecapi.ECAPISettingKey.ALWAYS_SHOW_DEBUG_OPTIONS, showDebugOptions);
        alwaysShowDebugOptions = showDebugOptions;
        callCallbacks();
    }

    private void callCallbacks() {
        if (alwaysShowDebugOptionsCallbacks != null) {
            // Iterating over a copy lets a callback unregister itself during notification without
            // a ConcurrentModificationException.
            for (AlwaysShowDebugOptionsCallback cb : alwaysShowDebugOptionsCallbacks.toArray(new AlwaysShowDebugOptionsCallback[0])) {
                cb.onAlwaysShowDebugOptions(alwaysShowDebugOptions);
            }
        }
    }
}
