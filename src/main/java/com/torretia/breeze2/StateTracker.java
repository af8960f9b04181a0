/*
 * A process-wide singleton that keeps the latest StateDecorator and forwards every accepted update
 * to three groups of listeners. System listeners are held strongly in a copy-on-write list.
 * Ordinary and fragment listeners are held through Registration objects, which keep only a weak
 * reference, in insertion-ordered sets. onUpdate stores the update and then notifies system,
 * ordinary and fragment listeners, in that order. Registrations whose listener has been
 * garbage-collected are dropped while notifying.
 */
package com.torretia.breeze2;

import android.os.Handler;
import android.os.Looper;

import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StateTracker {
    private static final StateTracker instance = new StateTracker();
    public static StateTracker get() { return instance; }

    private final LinkedHashSet<Registration> listeners = new LinkedHashSet<>();
    private final LinkedHashSet<Registration> fragmentListeners = new LinkedHashSet<>();
    private final CopyOnWriteArrayList<StateListener> systemListeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as an empty decorator, so getPhoneState has a value before the first update arrives.
     */
    private StateDecorator phoneState = new StateDecorator();

    public void forceStateUpdate() {
        // Replays the current state on the main thread. Its counter equals the stored one, so
        // onUpdate accepts it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onUpdate(getPhoneState());
            }
        });
    }

    private StateTracker() {
    }

    void onUpdate(StateDecorator update) {
        // Reject updates older than the current state
        if (null == phoneState || phoneState.counter <= update.counter) {
            phoneState = update;
        } else {
            loge("State update from " + phoneState.counter + " to " + update.counter, new Exception("error"));
            return; // Go no further
        }

        for (StateListener system : systemListeners) {
            system.updateState(update);
        }

        updateListeners(listeners, update);
        updateListeners(fragmentListeners, update);
    }

    private void updateListeners(LinkedHashSet<Registration> listeners, final StateDecorator update) {
        // Stale entries are collected first and removed after the loop, because removing from the
        // LinkedHashSet while iterating it would throw ConcurrentModificationException.
        List<Registration> staleRegistrations = null;
        for (Registration listenerRegistration : listeners) {
            final StateListener listener = listenerRegistration.listener.get();
            if (null == listener) {
                // A cleared reference means the listener was collected without ever calling
                // unregister.
                log(2, "State listener never unregistered: " + listenerRegistration.name);
                if (null == staleRegistrations)
                    staleRegistrations = new ArrayList<>();
                staleRegistrations.add(listenerRegistration);
                continue;
            }
            listener.updateState(update);
        }
        if (null != staleRegistrations) for (Registration s : staleRegistrations) listeners.remove(s);
    }

    /**
     * The returned Registration is the handle that unregister needs. Registering the same listener
     * object again produces an equal Registration, so the set keeps the first one and its name.
     */
    public Registration register(StateListener toAdd, String name) {
        Registration r = new Registration(toAdd, name);
        listeners.add(r);
        log(3, "Registered listener " + toAdd + " (\"" + name + "\"), now total " + listeners.size());
        return r;
    }

    public Registration registerFragment(StateListener toAdd, String name) {
        Registration r = new Registration(toAdd, name);
        fragmentListeners.add(r);
        log(3, "Registered fragment listener " + toAdd + " (\"" + name + "\"), now total " + fragmentListeners.size());
        return r;
    }

    /**
     * System listeners are held strongly, so they stay alive until unregisterSystem is called.
     * Adding the same one twice stores it twice.
     */
    public void registerSystem(StateListener toAdd) {
        systemListeners.add(toAdd);
        log(3, "Registered system listener " + toAdd + " now " + systemListeners.size() + " system listeners");
    }

    public void unregisterSystem(StateListener toRemove) {
        systemListeners.remove(toRemove);
        log(3, "Unregistered system listener " + toRemove + " now " + systemListeners.size() + " system listeners");
    }

    public void unregister(Registration toRemove) {
        if (null == toRemove)
            return; // Null registrations are a convenience; don't warn about them.
        // Removal goes by Registration equality, so any Registration built for the same listener
        // object removes the stored one.
        boolean b = listeners.remove(toRemove);
        if (!b)
            loge("Cannot unregister " + toRemove.name + ":" + toRemove.listener.get(), new Exception("Cannot unregister"));
        else {
            log(3, "Unregistered listener " + toRemove.listener.get() + " (\"" + toRemove.name + "\"), now total " + listeners.size());
        }
    }

    public void unregisterFragment(Registration toRemove) {
        if (null == toRemove)
            return; // Null registrations are a convenience; don't warn about them.
        boolean b = fragmentListeners.remove(toRemove);
        if (!b)
            loge("Cannot unregister fragment listener " + toRemove.name + ":" + toRemove.listener.get(), new Exception("Cannot unregister fragment listener"));
        else {
            log(3, "Unregistered fragment listener " + toRemove.listener.get() + " (\"" + toRemove.name + "\"), now total " + fragmentListeners.size());
        }
    }

    public class Registration {
        /**
         * The weak reference means a registration does not keep its listener from being
         * garbage-collected.
         */
        private final WeakReference<StateListener> listener;
        private final String name;
        // This hash code is usually used in a collection of registrations which
        // contain the same listener - so we base our work on the listener, because
        // the name is needed for debugging only.
        private final int hash;

        private Registration(StateListener listener, String name) {
            this.listener = new WeakReference<>(listener);
            this.name = name;
            // The hash is taken from the listener at construction, so it stays stable after the
            // referent is cleared and set lookups keep working.
            this.hash = listener.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof Registration))
                return false;

            Registration that = (Registration) other;
            if (that.hash != hash)
                return false;

            // Compares listener identity. Two registrations whose listeners have both been
            // collected compare equal when their hashes match, because both get calls return null.
            return listener.get() == that.listener.get();
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private void log(int prio, String msg) {
        Logger.get().log(prio, getClass().getName(), msg);
    }

    private void loge(String msg, Exception e) {
        Logger.get().log(getClass().getName(), msg, e);
    }

    public StateDecorator getPhoneState() {
        return phoneState;
    }
}
