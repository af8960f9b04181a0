/*
 * Holds a one-time flag saying whether this run was the app's first start, and delivers it to
 * callbacks on the main thread. set() records the value once and posts it to the listeners added
 * before then. addListener() called after set() posts the stored value straight away instead of
 * queueing the callback.
 */
package com.torretia.breeze2.service;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class FirstStartTracker {
    private static FirstStartTracker instance = new FirstStartTracker();
    private ArrayList<Callback> listeners = new ArrayList<>();
    private boolean wasFirstStart;
    private boolean hasSet;

    private FirstStartTracker() {
    }

    public static FirstStartTracker getInstance() {
        return instance;
    }

    public synchronized void set(final boolean wasFirstStart) {
        // Only the first call's value is kept; later calls are ignored.
        if (hasSet) {
            return;
        }

        hasSet = true;

        Logger.get().log(3, getClass().getSimpleName(), "Was first startup = " + wasFirstStart);

        this.wasFirstStart = wasFirstStart;

        // Snapshot taken under the lock, so the posted loop iterates a fixed array.
        final Callback[] list = listeners.toArray(new Callback[0]);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Callback c : list) {
                    c.onFirstStartKnown(wasFirstStart);
                }
            }
        });
    }

    public synchronized void addListener(final Callback cb) {
        if (hasSet) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.onFirstStartKnown(wasFirstStart);
                }
            });
        } else {
            listeners.add(cb);
        }
    }

    interface Callback {
        void onFirstStartKnown(boolean wasFirstStart);
    }
}
