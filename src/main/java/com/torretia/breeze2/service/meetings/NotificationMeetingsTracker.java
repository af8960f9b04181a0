/*
 * Keeps one shared tracker of scheduled conferences and meet-now meetings, keyed by meeting ID. It
 * survives restarts by Java serialization, deflate compression and Base64, stored under one key in
 * the notification preferences. getInstance loads it or creates it. The notifyMeeting overloads
 * add entries, and killMeeting, dismissal and opening remove them. deleteAllExpiredMeetings prunes
 * entries whose end time has passed and returns the earliest remaining end, which
 * NotificationKillService uses to schedule the next pass. Each mutating path ends in store, and
 * the map changes happen under the tracker's lock, while notification cancellation happens outside
 * it.
 */
package com.torretia.breeze2.service.meetings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.NotificationLoginInfo;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.NotificationKillService;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.aggregates.MeetNow;
import com.torretia.breeze2.service.firebase.notifications.aggregators.MessagesAggregator;
import com.torretia.breeze2.service.firebase.notifications.components.Conference;
import com.torretia.breeze2.service.firebase.notifications.types.ConferenceJoin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMeetingsTracker implements Serializable {
    /**
     * Stored blobs carry this value. If it changes, older blobs fail to deserialize with an
     * IOException, and getInstance falls back to an empty tracker.
     */
    private static final long serialVersionUID = 8L;

    private static final String NOTIFICATION_MEETINGS_TRACKER_CONFIG = "notificationMeetingsTracker";

    /**
     * Active meetings keyed by ID. Their end times drive expiry and the rescheduling of
     * NotificationKillService.
     */
    private final Map<Long,Meeting> meetings = new HashMap<>();
    /**
     * Meetings removed with blacklist set. Only the ConferenceJoin overload of notifyMeeting
     * consults this map, and entries stay until their own end time passes.
     */
    private final Map<Long,Meeting> blacklistedMeetings = new HashMap<>();
    
    private static NotificationMeetingsTracker singleton = null;
    
    /**
     * The cached instance wins. Without preferences a fresh tracker is made. Otherwise the stored
     * blob is decoded, and any failure while reading or validating it is logged and replaced by an
     * empty tracker.
     */
    public static NotificationMeetingsTracker getInstance(Context c) {
        if (singleton != null)
            return singleton;
        
        SharedPreferences p = Preferences.getNotificationPrefs(c);
        if (p == null)
            return singleton = new NotificationMeetingsTracker();
        
        String s = p.getString(NOTIFICATION_MEETINGS_TRACKER_CONFIG, null);
        if (s != null) {
            // Reverses store in the opposite order: Base64 decode, then inflate, then read the
            // object stream.
            byte[] buf = Base64.decode(s, Base64.DEFAULT);
            ByteArrayInputStream compressed_bis = new ByteArrayInputStream(buf);
            InflaterInputStream in = new InflaterInputStream(compressed_bis);
            try {
                ObjectInputStream ois = new ObjectInputStream(in);
                singleton = (NotificationMeetingsTracker) ois.readObject();
                log(Log.DEBUG, "Loaded aggregated message notifications");
                try {
                    // check throws on non-positive IDs or null fields. The loaded instance is then
                    // discarded, and the assignment further down overwrites singleton.
                    singleton.check(c);
                    return singleton;
                }
                catch (Exception ex) {
                    Logger.get().log(MessagesAggregator.class.getName(), "Serialized MessagesAggregator appears corrupt:",ex);
                    // continue and use new
                }
            } catch (IOException | ClassNotFoundException ex ) {
                Logger.get().log(MessagesAggregator.class.getName(), "Failed to load serialized NotificationMeetingsTracker", ex);
                // continue and use new
            }
            catch (Exception e) {
                Logger.get().log(MessagesAggregator.class.getName(), "Failed to load serialized NotificationMeetingsTracker", e);
                // continue and use new
            }
        }

        singleton = new NotificationMeetingsTracker();
        return singleton;
    }
    
    /**
     * As a non-static inner class, each Meeting keeps a reference to its tracker, and
     * serialization writes that reference along with it.
     */
    class Meeting implements Serializable {
        final long startMS;
        final long endMS;
        final String title;
        final MessageTypes.ScheduledConfState state;
        final long id;
        private String dn;

        private final boolean isMeetNow;
        private final String meetNowSubjectName;
        private final String meetNowConvID;
        /**
         * Transient, so the flag reads false after a reload. It is set when a meeting is added
         * with clearMuting and consumed by generateParams.
         */
        private transient boolean addedSinceMuted;

        /*
         * Create meeting that is on the schedules conferences list
         */
        public Meeting(Conference conf, String myDN) {
            // Conference times arrive in seconds and are kept in milliseconds, so 90 becomes
            // 90000. The state number is used as an ordinal into ScheduledConfState.
            startMS = conf.SCHEDULED_CONF_START_TIME * 1000L;
            endMS = conf.SCHEDULED_CONF_END_TIME*1000L;
            title = conf.SCHEDULED_CONF_LABEL;
            id = conf.SCHEDULED_CONF_ID;
            state = MessageTypes.ScheduledConfState.values()[(int) conf.SCHEDULED_CONF_STATE];
            isMeetNow = false;
            meetNowSubjectName = "";
            meetNowConvID = "";
            dn = myDN;
        }

        /*
        * Create "meet now" meeting
        */
        public Meeting(MeetNow meetNow) {
            startMS = meetNow.getTimestamp();
            endMS = startMS + 10 * 60 * 1000; // Default to a 10-minute meeting
            title = meetNow.getTitle();
            id = meetNow.getMeetingId();
            state = MessageTypes.ScheduledConfState.NOW;
            isMeetNow = true;
            meetNowSubjectName = meetNow.getSubjectName();
            meetNowConvID = meetNow.getMeetNowConvID();
            dn = ""; // phone number not known until load completes
        }

        boolean canJoin() {
            return state == MessageTypes.ScheduledConfState.NOW || state == MessageTypes.ScheduledConfState.NOW_QUIET;
        }

        public void check() {
            Objects.requireNonNull(title);
            Objects.requireNonNull(state);
        }

        /**
         * Rebuilds a notification from the stored fields. Meet-now entries become a MeetNow;
         * scheduled ones get a fresh Conference whose times are converted back to seconds with
         * truncation, so 90500 ms becomes 90. killMeeting and expiry pass this rebuilt object to
         * MessagingService.cancelNotification.
         */
        public BaseNotification generate(Context c) {
            if (isMeetNow) {
                return new MeetNow(meetNowSubjectName, title, startMS, meetNowConvID, c);
            }
            
            Conference conf = new Conference();
            conf.SCHEDULED_CONF_END_TIME = endMS / 1000L;
            conf.SCHEDULED_CONF_START_TIME = startMS / 1000L;
            conf.SCHEDULED_CONF_ID = id;
            conf.SCHEDULED_CONF_LABEL = title;
            conf.SCHEDULED_CONF_STATE = state.ordinal();
            ConferenceJoin ret = new ConferenceJoin(conf);
            ret.setContext(c);
            return ret;
        }

        public JSONObject generateBlob() throws JSONException {
            JSONObject jo = new JSONObject();
            // getDN substitutes "0" when no DN is known yet, as with meet-now entries before
            // lateLoadMeetingInfo fills it in.
            jo.put("number", getDN());
            jo.put("start_time", startMS / 1000L);
            jo.put("end_time", endMS / 1000L);
            jo.put("state", state.getVal());
            return jo;
        }

        private String getDN() {
            return dn == null || dn.isEmpty() ? "0" : dn;
        }

        /**
         * With clearMuting, a meeting not added since the last such pass is marked setOnlyOnce,
         * and the flag is then reset. For example, a meeting added with clearMuting is not marked
         * on the first onStart but is marked on the second.
         */
        public BaseNotification generateParams(Context c, boolean clearMuting) {
            BaseNotification ret = generate(c);
            if (clearMuting) {
                if ( ! addedSinceMuted )
                    ret.setOnlyOnce();
                addedSinceMuted = false;
            }
            return ret;
        }
    }

    /**
     * Serializes the whole tracker, including the blacklist.
     */
    private synchronized void store(Context c) {
        ByteArrayOutputStream compressed_bos = new ByteArrayOutputStream();
        byte[] buf;
        try {
            DeflaterOutputStream outputStream = new DeflaterOutputStream(compressed_bos);
            ObjectOutputStream out = new ObjectOutputStream(outputStream);
            out.writeObject(this);
            // Closing before toByteArray flushes the deflater's final block. Without it, the
            // stored bytes would not inflate fully.
            out.close();
            buf = compressed_bos.toByteArray();
            log(Log.DEBUG, "Written to " + buf.length + " bytes...");
        } catch (IOException ex) {
            Logger.get().log(this.getClass().getName(), "Cannot store notification meetings tracker", ex);
            return;
        }
        String s = Base64.encodeToString(buf, Base64.DEFAULT);

        SharedPreferences prefs = Preferences.getNotificationPrefs(c);
        // Without preferences, nothing is persisted, and the in-memory state is all that remains.
        if (prefs == null)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(NOTIFICATION_MEETINGS_TRACKER_CONFIG,s);
        // commit writes synchronously; its boolean result is not examined.
        ed.commit();
    }

    /**
     * Validates a freshly deserialized tracker. Any exception here makes getInstance start over
     * with an empty one.
     */
    private void check(Context c) {
        if (meetings == null) throw new RuntimeException();
        for (Map.Entry<Long,Meeting> e : meetings.entrySet()) {
            long id = e.getKey();
            if (id <= 0) throw new RuntimeException();
            Meeting m = e.getValue();
            m.check();
        }
    }

    public BaseNotification notifyMeeting(ConferenceJoin join, Context c, boolean clearMuting) {
        // Conference IDs must be positive, matching the rule check applies when the tracker is
        // loaded.
        long id = join.SCHEDULED_CONF.SCHEDULED_CONF_ID;
        if (id <= 0) throw new RuntimeException();

        Meeting meet;
        synchronized(this) {
            if (blacklistedMeetings.containsKey(id)) {
                log(Log.DEBUG, "Meeting is blacklisted, ignoring...");
                return null;
            }
            meet = new Meeting(join.SCHEDULED_CONF, join.getDN());
            // Replaces any entry with the same ID.
            meetings.put(id, meet);
            log(Log.DEBUG, "Added new meeting " + id + " in state " + meet.state  + " from " + meet.startMS + " until " + meet.endMS + " total now " + meetings.size());
            // Under clearMuting, the caller gets null instead of the join, so nothing is posted
            // now. The flag also stops the next onStart from marking this meeting setOnlyOnce.
            if (clearMuting) {
                meet.addedSinceMuted = true;
                join = null;
            }
            store(c);
        }
        // Runs outside the lock. It prunes expired entries and hands the earliest remaining end
        // time to the kill service.
        NotificationKillService.scheduleNextEndTime(deleteAllExpiredMeetings(c), c);
        return join;
    }


    /**
     * Same flow as the conference overload, but it neither validates the ID nor checks the
     * blacklist. A repeat ID is only logged and then overwritten.
     */
    public BaseNotification notifyMeeting(MeetNow meetNow, Context c, boolean clearMuting) {
        Meeting meet;
        Meeting finalMeet;

        synchronized(this) {
            meet = finalMeet = new Meeting(meetNow);

            long id = finalMeet.id;
            if (meetings.containsKey(id)) {
                log(Log.VERBOSE, "Meetings already contains meeting with ID " + id);
            }

            meetings.put(id, meet);
            log(Log.DEBUG, "Added new meeting " + id + " in state " + finalMeet.state + " from " + finalMeet.startMS + " until " + finalMeet.endMS + " total now " + meetings.size());
            if (clearMuting) {
                finalMeet.addedSinceMuted = true;
                meetNow = null;
            }
            store(c);
        }
        NotificationKillService.scheduleNextEndTime(deleteAllExpiredMeetings(c), c);
        return meetNow;
    }

    public void killMeeting(long id, Context c, boolean clearMuting, boolean blacklist) {
        log(Log.DEBUG,"killMeeting(" + id + "," + clearMuting + ")");
        BaseNotification generated;
        synchronized(this) {
            // An unknown ID returns at once, so no store, cancellation or expiry pass happens.
            Meeting old = meetings.remove(id);
            if (old == null) {
                log(Log.VERBOSE, "Could not find old meeting " + id);
                return;
            }
            if (blacklist) {
                blacklistedMeetings.put(id, old);
            }
            // Measured after the removal, so true means the removed meeting was the last one.
            boolean bWasEmpty = meetings.isEmpty();
            // Regenerated under the lock while the fields are at hand, and cancelled only after
            // the lock is released.
            generated = old.generate(c);
            if (bWasEmpty)
                onNoMeetings(c);
            store(c);
        }
            
        // cancel existing notification so it's not persistent
        if (generated != null) {
            log(Log.DEBUG, "Cancelling meeting notification (not persistent)");
            MessagingService.cancelNotification(generated, c);
        }
        deleteAllExpiredMeetings(c);
    }


    public void onOpenFromMeeting(Context c, long id, boolean clearMuting) {
        log(Log.DEBUG, "Opening meeting " + id);
        // Prunes expired entries first, then removes the opened meeting without blacklisting it.
        deleteAllExpiredMeetings(c);
        killMeeting(id, c, clearMuting, false);
    }

    /*
     * Clear all meetings.
     */
    public void clear(Context c) {
        // Empties the blacklist as well, so previously ignored IDs can be added again.
        meetings.clear();
        blacklistedMeetings.clear();
        store(c);
    }
    
    /**
     * User dismissed a meeting notification; the meeting is removed.
     * 
     * @param params bundle from pending intent
     * @param c context
     */
    public void onDismissedMeetingNotification(Bundle params, Context c, boolean clearMuting) {
        // A missing extra gives -1. killMeeting then finds nothing and returns, unless an entry is
        // stored under that ID.
        long id = params.getLong("xtraMeetingId",-1);
        log(Log.DEBUG, "Meeting notification dismissed: " + id);

        killMeeting(id, c, clearMuting, false);
    }
    
    private synchronized void onNoMeetings(Context c) {
    }

    private synchronized BaseNotification onAnyMeetings(Context c, BaseNotification forUpdate) {
        BaseNotification ret = forUpdate;
        
        MessagingService.cancelNotification(ret, c);
        
        return null;
    }
    
    private static void log(int prio, String s) {
        Logger.get().log(prio, NotificationMeetingsTracker.class.getName(), s);
    }

    public List<BaseNotification> onEnable(Context c, StateDecorator state) {
        // Order matters here: expired entries are pruned, then DNs and login details are filled in
        // from the phone state, and only then does onStart build the notifications.
        deleteAllExpiredMeetings(c);
        lateLoadMeetingInfo(c, state);
        return onStart(c);
    }

    private void lateLoadMeetingInfo(Context c, StateDecorator state) {
        // Record the logged in user's account details, then fill in the DN of known meetings.
        ECAPIPhoneState.ScheduledConferences conferences = state.scheduled_conferences;
        String username = state.account.username;
        String display_name = state.account.display_name;
        NotificationLoginInfo.getInstance(c).set( c, username, display_name);

        synchronized(this) {
            // Only meetings already tracked are updated, and only when their DN differs. Tracked
            // meetings missing from the list keep their current DN.
            for (ECAPIPhoneState.ScheduledConferences.Conference conf : conferences.list) {
                long id = conf.id;
                String dn = conf.dn;
                Meeting m = meetings.get(id);
                if (m != null) {
                    if (m.dn == null || ! m.dn.equals(dn)) {
                        m.dn = dn;
                        log(Log.DEBUG, "Loaded meeting info for meeting " + id + " : DN = " + dn);
                    }
                }
            }
        }

        // Runs outside the block, but store takes the same lock itself.
        store(c);
    }

    public List<BaseNotification> onStart(Context c) {
        // Pruning and rescheduling come before scanning, so expired meetings are never
        // regenerated.
        NotificationKillService.scheduleNextEndTime(deleteAllExpiredMeetings(c), c);
        synchronized(this) {
            log(Log.VERBOSE, "Scanning for any meeting to display...");
            LinkedList<BaseNotification> withMuting = null;
            for (Map.Entry<Long,Meeting> e : meetings.entrySet()) {
                Meeting meet = e.getValue();
                // Each stored meeting yields one notification, with muting applied as described in
                // generateParams.
                BaseNotification muteAffected = meet.generateParams(c, true);
                if (withMuting == null) withMuting = new LinkedList<>();
                withMuting.add(muteAffected);
            }

            log(Log.DEBUG, "Remaining meetings: " + meetings.size() + " blacklisted " + blacklistedMeetings.size());

            // An empty tracker returns null rather than an empty list, so callers must handle
            // null.
            if (meetings.isEmpty()) {
                onNoMeetings(c);
                return null;
            }

            BaseNotification newN = onAnyMeetings(c, null);
            if (newN != null) {
                if (withMuting == null) withMuting = new LinkedList<>();
                withMuting.add(newN);
            }
            boolean anyChanges = newN != null;

            if (anyChanges) 
                store(c);

            return withMuting;
        }
    }

    /*
     * Visit all stored meetings and delete any that end time is now in the past. Return the next expiry time of remaining meetings.
     */
    public long deleteAllExpiredMeetings(Context c) {
        // Expired entries are removed from both maps in one locked pass. Notifications for removed
        // active meetings are cancelled after the lock is released.
        List<BaseNotification> notificationsToDelete = null;
        boolean bNowEmpty;
        long firstEndTime;
        
        synchronized(this) {
            boolean bWasEmpty = meetings.isEmpty();
            long now = System.currentTimeMillis();
            LinkedList<Long> expiredMeetings = findExpiredMeetings(meetings, now);
            LinkedList<Long> expiredBlacklistedMeetings = findExpiredMeetings(blacklistedMeetings, now);

            if (expiredMeetings != null)
                notificationsToDelete = deleteMeetings(expiredMeetings, c);

            if (expiredBlacklistedMeetings != null)
                deleteBlacklistedMeetings(expiredBlacklistedMeetings);

            boolean bChanges = expiredMeetings != null || expiredBlacklistedMeetings != null;

            // True only when this call emptied a map that held meetings, so repeated calls on an
            // already empty tracker do not log again or call onNoMeetings.
            bNowEmpty = meetings.isEmpty() && !bWasEmpty;
            if (bNowEmpty)
                log(Log.DEBUG,"All meetings expired");
            if (bChanges || bNowEmpty) {
                store(c);
            }
            // Computed after the removals, so it reflects only the meetings that remain.
            firstEndTime = findFirstEndTime();
        }
        
        // cancel notifications outside of synchronisation
        if (notificationsToDelete != null)
            dismissNotifications(c, notificationsToDelete);
            
        if (bNowEmpty)
            onNoMeetings(c);

        return firstEndTime;
    }

    /**
     * The earliest end time among the meetings, or Long.MAX_VALUE when none remain.
     */
    private synchronized long findFirstEndTime() {
        long ret = Long.MAX_VALUE;
        for (Meeting m : meetings.values()) {
            if (m.endMS < ret)
                ret = m.endMS;
        }
        return ret;
    }

    private synchronized void deleteBlacklistedMeetings(LinkedList<Long> expired) {
        for (Long del : expired) {
            log( Log.DEBUG,"Deleting expired blacklisted meeting " + del);
            blacklistedMeetings.remove(del);
        }
    }

    /**
     * Each meeting is read and regenerated before it is removed, since the notification is built
     * from its stored fields.
     */
    private synchronized List<BaseNotification> deleteMeetings(LinkedList<Long> expired, Context c) {
        LinkedList<BaseNotification> ret = new LinkedList<>();
        for (Long del : expired) {
            log( Log.DEBUG,"Deleting expired meeting " + del);
            Meeting dMeet = meetings.get(del);
            ret.add(dMeet.generate(c));
            meetings.remove(del);
        }
        return ret;
    }

    private void dismissNotifications(Context c, List<BaseNotification> notificationsToDelete) {
        for (BaseNotification n : notificationsToDelete) {
            log( Log.DEBUG,"Deleting old meeting notification " + n.generateNotificationTag());
            MessagingService.cancelNotification(n, c);
        }
    }

    /**
     * A meeting counts as expired only when its end is strictly before now. An end of 1000 ms is
     * kept at now 1000 and removed at now 1001. IDs are collected rather than removed during
     * iteration, which would invalidate the entry iterator. null means nothing expired, and
     * callers test for exactly that.
     */
    private static LinkedList<Long> findExpiredMeetings(Map<Long, Meeting> any, long now) {
        LinkedList<Long> ret = null;
        for (Map.Entry<Long,Meeting> e : any.entrySet()) {
            if (e.getValue().endMS < now) {
                if (ret == null) ret = new LinkedList<>();
                ret.add(e.getKey());
            }
        }
        return ret;
    }
}
