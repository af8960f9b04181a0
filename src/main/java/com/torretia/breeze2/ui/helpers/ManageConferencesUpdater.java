/*
 * Fetches one link string through an ECAPIRespCache link command and hands it to a Callback. The
 * factory picks the link: manage conferences, manage account or add conference. The constructor
 * registers the updater as the command's listener. getManageURL marks a request as pending and
 * asks the cache for data, and onCacheUpdated delivers the URL or the error only while that mark
 * is set. cleanup passes the owner's teardown on to the command.
 */
package com.torretia.breeze2.ui.helpers;

import com.torretia.breeze2.ecapi.ECAPIRespAddConferenceUrl;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIRespManageAccount;
import com.torretia.breeze2.ecapi.ECAPIRespManageConferences;
import com.torretia.breeze2.ecapi.ECAPIRespStringBase;
import com.torretia.breeze2.ecapi.ECAPIResponse;

/*
Helper class that retrieves the "manage conferences" URL as needed
*/
public class ManageConferencesUpdater<T extends ECAPIRespStringBase> implements ECAPIRespCache.OnECAPICacheListener<T> {
    private Callback owner;
    private ECAPIRespCache.CommandGetLink<T> cacheManageConferencesLink;
    /**
     * This is set by getManageURL and cleared after every cache update. A refresh() call on its
     * own therefore updates the cache without notifying the owner.
     */
    private boolean pendingRequest;

    public static ManageConferencesUpdater<ECAPIRespManageConferences> getConferencesUpdater(Callback callback) {
        return new ManageConferencesUpdater<>(callback, new ECAPIRespCache.CommandManageConferencesLink<>());
    }
    public static ManageConferencesUpdater<ECAPIRespManageAccount> getAccountUpdater(Callback callback) {
        return new ManageConferencesUpdater<>(callback, new ECAPIRespCache.CommandManageAccountLink<>());
    }
    public static ManageConferencesUpdater<ECAPIRespAddConferenceUrl> getAddConferenceUpdater(Callback callback) {
        return new ManageConferencesUpdater<>(callback, new ECAPIRespCache.CommandAddConferenceLink<>());
    }

    private ManageConferencesUpdater(Callback callback, ECAPIRespCache.CommandGetLink<T> cache) {
        owner = callback;
        cacheManageConferencesLink = cache;
        // Registration happens here, so cache updates reach onCacheUpdated from construction on,
        // even before any request is made.
        cacheManageConferencesLink.listenerRegister(this);
    }

    public void getManageURL() {
        pendingRequest = true;
        this.refresh();
    }

    /**
     * This skips the pending flag, so an update it causes reaches the owner only if a getManageURL
     * call is still waiting.
     */
    public void refresh() {
        cacheManageConferencesLink.makeRequest();
    }

    public void cleanup() {
        cacheManageConferencesLink.onDestroy();
    }

    public interface Callback {
        void onManageURL(String url);
        void onManageURLFailed(ECAPIResponse error);
    }

    @Override
    public void onCacheUpdated(T result) {
        // Updates that arrive with no pending request are dropped. Several getManageURL calls made
        // before an update arrives are all answered by that single update, and later updates are
        // ignored.
        if (pendingRequest) {
            if (result.hasError())
                owner.onManageURLFailed(result);
            else
                owner.onManageURL(result.stringValue);
        }
        pendingRequest = false;
    }
}
