/*
 * Keeps the chat wallpaper setting in one shared instance and tells registered listeners when it
 * changes. init asks for the stored value once through ECAPICommands. The reply arrives in
 * MyHandler, which sets current and notifies listeners, and falls back to the default when the
 * reply is missing, has an error or is out of range. set writes a new value and notifies listeners
 * at once. Listeners are held weakly, so each stays registered only while something else still
 * references it.
 */
package com.torretia.breeze2.config;

import android.os.Handler;
import android.os.Message;

import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIRespSettingLong;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.service.Logger;

import java.util.WeakHashMap;

public class WallpaperConfig {
    public interface Callback {
        void onWallpaperChange(Ecapi.ECAPIChatWallpaper ecapiChatWallpaper);
    }

    private static final WallpaperConfig instance = new WallpaperConfig();
    private static final Ecapi.ECAPIChatWallpaper DEFAULT_WALLPAPER = Ecapi.ECAPIChatWallpaper.TORRETIA;
    private Ecapi.ECAPIChatWallpaper current = null;
    /**
     * Makes init run once; later calls do nothing, even if the first fetch failed.
     */
    private boolean startedFetch = false;
    /**
     * Created on the first addCallback and null until then.
     */
    private WeakHashMap<Callback, Object> callbacks = null;

    private WallpaperConfig() {
    }

    public static WallpaperConfig get() {
        return WallpaperConfig.instance;
    }

    public void init(ECAPICommands commands) {
        if (this.startedFetch) return;
        this.startedFetch = true;
        commands.requestSettingsGetLong(Ecapi.ECAPISettingKey.CHAT_WALLPAPER, new MyHandler());
    }

    private static void log(int level, String message) {
        Logger.get().log(level, WallpaperConfig.class.getName(), message);
    }

    private void callCallbacks() {
        if (callbacks == null) return;
        for(Callback cb : callbacks.keySet()) {
            cb.onWallpaperChange(current);
        }
    }

    /**
     * A new listener gets the current value at once if it is known, otherwise it waits for the
     * fetch reply.
     */
    public void addCallback(Callback callback) {
        if (callbacks == null) {
            callbacks = new WeakHashMap<Callback, Object>();
        }
        callbacks.put(callback, null);
        if (this.current != null) {
            callback.onWallpaperChange(current);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void set(Ecapi.ECAPIChatWallpaper value, ECAPICommands commands) {
        // Stored as the enum ordinal, the same encoding the fetch decodes. The local value is
        // updated without waiting for a reply.
        commands.actionSettingsSet(Ecapi.ECAPISettingKey.CHAT_WALLPAPER, value.ordinal());
        this.current = value;
        this.callCallbacks();
    }

    /**
     * Created with no Looper argument in init, so replies are handled on the looper of the thread
     * that called init.
     */
    private class MyHandler extends Handler {
        private MyHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply with no payload counts as a failed fetch and uses the default.
            if (msg.obj == null) {
                WallpaperConfig.log(2, "Getting settings failed!");
                WallpaperConfig.this.current = DEFAULT_WALLPAPER;
                callCallbacks();
                return;
            }
            ECAPIRespSettingLong resp = (ECAPIRespSettingLong) msg.obj;
            if (resp.hasError()) {
                WallpaperConfig.log(2, "Getting settings failed: " + resp.error_code + " : \"" + resp.error_message + "\"");
                WallpaperConfig.this.current = DEFAULT_WALLPAPER;
            } else {
                // A negative value means unset; values beyond the known wallpapers also fall back
                // to the default, and the rest are used as an enum ordinal.
                if (resp.value < 0 || resp.value >= Ecapi.ECAPIChatWallpaper.values().length) {
                    WallpaperConfig.this.current = DEFAULT_WALLPAPER;
                    WallpaperConfig.log(3, "Using default wallpaper setting " + String.valueOf(current));
                } else {
                    WallpaperConfig.this.current = Ecapi.ECAPIChatWallpaper.values()[(int) resp.value];
                    WallpaperConfig.log(3, "Fetched wallpaper setting: " + String.valueOf(current));
                }
            }
            callCallbacks();
        }
    }
}
