/*
 * Sends command and state-poll requests to the native layer and delivers their results back
 * through Android handlers. Each request becomes an ActionElement, stored under a fresh numeric id
 * in commandsIssued before BreezeJNI.actionStart is called. actionFinish later removes the element
 * by that id and passes it to finishAction for ordinary commands or to finishState for state
 * polls. Requests pushed before startThreads are held in prematureActions and sent once start
 * runs. State polling renews itself: every state reply calls requestState again, and accepted
 * snapshots replace the shared phoneState and go to StateTracker on the main thread.
 */
package com.torretia.breeze2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.PhoneLoopService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Interface between the native and Java handling of ECAPI requests
 */
public final class ActionHandler
{

    private static final String TAG = "ActionHandler";
    /**
     * Sent as the requester field of every state request built by getStateRequestJSON.
     */
    private static final String strRequester = "up";
    /**
     * Guards phoneState and hadState together, so the counter check, the swap and the first-state
     * decision in sendCompleteMessage happen as one step.
     */
    private static final Object lockPhoneState = new Object();
    /**
     * Latest accepted snapshot; it is only replaced in sendCompleteMessage, and only by a snapshot
     * whose counter is not lower.
     */
    private static volatile StateDecorator phoneState;
    /**
     * Created eagerly at class load, so the first get() also builds the StateHandler bound to the
     * main looper.
     */
    private static final ActionHandler instance = new ActionHandler();
    /**
     * Static, so setVerboseDebug on any instance changes logging for all callers.
     */
    static private boolean verboseDebug;  // set to true to enable verbose logging (basically just command results)
    /**
     * Set once by start; pushAction reads it under the lock to decide between queueing and
     * sending.
     */
    private volatile boolean executorStarted;
    /**
     * Null until an action arrives before start; start takes it and resets it to null.
     */
    private List<ActionElement> prematureActions = null;
    /**
     * Accessed only under the lock on this; each entry is removed once, by the actionFinish call
     * carrying its id.
     */
    private final Map<Long, ActionElement> commandsIssued = new HashMap<>();
    /**
     * Used through incrementAndGet, so the first id is 1 and each later id is one higher.
     */
    private AtomicLong nextCommand = new AtomicLong();
    private final StateHandler stateHandler;
    /**
     * -1 means no state request has been made yet; otherwise it is the counter of the state
     * request currently outstanding.
     */
    private long lastStateCounter = -1L;
    /**
     * Read and written only under lockPhoneState.
     */
    private boolean hadState = false;

    /**
     * Only used to run the first requestState off the calling thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    // Public interface methods =============================

    ActionHandler()
    {
        phoneState = new StateDecorator();
        stateHandler = new StateHandler();
    }

    public static ActionHandler get()
    {
        return instance;
    }

    /**
     * Builds an object with the keys action "state", counter, requester and filter "all". It
     * returns an empty string if building fails, and that empty string is then sent as the
     * command.
     */
    private static String getStateRequestJSON(long requestCount)
    {
        String str = "";
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "state");
            jsonObject.put("counter", requestCount);
            jsonObject.put("requester", strRequester);
            jsonObject.put("filter", "all");
            str = jsonObject.toString();
        }
        catch (JSONException e)
        {
            loge("Failed to create state request", e);
        }
        return str;
    }

    public void setVerboseDebug(boolean on)
    {
        verboseDebug = on;
    }

    private static boolean isVerbose()
    {
        return verboseDebug;
    }

    /**
     * Logger levels used here are 4 for logv, 3 for log, 2 for logw and 1 for loge; the
     * two-argument loge passes the exception instead of a level.
     */
    public static void logv(String str)
    {
        Logger.get().log(4, TAG, str);
    }

    public static void log(String str)
    {
        Logger.get().log(3, TAG, str);
    }

    public static void logw(String s)
    {
        Logger.get().log(2, TAG, "WARN: " + s);
    }

    public static void loge(String str)
    {
        Logger.get().log(1, TAG, "ERROR: " + str);
    }

    public static void loge(String msg, Exception e)
    {
        Logger.get().log(TAG, msg + " " + e, e);
    }

    public static void startThreads()
    {
        instance.start();
    }

    private void start()
    {
        // The check is not under a lock; a second call only logs and returns.
        if (executorStarted)
        {
            log("Executor already started");
            return;
        }
        // Set before the queue is drained, so actions pushed from now on go straight to the native
        // layer instead of into prematureActions.
        executorStarted = true;
        log("ActionHandler start");
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Passing -1 for both counters is the only way into the first-request branch of
                // requestState.
                requestState(-1L, -1L);
            }
        });

        List<ActionElement> saved;
        // Taken under the same lock pushAction uses, so an action queued by a pushAction that
        // still saw the flag false is included here.
        synchronized (this)
        {
            saved = prematureActions;
            prematureActions = null;
        }
        if (null != saved)
        {
            for (final ActionElement ae : saved)
            {
                pushAction(ae);
            }
        }
    }

    // Get the state from the server and put into our local cache
    private synchronized void requestState(final long previousRequestCounter, final long latestStateCounter)
    {
        // Trace: start calls (-1,-1), lastStateCounter becomes 0 and state 0 is requested; a reply
        // with counter 5 then calls (0,5), which sets it to 5 and requests state 5.
        if (previousRequestCounter == -1L && lastStateCounter == -1L)
        {
            // Always do the first request.
            log("Requesting state for the first time");
            lastStateCounter = 0;
        }
        else if (previousRequestCounter != lastStateCounter)
        {
            // previousRequestCounter is the counter the finishing request was sent with; a
            // mismatch means a newer request is already outstanding, so no second loop is started.
            log("Already requesting: have asked for " + lastStateCounter +
                    " but requested " + previousRequestCounter + " returned " + latestStateCounter);
            return;
        }
        else if (latestStateCounter != lastStateCounter)
        {
            if (latestStateCounter < lastStateCounter)
            {
                log("New state counter less than requested! " +
                        "Asked for " + lastStateCounter + " but got " + latestStateCounter);
            }
            else if (latestStateCounter == lastStateCounter + 1)
            {
                log("Returned next state counter " + latestStateCounter);
            }
            else
            {
                log("Returned state counter is " + latestStateCounter +
                        " but requested was " + lastStateCounter);
            }
            // The server's counter is adopted even when it is lower than the one asked for.
            lastStateCounter = latestStateCounter;
        }

        // When the reply carried no counter, finishState passes 0, so a request for 0 leaves
        // lastStateCounter unchanged and state 0 is asked for again.
        log("Requesting state " + lastStateCounter);
        ActionElement ae = new ActionElement(lastStateCounter);
        pushAction(ae); // state
    }

    /**
     * On interruption it logs and returns early; the exception is not rethrown.
     */
    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            loge("Sleep fail! ", ex);
        }
    }

    // Process the returned state and run all global UI update methods
    private void sendCompleteMessage(JSONObject stateJSON, StateDecorator newState)
    {
        // Decided under lockPhoneState but acted on after the lock is released, so the
        // notification and the message post run without holding it.
        final boolean firstState;
        synchronized (lockPhoneState)
        {
            // With JSON the fresh decorator is filled from it; without JSON it continues only if
            // the decorator already reports itself valid.
            if (stateJSON != null)
            {
                newState.parse(stateJSON);
            }
            else if (!newState.isValid())
            {
                loge("There is no json to parse and the state object is not valid! ");
                return; // have not executed the stateHandler
            }
            // Test the counters, old to new. if counters of old state object are bigger, we ignore the new state.
            if (newState.counter < phoneState.counter)
            {
                loge("New state with lower counter! current " + phoneState.counter + "  new " + newState.counter);
                return;
            }

            // Runs before publishing, so anything reading phoneState sees the processed snapshot.
            newState.instancePostProcess();

            phoneState = newState;

            // True only for the first snapshot accepted, because hadState is set here and never
            // cleared.
            firstState = !hadState;
            hadState = true;
        }

        if (firstState)
        {
            log("Sending first state " + newState.counter);
            PhoneLoopService.onFirstState();
        }
        else
        {
            if (isVerbose())
            {
                logv("sending state " + newState.counter);
            }
        }
        // what 0 and obj newState; StateHandler handles it on the main thread.
        stateHandler.obtainMessage(0, newState).sendToTarget();
    }

    /**
     * Copies the element's fields under the lock and does the parsing and dispatch outside it, so
     * response handling does not hold the lock pushAction needs.
     */
    public void actionFinish(long commandID, String full_string)
    {
        ECAPIResponse response;
        boolean isState;
        long stateCounter;
        Handler handler;
        String command;
        String logCommand;
        synchronized (this)
        {
            // Remove the object from the queue.
            final ActionElement ae = commandsIssued.remove(commandID);
            // An unknown or already-finished id is logged and dropped, so a repeated callback for
            // the same id does nothing.
            if (ae == null)
            {
                Logger.get().log(2, ActionHandler.class.getName(),
                        "Command " + commandID + " not found, but returned " + full_string);
                return;
            }
            logCommand = ae.logCommand;
            response = ae.response;
            handler = ae.responseHandler;
            command = ae.command;
            isState = ae.isState();
            stateCounter = ae.stateCounter;
        }
        log("SEND[" + commandID + "]:" + logCommand);
        if (isVerbose())
        {
            log(command + " jni result: " + full_string);
        }

        if (!isState)
        {
            finishAction(response, handler, logCommand, full_string, commandID);
        }
        else
        {
            finishState(full_string, stateCounter);
        }
    }

    /**
     * Does nothing when response or responseHandler is null, which is how commands pushed without
     * a response end.
     */
    private void finishAction(final ECAPIResponse response,
                              final Handler responseHandler,
                              final String cmdJson,
                              final String fullResponse,
                              final long commandID)
    {

        if (null != response && null != responseHandler)
        {
            try
            {
                String handleResult = fullResponse.toString();
                // An empty reply sends no message in either case; it is only logged when the
                // response can parse errors.
                if (handleResult.isEmpty() && response.canParseError())
                {
                    loge("empty string returned as error, ignoring");
                }
                else if (!handleResult.isEmpty())
                {
                    // nextValue yields the reply's JSON type, and each supported type is passed to
                    // the matching parse overload.
                    Object json = new JSONTokener(handleResult).nextValue();
                    if (json instanceof JSONObject)
                    {
                        response.parse((JSONObject) json);
                    }
                    else if (json instanceof String)
                    {
                        // A bare JSON string is wrapped as {"synthesizedString": value} so it can
                        // go through the object parser.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("synthesizedString", json);
                        response.parse(jsonObject);
                    }
                    else if (json == JSONObject.NULL)
                    {
                        // A JSON null parses nothing, but the response is still posted to the
                        // handler below.
                        if (isVerbose())
                        {
                            log("Response is JSON NULL");
                        }

                    }
                    else if (json instanceof Integer)
                    {
                        // Integers are widened, for example 7 becomes 7L, so one Long overload
                        // covers both sizes.
                        response.parse(new Long((int) json));
                    }
                    else if (json instanceof Long)
                    {
                        response.parse((Long) json);
                    }
                    else if (json instanceof Boolean)
                    {
                        response.parse((Boolean) json);
                    }
                    else
                    {
                        // Other types, such as a number with a fraction or an array, land here;
                        // IllegalArgumentException is not a JSONException, so it leaves
                        // actionFinish and no message is sent.
                        throw new IllegalArgumentException("Response should be a long: \"" + Logger.redact(handleResult) + "\"");
                    }
                    // Send message to the handler.
                    final Message message = responseHandler.obtainMessage(0, response);
                    if (isVerbose())
                    {
                        log("Sending message " + response + " for " + fullResponse);
                    }
                    message.sendToTarget();
                }
            }
            catch (JSONException e)
            {
                // Malformed text is logged with both the reply and the command redacted, and no
                // message is sent.
                loge("ERROR: Cannot parse response: \"" + Logger.redact(fullResponse) + "\" to \"" +
                        Logger.redact(cmdJson) + "\" command " + commandID, e);
            }
        }
    }

    private void finishState(String full_string, long oldStateCounter)
    {
        // Stays 0 unless a counter is read, so a failed reply re-polls through
        // requestState(oldStateCounter, 0).
        long jsonCounter = 0;
        try
        {
            JSONObject stateStatus = null;
            if (isVerbose())
            {
                log("State request jni result: " + full_string);
            }
            try
            {
                Object json = new JSONTokener(full_string.toString()).nextValue();
                if (json instanceof JSONObject)
                {
                    stateStatus = (JSONObject) json;
                }
                else if (json instanceof Long)
                {
                    loge("Error was returned for state " + json);
                }
                // A Long or any other non-object reply ends here; the return still runs the
                // finally block, so polling continues.
                if (null == stateStatus)
                {
                    // If null, then leave it set to 0 then at the end repost the request with current counter.
                    Logger.get().log(2, ActionHandler.class.getName(), "State request returned empty string");
                    return;
                }
                else
                {
                    // A missing counter throws JSONException and leaves jsonCounter at 0, but
                    // stateStatus stays set and is still parsed below.
                    jsonCounter = stateStatus.getLong("counter");
                }

            }
            catch (JSONException e)
            {
                loge("Exception parsing state " + Logger.redact(full_string), e);
            }
            if (isVerbose())
            {
                logv("HTTP state counter: " + jsonCounter);
            }
            // If tokenising failed, stateStatus is null and sendCompleteMessage goes on only if a
            // fresh decorator reports valid.
            instance.sendCompleteMessage(stateStatus, new StateDecorator());
        }

        finally
        {
            // This repost the request for another round, using the counter we have received as the
            // "current" counter so it backs off if another request is already running.
            instance.requestState(oldStateCounter, jsonCounter);
        }
    }

    /**
     * push an action to ECAPI
     *
     * @param newActionStr - json command to run
     * @param printActionStr - logging string for command
     * @param printResStr - logging string for command output
     * @param response - response class that is called to use the result, or null for no response
     * @param responseHandler - handler that receives the results, responseHandler
     */
    public void pushAction(final String newActionStr, final String printActionStr, final String printResStr,
                           final ECAPIResponse response,
                           final Handler responseHandler)
    {
        // printActionStr is used only in this log line; the element's logCommand, shown in the
        // later SENDING and SEND lines, is taken from printResStr.
        log("PUSH:" + printActionStr);
        ActionElement ae = new ActionElement(newActionStr, printResStr, response, responseHandler);
        pushAction(ae);
    }

    private void pushAction(final ActionElement ae)
    {
        long cid;
        synchronized (this)
        {
            // Before start runs, actions are kept in arrival order and ids are assigned only when
            // they are finally sent.
            if (!executorStarted)
            {
                log("pushAction: Waiting for initialisation...");
                if (prematureActions == null)
                {
                    prematureActions = new ArrayList<>(10);
                }
                prematureActions.add(ae);
                return;
            }

            cid = nextCommand.incrementAndGet();
            commandsIssued.put(cid, ae);

            // Assume that the c++ callback might need to look up the command to report
            // its result, so must be called after the object is available in the map
        }
        log("SENDING[" + cid + "]:" + ae.logCommand);
        // Called outside the lock, after the element is in commandsIssued.
        BreezeJNI.actionStart(cid, ae.command);
    }

    /**
     * Pairs a handler with a state snapshot; the private constructor means only ActionHandler code
     * can create one.
     */
    public static class Registration
    {
        public final ActionHandler handler;
        public final StateDecorator state;

        private Registration(ActionHandler a, StateDecorator s)
        {
            handler = a;
            state = s;
        }
    }

    // store actions
    static class ActionElement
    {
        final String logCommand;
        String command;  // what is sent up to ECAPI
        ECAPIResponse response;  // response handler: where to interpret the result we get
        Handler responseHandler;  // handler that does the returning to the main thread
        /**
         * -1 for ordinary commands; a state poll stores the counter it asked for, which is 0 or
         * more.
         */
        long stateCounter;

        // start new command
        // printActionStr is what will be logged
        ActionElement(final String actionStr, final String printActionStr,
                      ECAPIResponse obj, Handler messageHandler)
        {
            command = actionStr;
            response = obj;
            responseHandler = messageHandler;
            logCommand = printActionStr;
            stateCounter = -1; // not a state request
        }

        /**
         * Even counter 0 counts as a state request, because isState tests for 0 or more.
         */
        ActionElement(long requestCounter)
        {
            command = getStateRequestJSON(requestCounter);
            logCommand = "state " + requestCounter;
            stateCounter = requestCounter;
            // leave response and responseHandler as null
        }

        public boolean isState()
        {
            return stateCounter >= 0;
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread posted the
     * message.
     */
    private static class StateHandler extends Handler
    {
        public StateHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(final Message msg)
        {
            // A message without a StateDecorator is ignored.
            StateDecorator newState = (StateDecorator) msg.obj;

            if (newState == null)
            {
                return;
            }

            // Global post-processing runs here on the main thread; instance post-processing
            // already ran in sendCompleteMessage, on the thread that received the reply.
            newState.globalPostProcess();

            StateTracker.get().onUpdate(newState);
        }
    }
}
