/*
 * Creates a one-to-one conversation with the user the callback supplies, retrying up to a set
 * number of times. create() builds the request command and registers this object as its listener;
 * retry() or reset() then send requests. Each cache update either stores the conversation ID and
 * passes it to the callback, or records the failure and posts another retry on the callback's
 * handler. Once an ID is stored, retry, reset and later updates return early.
 */
package com.torretia.breeze2.ui.helpers;

import android.os.Handler;

import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.response.IMNewConversation;
import com.torretia.breeze2.service.Logger;

public class AutoCreateDuologue implements ECAPIRespCache.OnECAPICacheListener<IMNewConversation> {
    public interface Callback {
        void onAutoCreateDuologueFailed(ECAPIResponse lastError);
        String getUserUID();
        boolean isStarted();
        void setConvId(String convID);
        Handler getTempHandler();
    }

    /**
     * Counts requests sent since construction or the last reset; it is never capped, so it keeps
     * rising on calls past the limit.
     */
    private int connectedAttempts;
    private int maxCreateAttempts;
    /**
     * Stays empty until a valid response arrives.
     */
    private String convID = "";
    private ECAPIRespCache.CommandIMCreateOne2One<IMNewConversation> newConvCommand;
    private ECAPIRespCache<IMNewConversation> cacheIMNewConv;
    private boolean hideConversation;
    private Callback callback;
    private ECAPIResponse lastFailure = null;

    public AutoCreateDuologue(Callback callback, int maxCreateAttempts, boolean hideConversation) {
        this.callback = callback;
        this.maxCreateAttempts = maxCreateAttempts;
        this.hideConversation = hideConversation;
    }

    @Override
    public void onCacheUpdated(IMNewConversation obj) {
        log("Conversation created");
        if (!this.convID.isEmpty())
            return;

        if (!obj.isValid()) {
            log("Not valid: " + obj.error_message+" : "+obj.error_message);
            this.lastFailure = obj;
            // The retry runs later on the callback's handler, not inside this listener call.
            callback.getTempHandler().post(new Runnable() {
                @Override
                public void run() {
                    retry();
                }
            });
            return;
        }

        this.convID = obj.convID;
        log("Conversation ID is " + this.convID);
        callback.setConvId(this.convID);

        if(!callback.isStarted())
        {
            return;
        }
    }

    private void log(String msg)
    {
        Logger.get().log(3, getClass().getName(), msg);
    }

    /**
     * Must run before retry() or reset(), which dereference newConvCommand.
     */
    public void create() {
        this.newConvCommand = new ECAPIRespCache.CommandIMCreateOne2One<IMNewConversation>();
        this.newConvCommand.listenerRegister(this);
    }

    public void retry() {
        if (!this.convID.isEmpty())
            return;

        if (this.newConvCommand.isWaitingResponse())
        {
            log("Not retrying, waiting for response");
            return;
        }
        if(!callback.isStarted())
        {
            log("Not retrying, paused");
            return;
        }
        String user_uid = callback.getUserUID();

        if (user_uid == null || user_uid.isEmpty())
        {
            log("user_uid \""+user_uid+"\" not valid");
            return;
        }

        // Post-increment compare: with a limit of 3, counts 0, 1 and 2 send requests, and at 3 the
        // callback gets the last failure, which is null if none was recorded.
        if (this.connectedAttempts++ < this.maxCreateAttempts)
            this.newConvCommand.makeRequest(user_uid, this.hideConversation);
        else
            this.callback.onAutoCreateDuologueFailed(this.lastFailure);
    }

    public void reset() {
        if (!this.convID.isEmpty())
            return;

        this.connectedAttempts = 0;
        retry();
    }
}
