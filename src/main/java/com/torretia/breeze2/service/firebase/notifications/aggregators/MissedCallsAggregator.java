/*
 * Keeps a running tally of missed calls and turns it into a notification, writing each field to
 * the notification SharedPreferences so the tally survives restarts. One shared instance reads
 * stored state once, on the first call that needs it. Then handle, setMissedCalls and
 * onDismissedNotification change fields and write them all back. While every call comes from one
 * contact that contact is kept, and a call from anyone else switches to multiple mode and drops
 * it. A call during a mute sets a dirty flag, so regenerate alerts only when calls arrived while
 * muted.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregators;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.aggregates.CallMissedAggregateMultiple;
import com.torretia.breeze2.service.firebase.notifications.aggregates.CallMissedAggregateSingle;
import com.torretia.breeze2.service.firebase.notifications.aggregates.DismissMissedCalls;
import com.torretia.breeze2.service.firebase.notifications.components.Contact;
import com.torretia.breeze2.service.firebase.notifications.types.CallMissedNew;

public class MissedCallsAggregator {
    private boolean loaded = false;
    private boolean multipleContacts = false;
    private Contact singleContact = null;
    private int recentMissedCalls = 0;
    private boolean dismissed = false;
    /**
     * Not stored in preferences; set when a call arrives while muted, cleared by generate, and
     * read by regenerate to decide whether the rebuilt notification should alert.
     */
    private transient boolean dirty = false;
    private static final MissedCallsAggregator missedCalls = new MissedCallsAggregator();
    /**
     * -1 means no call time has been recorded; load uses the same default.
     */
    private long lastMissedCallTime = -1;

    public static MissedCallsAggregator get() {
        return missedCalls;
    }

    private MissedCallsAggregator() {

    }

    public synchronized BaseNotification handle(CallMissedNew missed, Context context, boolean tempMute) {
        load(context);
        add(missed);
        persist(context);
        if (tempMute) {
            dirty = true;
            return null;
        }
        return generate(context, false);
    }

    private synchronized void add(CallMissedNew missed) {
        dismissed = false;
        // With a positive time the newest timestamp wins, so an older call reported late does not
        // move the time back; otherwise the current clock is used.
        if (missed.getTimeSecs() > 0) {
            long time = missed.getTimestamp();
            if (time > lastMissedCallTime) {
                lastMissedCallTime = time;
            }
        } else {
            lastMissedCallTime = System.currentTimeMillis();
        }
        ++recentMissedCalls;
        // A repeat call from the tracked contact keeps single mode and stores the incoming contact
        // object, which compares equal.
        if (!multipleContacts && singleContact != null && singleContact.equals(missed.call.contact)) {
            log(Log.DEBUG, "Another missed call from existing contact, total " + recentMissedCalls);
            singleContact = missed.call.contact;
            return;
        }
        // Example: the first call from A sets singleContact to A; a call from B then takes the
        // else branch, giving multipleContacts true, singleContact null and a count of 2. Multiple
        // mode stays on until clear resets it.
        if (!multipleContacts && singleContact == null) {
            singleContact = missed.call.contact;
        } else {
            log(Log.DEBUG, "Missed call from new contact, count now " + recentMissedCalls);
            multipleContacts = true;
            singleContact = null;
        }
    }

    private synchronized BaseNotification generate(Context context, boolean onlyOnce) {
        dirty = false;
        // Nothing to show yields a dismissal notification rather than null, so the caller can
        // remove one already displayed.
        if (recentMissedCalls == 0 || dismissed) {
            return new DismissMissedCalls(context);
        }
        if (multipleContacts) {
            BaseNotification ret = new CallMissedAggregateMultiple(recentMissedCalls, context, lastMissedCallTime);
            if (onlyOnce) {
                ret.setOnlyOnce();
            }
            return ret;
        }
        BaseNotification ret = new CallMissedAggregateSingle(singleContact, recentMissedCalls, context, lastMissedCallTime);
        if (onlyOnce) {
            ret.setOnlyOnce();
        }
        return ret;
    }

    private final static String MULTIPLE_CONTACTS = "missedCallsMultipleContacts";
    private final static String RECENT_MISSED_CALLS = "missedCallsRecentMissedCalls";
    private final static String PREFIX_CONTACT = "missedCallsContact";
    private final static String HAS_CONTACT = "missedCallsHasContact";
    private final static String DISMISSED = "missedCallsDismissed";
    private final static String MISSED_CALLS_TIMESTAMP = "missedCallsTimestamp";

    private synchronized void persist(Context context) {
        final SharedPreferences.Editor editor = Preferences.getNotificationPrefs(context).edit();
        editor.putBoolean(MULTIPLE_CONTACTS, multipleContacts);
        editor.putInt(RECENT_MISSED_CALLS, recentMissedCalls);
        editor.putBoolean(HAS_CONTACT, singleContact != null);
        editor.putLong(MISSED_CALLS_TIMESTAMP, lastMissedCallTime);
        editor.putBoolean(DISMISSED, dismissed);
        // Contact fields are written only when a contact exists; load reads them only when
        // HAS_CONTACT is true and multiple mode is off.
        if (singleContact != null) {
            singleContact.persist(editor, PREFIX_CONTACT);
        }
        editor.commit();
    }

    private synchronized void load(Context context) {
        // State is read from preferences once per process; clear also sets loaded, so a later load
        // keeps the cleared values.
        if (loaded) return;
        final SharedPreferences pref = Preferences.getNotificationPrefs(context);
        multipleContacts = pref.getBoolean(MULTIPLE_CONTACTS, false);
        //noinspection Constant Conditions
        if (!multipleContacts && pref.getBoolean(HAS_CONTACT, false)) {
            singleContact = new Contact();
            singleContact.load(pref, PREFIX_CONTACT);
        }
        recentMissedCalls = pref.getInt(RECENT_MISSED_CALLS, 0);
        lastMissedCallTime = pref.getLong(MISSED_CALLS_TIMESTAMP, -1);
        dismissed = pref.getBoolean(DISMISSED, false);
        loaded = true;
    }

    public synchronized BaseNotification clear(Context context) {
        log(Log.DEBUG, "Clear missed calls");
        loaded = true;
        multipleContacts = false;
        singleContact = null;
        recentMissedCalls = 0;
        dismissed = false;
        persist(context);
        return new DismissMissedCalls(context);
    }

    public BaseNotification setMissedCalls(long amount, Context context, boolean tempMuted) {
        load(context);
        synchronized (this) {
            if (amount == recentMissedCalls) {
                log(Log.DEBUG, "Number of missed calls unchanged");
                return null;
            }
            // A reset gives only a count and no contact, so any positive amount forces multiple
            // mode. Example: 1 call from A reset to 3 gives a multiple notification with 3 and,
            // being an increase, no setOnlyOnce; a reset to 0 gives DismissMissedCalls.
            if (amount > 0) {
                log(Log.DEBUG, "Number of missed calls changed in reset from " + recentMissedCalls + " to " + amount);
                multipleContacts = true;
                singleContact = null;
            }
            log(Log.DEBUG, "Setting missed calls to " + amount + " from " + recentMissedCalls);
            boolean increase = amount > recentMissedCalls;
            // Amounts above Integer.MAX_VALUE are clamped before the cast.
            recentMissedCalls = (int) Math.min(Integer.MAX_VALUE, amount);
            dismissed = false;
            persist(context);
            if (tempMuted) return null;
            // A decrease passes onlyOnce, so the rebuilt notification is marked with setOnlyOnce.
            return generate(context, !increase);
        }
    }

    private static void log(int prio, String message) {
        Logger.get().log(prio, MissedCallsAggregator.class.getName(), message);
    }

    public synchronized BaseNotification regenerate(Context context) {
        load(context);
        // Unlike generate, nothing to show returns null here instead of a dismissal.
        if (recentMissedCalls == 0) {
            return null;
        }
        if (dismissed) {
            return null;
        }
        // Read before generate, which resets dirty.
        boolean wasDirty = dirty;
        BaseNotification n = generate(context, false);
        if (n == null) return null;
        if (!wasDirty) {
            n.setOnlyOnce();
        }
        return n;
    }

    public synchronized void onDismissedNotification(Context context) {
        load(context);
        // Stays set until the next missed call, a reset, or clear.
        dismissed = true;
        persist(context);
    }
}
