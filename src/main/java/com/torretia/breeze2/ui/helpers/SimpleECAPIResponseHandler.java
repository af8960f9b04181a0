/*
 * An Android Handler that routes an ECAPI response message to a Callback: a null or error response
 * goes to onError, and any other goes to onSuccess. The callback is held through a WeakReference,
 * so a pending reply does not keep it alive. Once it has been collected, the optional lostCallback
 * is used instead, and with neither the message is dropped.
 */
package com.torretia.breeze2.ui.helpers;

import android.os.Handler;
import android.os.Message;

import com.torretia.breeze2.ecapi.ECAPIResponse;

import java.lang.ref.WeakReference;

/**
 * A handler that looks out for either type of response
 * If the response has an error or is null,
 * then the onError callback is called with the object
 * Otherwise onSuccess is called
 */
public class SimpleECAPIResponseHandler<T extends com.torretia.breeze2.ecapi.ECAPIResponse> extends Handler {
    /**
     * A shared handler whose callbacks do nothing, for requests whose result is not needed.
     */
    public static SimpleECAPIResponseHandler<ECAPIResponse> nullResponseHandler =
            new SimpleECAPIResponseHandler<>(new SimpleECAPIResponseHandler.Callback<ECAPIResponse>() {
                @Override
                public void onError(ECAPIResponse what) { }
                @Override
                public void onSuccess(ECAPIResponse what) { }
            });

    private final WeakReference<Callback<T>> reference;
    /**
     * Held strongly, unlike the primary callback, so it survives garbage collection.
     */
    private Callback lostCallback;

    SimpleECAPIResponseHandler(Callback<T> callback, Callback<T> lostCallback) {
        reference = new WeakReference<>(callback);
        this.lostCallback = lostCallback;
    }
    public SimpleECAPIResponseHandler(Callback<T> callback) {
        this(callback, null);
    }

    public void setLostCallback(Callback<T> lostCallback) {
        this.lostCallback = lostCallback;
    }

    @Override
    public void handleMessage(Message msg) {
        Callback callback = reference.get();
        if (callback == null) {
            callback = lostCallback;
        }
        if (callback == null) {
            return;
        }
        if (msg.obj == null) {
            callback.onError(null);
        } else {
            // A non-null obj must be an ECAPIResponse, because of the cast.
            ECAPIResponse obj = (ECAPIResponse) msg.obj;
            if (obj.hasError()) {
                callback.onError(obj);
            } else {
                callback.onSuccess(obj);
            }
        }
    }

    public interface Callback<T> {
        void onError(T response);
        void onSuccess(T response);
    }
}
