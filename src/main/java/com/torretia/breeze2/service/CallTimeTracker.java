/*
 * Keeps a per-call elapsed-time clock and wakes subscribers once per whole second while any call
 * is active. The singleton registers with StateTracker, and each updateState keeps one CallTimer
 * per call ID. It drops timers for calls that have vanished, and starts or stops each timer by
 * whether its call is in LOBBY or IN_CALL. When a timer changes, updateTicker posts tickerJob for
 * the earliest next second boundary, and the job notifies callbacks and reschedules itself until
 * nothing ticks.
 */
package com.torretia.breeze2.service;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallTimeTracker implements StateListener {
    /**
     * Built during class initialisation, so the Handler below binds to the Looper of the thread
     * that first uses this class, and that thread must have one.
     */
    private static final CallTimeTracker instance = new CallTimeTracker();

    public static CallTimeTracker getInstance() {
        return instance;
    }

    private CallTimeTracker() {
        StateTracker.get().registerSystem(this);
    }

    private Map<Long, CallTimer> timers = new HashMap<>();
    private Handler handler = new Handler();
    private boolean ticking = false;
    /**
     * Copy-on-write so callbacks may subscribe or unsubscribe while tickerJob iterates.
     */
    private List<CallTimeCallback> callbacks = new CopyOnWriteArrayList<>();

    @Override public void updateState(StateDecorator state) {
        long now = SystemClock.uptimeMillis();
        // Keys are copied first, because removing while iterating the live key set would throw
        // ConcurrentModificationException.
        Long[] timerKeys = timers.keySet().toArray(new Long[0]);
        for (Long id : timerKeys) {
            if (!state.hasCall(id)) {
                log("Removed call ID " + id);
                timers.remove(id);
            }
        }
        boolean changed = false;
        for (ECAPIPhoneState.Calls.Call call : state.calls.list) {
            CallTimer timer = timers.get(call.id);
            if (timer == null) {
                log("Adding new call " + call.id);
                timers.put(call.id, timer = new CallTimer());
            }
            boolean shouldTick = shouldTick(StateDecorator.getCallState(call));
            // Scales start_time_local by 1000; elapsed time is later uptimeMillis minus this
            // value, so it must count on the uptime base.
            changed |= timer.update(shouldTick, call.id, now, call.start_time_local * 1000L);
        }
        if (changed) {
            updateTicker(now);
        }
    }

    /**
     * With no ticking timer the minimum stays Long.MAX_VALUE and the job is cancelled without
     * reposting, which stops ticking.
     */
    private void updateTicker(long now) {
        long nextWakeup = Long.MAX_VALUE;
        for (CallTimer timer : timers.values()) {
            long v = timer.nextWakeup(now);
            nextWakeup = (v < nextWakeup) ? v : nextWakeup;
        }
        handler.removeCallbacks(tickerJob);
        if (nextWakeup != Long.MAX_VALUE) {
            handler.postDelayed(tickerJob, nextWakeup);
        }
    }

    private final Runnable tickerJob = new Runnable() {
        @Override public void run() {
            for (CallTimeCallback callback : callbacks) {
                callback.updateCallTimers();
            }
            updateTicker(SystemClock.uptimeMillis());
        }
    };

    private boolean shouldTick(Ecapi.ECAPICallState callState) {
        switch (callState) {
            case LOBBY:
            case IN_CALL:
                return true;
        }
        return false;
    }

    /**
     * Returns -1 for an unknown ID; a call that never ticked reads 0, and a stopped one reads its
     * frozen duration.
     */
    public long getCallClockMS(long callID) {
        CallTimer timer = timers.get(callID);
        if (timer == null) {
            return -1;
        }
        return timer.getElapsedTimeMS(SystemClock.uptimeMillis());
    }

    public long getCallClock(long callID) {
        long v = getCallClockMS(callID);
        if (v == -1) {
            return v;
        } else {
            // Truncates, e.g. 2999 ms gives 2; the -1 sentinel passes through.
            return v / 1000;
        }
    }

    public interface CallTimeCallback {
        void updateCallTimers();
    }

    /**
     * Called at once so a new subscriber shows current values before the next tick.
     */
    public void subscribe(CallTimeCallback cb) {
        callbacks.add(cb);
        cb.updateCallTimers();
    }

    public void unsubscribe(CallTimeCallback cb) {
        callbacks.remove(cb);
    }

    private class CallTimer {
        private long startTickingTime = -1;
        private long finishedTime = 0;
        private boolean ticking = false;

        long getElapsedTimeMS(long now) {
            if (ticking) {
                return now - startTickingTime;
            } else {
                return finishedTime;
            }
        }

        /**
         * Returns true only when ticking starts, stops or the start time moves. A restart reloads
         * startTime and clears finishedTime, so elapsed resumes from the call's start.
         */
        boolean update(boolean ticking, long callID, long now, long startTime) {
            if (ticking) {
                if (!this.ticking) {
                    log("Call " + callID + " started ticking with offset " + (now - startTime));
                    startTickingTime = startTime;
                    finishedTime = 0;
                } else {
                    if (startTime != startTickingTime) {
                        log("Call " + callID + " changed start time from " + startTickingTime + " to " + startTime
                                + " (moved by " + (startTickingTime - startTime) + " to " + (now - startTime) + " ago");
                        startTickingTime = startTime;
                    } else {
                        return false;
                    }
                }
            } else if (this.ticking) {
                // Freezes the duration: start 10000 and now 15000 give 5000.
                finishedTime = now - startTickingTime;
                startTickingTime = -1;
                log("Call " + callID + " stopped ticking, total time " + finishedTime);
            } else {
                return false;
            }
            this.ticking = ticking;
            return true;
        }

        long nextWakeup(long now) {
            if (this.ticking) {
                // 3250 ms elapsed gives offset 250 and a 750 ms delay; an exact boundary waits
                // 1000 ms instead of zero.
                long offsetMS = (now - startTickingTime) % 1000;
                return (offsetMS == 0) ? 1000 : (1000 - offsetMS);
            } else {
                return Long.MAX_VALUE;
            }
        }
    }

    private static void log(String message) {
        Logger.get().log(Log.DEBUG, CallTimeTracker.class.getSimpleName(), message);
    }
}
