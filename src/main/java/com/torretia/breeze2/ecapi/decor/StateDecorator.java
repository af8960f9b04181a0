/*
 * Adds lookup, decoding and formatting helpers on top of the phone state's raw fields: calls,
 * provisioning, account, IM, devices and version. Enum fields arrive as numbers and are turned
 * into enum constants, with -1 or out-of-range values usually mapped to null or a default. Two
 * static fields are shared by every instance and guarded by the class lock: a flag that hides all
 * calls while PASTA is unfinished, and a set of call IDs to skip. Every call lookup goes through
 * getCall, which honours both. instancePostProcess builds the avatar and the IM index and sets the
 * PASTA flag, and globalPostProcess prunes ignored IDs against this state's call list.
 */
package com.torretia.breeze2.ecapi.decor;

import android.util.Log;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.audio.SpeakerMode;
import com.torretia.breeze2.ecapi.ECAPIParticipantChanges;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.PhoneLoopService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

// Decorates states with particular functionality.
public class StateDecorator extends ECAPIPhoneState {

    /**
     * Null until instancePostProcess runs, then rebuilt from the account's avatar and display name
     * on each pass.
     */
    public AvatarData accountAvatar;
    /**
     * Index of im.conversations by id, rebuilt on each postProcessIM; while null, every IM lookup
     * reports the conversation as unknown.
     */
    private Map<String, IM.Conversation> decorIMConversations;

    /**
     * While true, getCall returns null for every state, so every call getter hides all calls. It
     * is set in postProcessIM and cleared there on MOM pages or by clearPastaIgnoreCalls.
     */
    private static boolean pastaIgnoreCalls;
    /**
     * IDs of calls skipped by getCall and getCallByID; null means none. Entries are added by
     * addIgnoredCall and pruned on each state update.
     */
    private static Set<Long> ignoredCallIDs;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //          Post-processing and helpers (those without args work directly on members)
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void instancePostProcess() {
        // A new object each pass, so nothing from a previous state's avatar carries over.
        accountAvatar = new AvatarData();
        accountAvatar.set(account.avatar, account.display_name);

        postProcessIM();
    }

    /**
     * Touches only static state shared by all instances, pruning ignored IDs against this
     * instance's call list.
     */
    public void globalPostProcess() {
        postProcessIgnoredCalls(calls.list, this);
    }

    private void postProcessIM() {
        // The map is reused but cleared, so conversations missing from the new state drop out; 20
        // is only the initial capacity.
        if (decorIMConversations == null)
            decorIMConversations = new HashMap<String, IM.Conversation>(20);
        else
            decorIMConversations.clear();
        // If two conversations share an id, the later one in the list wins.
        for (IM.Conversation c : im.conversations)
            decorIMConversations.put(c.id, c);

        // The static synchronized methods lock this same class object, so this read and write of
        // the flag cannot interleave with callWaitingForPasta or clearPastaIgnoreCalls.
        synchronized (StateDecorator.class) {
            EcapiProvisioning.ProvisioningPastaPage page = getPastaPage();
            // A null page, decoded from -1, is not DONE and so also turns the flag on. Once the
            // flag is set, this method only clears it on a MOM page; reaching DONE alone leaves it
            // set until clearPastaIgnoreCalls runs.
            if (isPastaMOM()) {
                // MOM is an exception
                pastaIgnoreCalls = false;
            } else if (page != EcapiProvisioning.ProvisioningPastaPage.DONE && !pastaIgnoreCalls) {
                // Ignore calls until PASTA is done
                log(Log.DEBUG, "Ignoring all calls until PASTA is done and a non-PASTA activity is visible...");
                pastaIgnoreCalls = true;
            }
        }
    }

    /**
     * Keeps an ignored ID only while a call with that ID is still listed. Example: ignored {5,7}
     * with listed IDs {7,9} leaves {7}; a later list of {9} empties the set and it becomes null.
     */
    private static synchronized void postProcessIgnoredCalls(Vector<Calls.Call> calls,
                                                             ECAPIPhoneState state) {
        // Nothing is ignored, so there is nothing to prune.
        if (ignoredCallIDs == null)
            return;
        Set<Long> newCallIDs = null;
        for (Calls.Call c : calls) {
            // Created lazily, so an empty call list leaves it null and takes the branch that drops
            // every ignored ID.
            if (newCallIDs == null)
                newCallIDs = new HashSet<Long>();
            newCallIDs.add(c.id);
        }
        if (newCallIDs != null) {
            ignoredCallIDs.retainAll(newCallIDs); // intersection
            if (ignoredCallIDs.isEmpty()) {
                // Null rather than an empty set, matching the null check in shouldIgnoreCall and
                // addIgnoredCall.
                ignoredCallIDs = null;
                Logger.get().log(Log.DEBUG, StateDecorator.class.getSimpleName(),
                        "Removed all ignored calls after state update with " +
                        calls.size() + " calls (" + state.counter + ")");
            } else {
                Logger.get().log(Log.DEBUG, StateDecorator.class.getSimpleName(),
                        "Ignoring " + ignoredCallIDs.size() +
                        " calls after state update with " + calls.size() + " calls");
            }
        } else {
            // With no calls listed, no ignored ID can still match, so the whole set is dropped.
            ignoredCallIDs = null;
            Logger.get().log(Log.DEBUG, StateDecorator.class.getSimpleName(),
                    "Removed all ignored calls after state update with no calls (" +
                    state.counter + ")");
        }
    }

    /**
     * Like every getter built on getCall, this returns null while the PASTA flag is set and skips
     * ignored IDs.
     */
    public final Calls.Call getCallLobby() {
        return getCall(Ecapi.ECAPICallState.LOBBY);
    }

    public MessageTypes.CallConfState getConfState(Calls.Call call) {
        // -1 means no conference state; any other value is used as an ordinal and must be in
        // range.
        if (call.conf_state == -1) return null;
        return MessageTypes.CallConfState.values()[(int) call.conf_state];
    }

    public Ecapi.ECAPIRecordingState getRecordingState(Calls.Call call) {
        // -1 maps to UNAVAILABLE rather than null, so the equality checks in the two recording
        // methods below always compare an enum value.
        if (call.recording == -1)
            return Ecapi.ECAPIRecordingState.UNAVAILABLE;
        return Ecapi.ECAPIRecordingState.values()[(int) call.recording];
    }

    /**
     * Only DISABLED allows a start, so UNAVAILABLE (from -1) and ENABLED both give false, as does
     * an ended call.
     */
    public boolean canCallStartRecording(Calls.Call call) {
        if (call == null)
            return false;
        return getCallState(call) != Ecapi.ECAPICallState.ENDED &&
                (getRecordingState(call) == Ecapi.ECAPIRecordingState.DISABLED);
    }

    public boolean canCallStopRecording(Calls.Call call) {
        if (call == null)
            return false;
        return getCallState(call) != Ecapi.ECAPICallState.ENDED &&
                (getRecordingState(call) == Ecapi.ECAPIRecordingState.ENABLED);
    }


    /**
     * True for a call that is in the call, in the lobby or on hold.
     */
    public final boolean isCallOngoing() {
        return getCallOngoingAny() != null;
    }

    public final Calls.Call getCallOngoingOnly() {
        return getCall(Ecapi.ECAPICallState.IN_CALL);
    }

    /**
     * The state order sets the priority, not the list order: with one LOBBY call and one ON_HOLD
     * call listed, the LOBBY call is returned.
     */
    public final Calls.Call getCallOngoingAny() {
        Calls.Call call = getCall(Ecapi.ECAPICallState.IN_CALL);
        if (call != null) return call;
        call = getCall(Ecapi.ECAPICallState.LOBBY);
        if (call != null) return call;
        call = getCall(Ecapi.ECAPICallState.ON_HOLD);
        return call;
    }

    public Calls.Call getCallEnded()
    {
        return getCall(Ecapi.ECAPICallState.ENDED);
    }

    /**
     * Tries ENDED first, then FEEDBACK_REQUESTED, then FEEDBACK_DONE.
     */
    public Calls.Call getCallEndedAny() {
        Calls.Call call = getCallEnded();
        if (call != null)
            return call;
        call = getCallFeedback();
        return call;
    }

    /// Return the current call, either the ringing call or any other
    public Calls.Call getAnyCall() {
        Calls.Call call;
        // This goes through getCallRinging, so a ringing call under do-not-disturb is not returned
        // here, and the loop below skips RINGING too.
        call = getCallRinging();
        if (call != null)
            return call;

        // The remaining states are tried in enum declaration order and the first one with a match
        // wins, so reordering the enum changes which call is returned.
        Ecapi.ECAPICallState[] states = Ecapi.ECAPICallState.values();
        for (Ecapi.ECAPICallState callState : states) {
            // EXCLUDE RINGING as this is the thing we might be able to ignore
            if (callState == Ecapi.ECAPICallState.INACTIVE)
                continue;
            if (callState == Ecapi.ECAPICallState.RINGING)
                continue;
            call = getCall(callState);
            if (call != null)
                return call;
        }
        return null;
    }

    /**
     * Also true for ENDED, feedback or pre-meeting calls, because getAnyCall skips only INACTIVE
     * and RINGING.
     */
    public boolean isInAnyCall() {
        return getAnyCall() != null;
    }

    public boolean isInPreMeeting() {
        // A ringing call, after the do-not-disturb check, takes precedence and makes this false
        // even with a pre-meeting call present.
        return getCallRinging() == null && getCall(Ecapi.ECAPICallState.PRE_MEETING) != null;
    }

    public static boolean isCallFeedback(Calls.Call call) {
        switch (getCallState(call)) {
            case FEEDBACK_DONE:
            case FEEDBACK_REQUESTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the first call in list order whose raw state equals the ordinal of the requested
     * state, so the enum order must match the numbers in the state. Ignored IDs are skipped, and
     * nothing is returned while the PASTA flag is set.
     */
    private Calls.Call getCall(Ecapi.ECAPICallState state) {
        if (callWaitingForPasta())
            return null;
        for (Calls.Call c : calls.list) {
            if (shouldIgnoreCall(c))
                continue;
            if (c.state == state.ordinal())
                return c;
        }
        return null;
    }

    private static synchronized boolean callWaitingForPasta() {
        return pastaIgnoreCalls;
    }

    /**
     * The flag is cleared only once the PASTA page is DONE; for any other page, including a null
     * page, it is left as is.
     */
    public void clearPastaIgnoreCalls() {
        // Easy check first
        final EcapiProvisioning.ProvisioningPastaPage pastaPage = getPastaPage();
        if (pastaPage != EcapiProvisioning.ProvisioningPastaPage.DONE)
            return;

        // Read before taking the lock and counted over the raw list, so ignored calls count too.
        boolean hasCall = !calls.list.isEmpty();

        // NO UI STUFF inside this lock
        synchronized (StateDecorator.class) {
            if (!pastaIgnoreCalls)
                return; // Nothing to do

            Logger.get().log(Log.DEBUG, StateDecorator.class.getSimpleName(),
                    "Un-ignoring calls after PASTA finishes...");
            pastaIgnoreCalls = false;
        }

        // Calls already in the list were hidden by getCall while the flag was set; with an empty
        // list the forced update is skipped.
        if (hasCall)
            StateTracker.get().forceStateUpdate();
    }

    private static synchronized boolean shouldIgnoreCall(Calls.Call call) {
        return ignoredCallIDs != null && ignoredCallIDs.contains(call.id);
    }

    /**
     * An ID stays ignored until a state update arrives whose call list lacks it. Adding an ID
     * twice leaves the set unchanged.
     */
    public static synchronized void addIgnoredCall(long id) {
        if (ignoredCallIDs == null)
            ignoredCallIDs = new HashSet<Long>();
        ignoredCallIDs.add(id);
        Logger.get().log(Log.DEBUG, StateDecorator.class.getSimpleName(),
                "Ignoring call ID " + id + " now ignoring " +
                ignoredCallIDs.size() + " calls");
    }

    public final Calls.Call getCallRinging() {
        // getCall checks the flag as well; this check returns early before the lookup.
        if (callWaitingForPasta())
            return null;

        Calls.Call call = getCall(Ecapi.ECAPICallState.RINGING);
        if (call == null)
            return null;

        // Check if the call is ringing and dnd is on.
        if (PhoneLoopService.getSystemDoNotDisturb()) {
            // Priority 3 is the value of Log.DEBUG.
            Logger.get().log(3, getClass().getName(),
                    "Ignoring call in state " + getCallState(call) + " (do not disturb)");
            // the call is probably still ringing.
            return null;
        }

        return call;
    }


    // Returns the call in any of the dialling states:
    //   DIALLING, WAITING or WAITING_TO_CONNECT
    public Calls.Call getCallDialing()
    {
        // With several dialling calls, DIALLING beats WAITING, which beats WAITING_TO_CONNECT.
        Calls.Call call = getCall(Ecapi.ECAPICallState.DIALLING);
        if (call == null)
            call = getCall(Ecapi.ECAPICallState.WAITING);
        if (call == null)
            call = getCall(Ecapi.ECAPICallState.WAITING_TO_CONNECT);
        return call;
    }

    // Returns the dialling call, or else the call joining a pre-meeting.
    public Calls.Call getCallDialingAny() {
        Calls.Call ret = getCallDialing();
        if (ret != null)
            return ret;
        // PRE_MEETING_JOINING is tried only when no call is in a dialling state.
        ret = getCall(Ecapi.ECAPICallState.PRE_MEETING_JOINING);
        return ret;
    }

    public static boolean isDialing(Calls.Call call) {
        // Checks the call's own state with no PASTA or ignore filtering, and also counts
        // PRE_MEETING_JOINING as dialling.
        switch (getCallState(call)) {
            case DIALLING:
            case WAITING:
            case WAITING_TO_CONNECT:
            case PRE_MEETING_JOINING:
                return true;
            default:
                return false;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                  Enumerator decoders
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static Ecapi.ECAPICallState getCallState(Calls.Call call) {
        // Negative or too large raw states give null rather than an index error.
        if (call.state < 0 || call.state >= Ecapi.ECAPICallState.values().length)
            return null;
        return Ecapi.ECAPICallState.values()[(int) call.state];
    }

    public static boolean isCallAudioOnly(Calls.Call call) {
        // An out-of-range or null call decodes to null, which hasVideo treats as no video.
        // Example: video NOT_AVAILABLE with content AVAILABILITY_UNKNOWN is not audio-only.
        MessageTypes.CallFeatureAvailability vav = getCallVideoAvailability(call);
        MessageTypes.CallFeatureAvailability cav = getCallContentAvailability(call);

        // Unknown availability counts as having video
        return !hasVideo(vav) && !hasVideo(cav);
    }

    public static boolean isCallMeeting(Calls.Call call) {
        // Any classification other than REGULAR counts as a meeting.
        return call.classification != Ecapi.ECAPICallClassification.REGULAR.ordinal();
    }

    public static boolean isCallInCall(Calls.Call call) {
        switch (getCallState(call)) {
            case IN_CALL:
                return true;
            default:
                return false;
        }
    }

    public static boolean getIsSpotlightAudience(Calls.Call call)
    {
        if (call == null)
            return false;
        ECAPIParticipantChanges.Participant sp = call.self_participant;
        if (sp == null)
            return false;
        // Compares the self participant's role with the ATTENDEE ordinal; a null call or
        // participant gives false.
        return sp.call_role == MessageTypes.CallRole.ATTENDEE.ordinal();
    }

    private static boolean hasVideo(MessageTypes.CallFeatureAvailability availability) {
        if (availability == null)
            return false;
        switch (availability) {
            case ENABLED:
            case ENABLING:
            case LIKELY:
            case AVAILABLE:
                return true;
            case HIDDEN:
            case NOT_AVAILABLE:
                return false;
            case AVAILABILITY_UNKNOWN:
                return true;
            default:
                // Reached only by a constant not listed above, so any new availability constant
                // needs its own case here.
                throw new IllegalStateException();
        }
    }

    public static MessageTypes.CallFeatureAvailability getCallContentAvailability(Calls.Call call) {
        if (call == null)
            return null;
        // Content availability is decoded from the pc availability field, and video from the video
        // field.
        return getCallFeatureAvailability(call.evsip_pc_availability);
    }

    public static MessageTypes.CallFeatureAvailability getCallVideoAvailability(Calls.Call call) {
        if (call == null)
            return null;
        return getCallFeatureAvailability(call.evsip_video_availability);
    }

    private static MessageTypes.CallFeatureAvailability getCallFeatureAvailability(long val) {
        // Out-of-range values give null, which both hasVideo and isCallAudioOnly handle.
        if (val < 0 || val >= MessageTypes.CallFeatureAvailability.values().length)
            return null;
        return MessageTypes.CallFeatureAvailability.values()[(int) val];
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                Chunky string formatters etc
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected static void log(int prio, String message) {
        Logger.get().log(prio, StateDecorator.class.getSimpleName(), message);
    }


    public final boolean isAudioMuted(Calls.Call call) {
        // A global audio mute wins. Otherwise the self participant's conf_state is compared with
        // MUTED's getVal, not its ordinal, and call and self_participant must be non-null.
        if (audio.mute) {
            return true;
        }
        return call.self_participant.conf_state == MessageTypes.CallConfState.MUTED.getVal();
    }

    public final boolean isVideoMuted() {
        return video.mute;
    }

    public final String uiVersionString() {
        // Fills the version-string resource with the version string and revision.
        return ApplicationBreeze2.getStr(R.string.about_version, version.version_string, version.revision);
    }

    public final String versionString() {
        // Dirty builds are marked with a '+'
        final String build_info = isDirtyBuild() ? "+" : "";

        // Example: a version string of 1.2 on a dirty build gives 1.2+.
        return version.version_string + build_info;
    }

    public final boolean isDirtyBuild() {
        // A build is dirty if its build stamp lacks the word clean, or if this is a developer-only
        // app build, even with a clean stamp.
        return !version.build_stamp.contains("clean") || ApplicationBreeze2.isDeveloperOnlyVersion();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                 Account Status and State
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public final boolean isQuiesced() {
        // Compares the raw status with the QUIESCED ordinal.
        return provisioning.status == EcapiProvisioning.ProvisioningStatus.QUIESCED.ordinal();
    }

    /**
    * Returns true only once PASTA is done; the MOM pages do not count as provisioned here.
    */
    public final boolean isProvisioned() {
        return isProvisioned(false);
    }

    /**
     * When the client supports MOM, the MOM and MOM launching pages also count as provisioned.
     */
    public final boolean isProvisioned(boolean clientCanSupportMOM) {
        final EcapiProvisioning.ProvisioningPastaPage page = getPastaPage();
        // The MOM check uses the decoded page, while the DONE check below reads the raw value, so
        // a page of -1 is never provisioned.
        if (clientCanSupportMOM && (page == EcapiProvisioning.ProvisioningPastaPage.MOM
                || page == EcapiProvisioning.ProvisioningPastaPage.MOM_LAUNCHING)) {
            return true;
        }

        return provisioning.pasta.page == EcapiProvisioning.ProvisioningPastaPage.DONE.ordinal();
    }

    public final boolean isNearlyProvisioned() {
        // Also true on the welcome page; a page of -1 counts as not provisioned
        final EcapiProvisioning.ProvisioningPastaPage page = getPastaPage();
        if (page == null)
            return false;
        switch (page) {
            case WELCOME:
            case DONE:
                return true;
            default:
                return false;
        }
    }

    public final boolean isValid() {
        // A counter of -1 marks a state that holds no valid data.
        return counter != -1;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                              IM
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public final boolean isIMConversationKnown(String id) {
        // False before the index is first built, even for ids present in im.conversations.
        return decorIMConversations != null &&
                decorIMConversations.containsKey(id);
    }

    public final long getIMConversationChangeSeq(String id) {
        IM.Conversation conv = getIMConversation(id);
        // -1 covers both an unknown id and an unbuilt index.
        if (conv == null)
            return -1;

        return conv.change_seq;
    }

    public final IM.Conversation getIMConversation(String id) {
        return decorIMConversations == null ? null : decorIMConversations.get(id);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                       Miscellaneous
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public final boolean isLocalUser(String uid) {
        // An empty uid never matches, even if the endpoint's user uid is also empty.
        return uid != null && !uid.isEmpty() && uid.equals(endpoint.user_uid);
    }

    public static String localizeName(String name) {
        // Only these three exact marker names are replaced by localized strings; any other name is
        // returned unchanged, and name must be non-null.
        if (name.equals("\u00a7UNKNOWN")) {
            name = ApplicationBreeze2.getStr(R.string.call_caller_unknown);
        } else if (name.equals("\u00a7WITHHELD")) {
            name = ApplicationBreeze2.getStr(R.string.call_caller_withheld);
        } else if (name.equals("\u00a7VVM")) {
            name = ApplicationBreeze2.getStr(R.string.call_caller_voicemail);
        }
        return name;
    }

    public EcapiProvisioning.ProvisioningPastaError getPastaUserError() {
        // -1 gives null; any other value is used as an error ordinal.
        return provisioning.pasta.user_error.error == -1 ? null : EcapiProvisioning.ProvisioningPastaError.values()[(int) provisioning.pasta.user_error.error];
    }

    public long getPastaUserErrorCounter()
    {
        return provisioning.pasta.user_error.counter;
    }

    public EcapiProvisioning.ProvisioningPastaPage getPastaPage() {
        return provisioning.pasta.page == -1 ? null : EcapiProvisioning.ProvisioningPastaPage.values()[(int) provisioning.pasta.page];
    }

    public boolean hasPastaUserError() {
        // Both -1 and SUCCESS mean no user error.
        return provisioning.pasta.user_error.error != -1 && provisioning.pasta.user_error.error != EcapiProvisioning.ProvisioningPastaError.SUCCESS.ordinal();
    }

    public EcapiProvisioning.ProvisioningPastaNetworkStatus getProvisioningNetworkStatus() {
        // There is no -1 handling here, so the raw value must be a valid ordinal.
        return EcapiProvisioning.ProvisioningPastaNetworkStatus.values()[(int) provisioning.pasta.network_status];
    }

    public EcapiProvisioning.ProvisioningLaunchStatus getProvisioningLaunchStatus() {
        return EcapiProvisioning.ProvisioningLaunchStatus.values()[(int) provisioning.pasta.launch_status];
    }

    public Ecapi.ECAPIImPresence getSelfPresence() {
        // Out-of-range presence values give UNKNOWN rather than null.
        return account.im_presence < 0 || account.im_presence >= Ecapi.ECAPIImPresence.values().length ? Ecapi.ECAPIImPresence.UNKNOWN : Ecapi.ECAPIImPresence.values()[(int) account.im_presence];
    }

    public MessageTypes.MediaAvailability getMediaAvailability() {
        // Negative values give UNKNOWN; the others are used as ordinals.
        return options.network.media_availability < 0 ? MessageTypes.MediaAvailability.UNKNOWN : MessageTypes.MediaAvailability.values()[(int) options.network.media_availability];
    }

    public ScheduledConferences.Conference findConference(long id) {
        // A linear scan that returns the first conference with a matching id, or null.
        for (ScheduledConferences.Conference conf : scheduled_conferences.list) {
            if (conf.id == id)
                return conf;
        }
        return null;
    }

    public Calls.Call getCallPreMeeting() {
        // PRE_MEETING is preferred over PRE_MEETING_JOINING.
        Calls.Call call = getCall(Ecapi.ECAPICallState.PRE_MEETING);
        if (call != null)
            return call;
        call = getCall(Ecapi.ECAPICallState.PRE_MEETING_JOINING);
        if (call != null)
            return call;
        return null;
    }

    public Calls.Call getCallFeedback() {
        // FEEDBACK_REQUESTED is preferred over FEEDBACK_DONE.
        Calls.Call call = getCall(Ecapi.ECAPICallState.FEEDBACK_REQUESTED);
        if (call != null)
            return call;
        call = getCall(Ecapi.ECAPICallState.FEEDBACK_DONE);
        return call;
    }

    public boolean isPastaMOM() {
        // A page of -1 gives null from getPastaPage and counts as not MOM.
        final EcapiProvisioning.ProvisioningPastaPage page = getPastaPage();
        if (page == null)
            return false;
        switch (page) {
            case MOM_LAUNCHING:
            case MOM:
            case MOM_TIMEOUT:
                return true;
            default:
                return false;
        }
    }

    public Calls.Call getCallMOMError() {
        // Only during MOM pages; postProcessIM keeps the PASTA flag clear then, so getCall can
        // return calls.
        if (!isPastaMOM())
            return null;
        Calls.Call call = getCall(Ecapi.ECAPICallState.ENDED);
        // Only an ended call whose reason is LAUNCH_FAILED counts as a MOM error.
        if (call != null && call.ended_reason == Ecapi.ECAPICallEndedReason.LAUNCH_FAILED.ordinal())
            return call;
        return null;
    }

    public String getLocalizedCallName(Calls.Call call) {
        // The title is tried first, localized if it is a marker name. Then a meeting uses its
        // formatted conference number or the generic meeting label, and any other call gets the
        // voice or video label. Example: a regular call with an empty title and unknown
        // availability gets the video label.
        String callName = call.title == null || call.title.isEmpty() ? null : localizeName(call.title);
        if (callName != null && !callName.isEmpty())
            return callName;

        if (isCallMeeting(call)) {
            if (call.conference_dn_formatted != null && !call.conference_dn_formatted.isEmpty())
                return call.conference_dn_formatted;
            return ApplicationBreeze2.getStr(R.string.calls_internal_meeting);
        }
        return ApplicationBreeze2.getStr(isCallAudioOnly(call) ?
                R.string.calls_internal_voice :
                R.string.calls_internal_video);
    }

    public boolean hasCall(Long callID) {
        // Scans the raw list, so ignored calls count here and the PASTA flag does not apply;
        // callID is unboxed for each comparison.
        for (Calls.Call call : calls.list) {
            if (call.id == callID)
                return true;
        }
        return false;
    }

    public SpeakerMode getSpeakerMode() {
        // -1 means no current speaker and maps to HANDSET; other values are ordinals.
        return device_selection.speakers.current == -1 ? SpeakerMode.HANDSET : SpeakerMode.values()[(int) device_selection.speakers.current];
    }

    public Ecapi.ECAPIPCShareStatus getScreenShareStatus() {
        // There is no -1 check, so pc_share_status must be a valid ordinal.
        return Ecapi.ECAPIPCShareStatus.values()[(int) video.pc_share_status];
    }

    public MessageTypes.ConferenceLayoutEVSIP getConferenceLayout(Calls.Call call) {
        // -1 means no layout and gives null.
        if (call.conference_layout == -1)
            return null;
        return MessageTypes.ConferenceLayoutEVSIP.values()[(int) call.conference_layout];
    }

    public Calls.Call getCallByID(long id) {
        // Skips ignored IDs but ignores the PASTA flag, unlike getCall.
        for (Calls.Call c : calls.list) {
            if (shouldIgnoreCall(c))
                continue;
            if (c.id == id)
                return c;
        }
        return null;
    }

    public static boolean callHasConferenceControls(Calls.Call call) {
        // Both -1 and the NONE control set mean no conference controls.
        return call.conference_control_set == -1 ? false : MessageTypes.ConferenceControlSet.values()[(int) call.conference_control_set] != MessageTypes.ConferenceControlSet.NONE;
    }

    public Ecapi.ECAPICallLobby getLobbyType(Calls.Call call) {
        // -1 means no lobby type and gives null.
        return call.lobby_state == -1 ? null : Ecapi.ECAPICallLobby.values()[(int) call.lobby_state];
    }

    public boolean isFrontCamera() {
        final long currentCameraID = device_selection.cameras.current;
        if (currentCameraID == -1)
            return false;

        // current is used as an index into the devices list, and the front camera is recognised
        // only by this exact device name.
        final String currentDescription = device_selection.cameras.devices.get((int) currentCameraID).name;
        return "Front-facing camera".equals(currentDescription);
    }

    public boolean shouldPromptForPlayStoreReview() {
        // -1 means no prompt; otherwise the value is compared with EXTERNAL_REVIEW's getVal, not
        // its ordinal.
        return account.app_prompt == -1 ? false : account.app_prompt == Ecapi.ECAPIAppBanner.EXTERNAL_REVIEW.getVal();
    }
}
