/*
 * Caches parsed API responses for the whole process. Responses are kept in one HashMap per
 * ResponseType, indexed by ordinal and then by a string key, and there is one ForResultBase per
 * ForResultType. get() creates the singleton; start() registers it with StateTracker, copies the
 * current phone state and builds the maps. updateState accepts each new phone state unless its
 * counter is lower than the current one. It empties the cache when the state is not provisioned,
 * and otherwise drops IMMessages entries whose conversation has disappeared. setData and addData
 * refuse writes while the state is not provisioned.
 */
package com.torretia.breeze2.ecapi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.config.WallpaperConfig;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.forresult.ForResultBase;
import com.torretia.breeze2.forresult.ForResultType;
import com.torretia.breeze2.service.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ECAPIRequestCache implements StateListener {
    private static ECAPIRequestCache singleton = null;
    protected StateDecorator phoneState;
    private final CacheServiceUpdateHandler updateHandler = new CacheServiceUpdateHandler(this);
    /**
     * Indexed by ResponseType ordinal. Entries stay null until clearCache runs, so getData and the
     * setters rely on start() having run first.
     */
    private final Map<String, ECAPIResponse>[] responses = new HashMap[ResponseType.values().length];
    /**
     * Indexed by ForResultType ordinal; each clearCache replaces every slot with a freshly created
     * result.
     */
    private final ForResultBase[] results = new ForResultBase[ForResultType.values().length];

    private ECAPIRequestCache() {
    }

    /**
     * start() runs inside the lock, so a second caller waits until the maps are made.
     */
    public static ECAPIRequestCache get() {
        synchronized (ECAPIRequestCache.class) {
            if (singleton != null) {
                return singleton;
            }

            singleton = new ECAPIRequestCache();
            singleton.start();
        }

        return singleton;
    }

    /**
     * Never creates the instance; returns null if get() has not been called yet.
     */
    public static synchronized ECAPIRequestCache getOnly() {
        return singleton;
    }

    /**
     * Empties the response maps but leaves results and phoneState as they are, unlike clearCache.
     */
    public void onLowMemory() {
        for (Map<String, ECAPIResponse> response : responses) {
            if (response != null) {
                response.clear();
            }
        }
    }

    public void cleanup() {
        phoneState = new StateDecorator();
        clearCache();
    }

    private void clearCache() {
        log("Clearing cache");
        // Existing maps are cleared in place; new maps are created only for slots that are still
        // null, which happens on the first call.
        for (int i = 0; i < responses.length; i++) {
            if (responses[i] != null) {
                responses[i].clear();
            } else {
                responses[i] = new HashMap<>();
            }
        }

        for (int i = 0; i < results.length; i++) {
            results[i] = ForResultBase.createResult(ForResultType.values()[i]);
        }
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
        // A stale state is rejected. For example, with counter 5 stored, an incoming 4 is dropped,
        // while an incoming 5 or 6 is applied.
        if (newPhoneState.counter < phoneState.counter) {
            loge("new phone state has lower counter! existing " + phoneState.counter + " one that tries to be applied "
             + newPhoneState.counter);
            return;
        }
        phoneState = newPhoneState;
        if (!newPhoneState.isProvisioned(true)) {
            clearCache();
        } else {
            removeDeadConversationMessages(newPhoneState);
        }
    }

    private void removeDeadConversationMessages(StateDecorator phoneState) {
        Map<String, ECAPIResponse> imMessages = responses[ResponseType.IMMessages.ordinal()];
        if (imMessages == null) {
            return;
        }

        ArrayList<String> deadKeys = null;

        // keySet is a live view of the map, so keys.remove below deletes the map entry. Keys are
        // first collected into deadKeys because removing from a HashMap while iterating over its
        // keySet throws ConcurrentModificationException.
        Set<String> keys = imMessages.keySet();
        for (String key : keys) {
            if (phoneState.getIMConversation(key) == null) {
                log("Deleting conversation " + key + " from cache as no longer in state");
                if (deadKeys == null) {
                    deadKeys = new ArrayList<>();
                }
                deadKeys.add(key);
            }
        }

        if (deadKeys != null) {
            log("Deleting " + deadKeys.size() + " conversations from cache");
            for (String key : deadKeys) {
                keys.remove(key);

            }
        }
    }

    /**
     * Runs inside get()'s lock. It registers for state updates before reading the current state,
     * and clearCache runs last to build the maps.
     */
    protected void start() {
        StateTracker.get().registerSystem(this);
        phoneState = StateTracker.get().getPhoneState();

        WallpaperConfig.get().init(ECAPICommands.get());

        clearCache();
    }

    public enum ResponseType {
        IMConvDetail,
        IMMembers, IMMessages, IMConversations, IMConversationsFavorites, IMConversationsArchived, IMConversationsBlocked,
        SearchOmni,
        RecentCalls
    }

    /**
     * Bound to the main looper, so updateState runs on the main thread. Each message's obj must be
     * a StateDecorator, or the cast throws.
     */
    public static class CacheServiceUpdateHandler extends Handler {
        private final ECAPIRequestCache ECAPIRequestCache;

        public CacheServiceUpdateHandler(ECAPIRequestCache cacheService) {
            super(Looper.getMainLooper());
            this.ECAPIRequestCache = cacheService;
        }

        @Override
        public void handleMessage(Message inputMessage) {
            ECAPIRequestCache.updateState((StateDecorator)inputMessage.obj);
        }
    }

    public ECAPIResponse getData(ResponseType respType, String key) {
        return responses[respType.ordinal()].get(key);
    }

    /**
     * Replaces any existing entry outright, unlike addData, which merges.
     */
    public void setData(ResponseType respType, String key, ECAPIResponse conversations) {
        if (phoneState == null || !phoneState.isProvisioned(true)) {
            log("Not setting data while signed out");
            return;
        }
        responses[respType.ordinal()].put(key, conversations);
    }

    /**
     * On the first insert for a key, the given object is stored and notified through
     * onAddedToCache. Later calls merge it into the cached object with addNewData, so callers
     * should use the returned cached instance. Returns null while not provisioned.
     */
    public ECAPIResponse addData(ResponseType respType, String key, ECAPIResponse respInput) {
        if (phoneState == null || !phoneState.isProvisioned(true)) {
            log("Not adding data while signed out");
            return null;
        }
        if (!responses[respType.ordinal()].containsKey(key)) {
            log("creating entry for " + respType + "  key: " + key);
            responses[respType.ordinal()].put(key, respInput);
            respInput.onAddedToCache();
        } else {
            log("updating entry for " + respType + "  key: " + key);
            ECAPIResponse resp = responses[respType.ordinal()].get(key);
            resp.addNewData(respInput);
        }
        return responses[respType.ordinal()].get(key);
    }

    /**
     * Unlike the setters, this makes no provisioning check.
     */
    public void removeData(ResponseType respType, String key) {
        log("deleting entry for " + respType + " key: " + key);
        responses[respType.ordinal()].remove(key);
    }

    private void log(String msg) {
        Logger.get().log(Log.DEBUG, getClass().getName(), msg);
    }

    private void loge(String msg) {
        Logger.get().log(2, getClass().getName(), "ERROR: " + msg);
    }

    /**
     * Returns the instance created by the most recent clearCache, so holders of an older result do
     * not see the replacement.
     */
    public ForResultBase getResult(ForResultType type) {
        return results[type.ordinal()];
    }

    public String getTag() {
        return "CacheService";
    }
}
