/*
 * Turns each command method into one JSON command string and queues it on the shared
 * ActionHandler, tagged with a sequence number for its kind. Each command method builds a
 * CleanActionCreator or RedactedActionCreator for a named action, adds fields, and calls
 * pushAction, pushRequest or pushSAPI. Those three differ only in the tag prefix and counter, and
 * in whether a response Handler is passed on. pushActionInner stamps the tag, then renders the
 * wire JSON, a full log string and a short log string from the same creator, and hands them to
 * ActionHandler with the response parser. RedactedActionCreator keeps a second JSON object for
 * logging, so values can be masked, hashed or dropped from logs while still being sent in full.
 */
package com.torretia.breeze2.ecapi;

import android.os.Handler;
import android.util.Log;

import com.torretia.breeze2.ActionHandler;
import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.decor.response.ConferenceDetailsOccurrence;
import com.torretia.breeze2.ecapi.decor.response.ConferenceListDetails;
import com.torretia.breeze2.ecapi.decor.response.IMCallsSearchResultsCache;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.decor.response.IMConversationSearchResultsCache;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.decor.response.IMMessages;
import com.torretia.breeze2.ecapi.decor.response.IMNewConversation;
import com.torretia.breeze2.ecapi.decor.response.IMSearchResultsCache;
import com.torretia.breeze2.ecapi.decor.response.SearchGlobalIMContacts;
import com.torretia.breeze2.ecapi.decor.response.SearchOmni;
import com.torretia.breeze2.ecapi.decor.response.SuggestedContactsResults;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ecapi.exports.EcapiProvisioning;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.ImagePreviewLoader;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ECAPICommands
{
    /**
     * Key under which the tag is written into the command JSON and, for redacted commands, the log
     * JSON. The same key name carries action, request and SAPI tags alike.
     */
    private static final String REQUEST_TAG = "request_tag";
    /**
     * Tag used by log and loge; sapiIMMessages and sapiIMMessagesDirty log under the class's full
     * name instead.
     */
    private static final String TAG = "ECAPICommands";

    /**
     * Forwards to the shared Logger under this class's tag; log_level takes android.util.Log
     * constants such as Log.DEBUG.
     */
    private static void log(int log_level, String msg)
    {
        Logger.get().log(log_level, TAG, msg);
    }

    /**
     * Used by JSONFormat when a put fails, so field errors are logged rather than thrown to the
     * caller.
     */
    private static void loge(String msg, Exception e)
    {
        Logger.get().log(TAG, msg, e);
    }


    /**
     * Created eagerly during class initialization. ActionHandler.get() in the constructor
     * therefore runs the first time any ECAPICommands member is touched, and the handler it
     * returns then is kept for the life of the class.
     */
    private static final ECAPICommands instance = new ECAPICommands();
    /**
     * The single sink for every command; captured once rather than looked up on each call.
     */
    private final ActionHandler actionHandler;

    /**
     * Returns the eagerly built instance; there is no lazy creation or null check.
     */
    public static ECAPICommands get()
    {
        return instance;
    }

    /**
     * Three independent counters feed pushAction, pushRequest and pushSAPI. Each is
     * post-incremented, so the first tags are "action-0", "request-0" and "sapi-0", and equal
     * numbers across kinds are told apart only by the prefix.
     */
    private long actionTag = 0;
    /**
     * Not the same as BaseActionCreator's requestTag field, which holds the finished tag string of
     * one command.
     */
    private long requestTag = 0;
    private long sapiTag = 0;

    /**
     * Private, so get() is the only way to reach the command methods.
     */
    private ECAPICommands()
    {
        actionHandler = ActionHandler.get();
    }

    /**
     * Sends audio_mute with neither an on nor an off field, unlike the boolean overload below.
     */
    public void actionAudioMute()
    {
        pushAction("audio_mute");
    }

    /**
     * putOnOff writes the chosen key with the value true. on=false therefore gives
     * {"action":"audio_mute","off":true} rather than an "on" key set to false.
     */
    public void actionAudioMute(boolean on)
    {
        final CleanActionCreator ac = new CleanActionCreator("audio_mute");
        ac.putOnOff(on);
        pushAction(ac);
    }

    /**
     * Unlike audio_mute, this uses an explicit "mute" boolean field that is always present.
     */
    public void actionSetRingerMute(boolean mute)
    {
        final CleanActionCreator ac = new CleanActionCreator("ringer_mute");
        ac.pair("mute", mute);
        pushAction(ac);
    }

    /**
     * A negative callid leaves the callid field out, so actionAnswer(-1) sends just the action
     * name and its tag; zero and above are sent as given. actionReject below follows the same
     * rule.
     */
    public void actionAnswer(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("answer");
        if(callid >= 0) {
            ac.pair("callid", callid);
        }
        pushAction(ac);
    }

    /**
     * Both ids are always included; there is no negative-id check here as there is in
     * actionAnswer.
     */
    public void actionHangupAnswer(long hangup, long answer)
    {
        final CleanActionCreator ac = new CleanActionCreator("hangup_and_answer");
        ac.pair("hangup", hangup);
        ac.pair("answer", answer);
        pushAction(ac);
    }

    public void actionReject(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("reject");
        if(callid >= 0) {
            ac.pair("callid", callid);
        }
        pushAction(ac);

    }

    /**
     * The camera id string is sent and logged as given.
     */
    public void actionCameraSwitch(String cam_id)
    {
        final CleanActionCreator ac = new CleanActionCreator("ds_camera_select");
        ac.pair("id", cam_id);
        pushAction(ac);
    }

    /**
     * Two dial variants for scheduled conferences: a numeric id under "scheduled_conference" or a
     * string under "scheduled_conference_dn", both under the plain "dial" action.
     */
    public void actionDialScheduledConference(long conf_id)
    {
        final CleanActionCreator ac = new CleanActionCreator("dial");
        ac.pair("scheduled_conference", conf_id);
        pushAction(ac);
    }

    public void actionDialScheduledConferenceDN(String conf_dn)
    {
        final CleanActionCreator ac = new CleanActionCreator("dial");
        ac.pair("scheduled_conference_dn", conf_dn);
        pushAction(ac);
    }

    /**
     * The dialled string is sent in full but goes to the full log through Logger.redact. call_type
     * is added only for audio-only calls, as the ordinal of AUDIO_ONLY, so reordering
     * MessageTypes.CallType changes the number sent; otherwise the field is absent.
     */
    public void actionDial(String act, boolean audio_only)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("dial");
        ac.pairRedacted("number", act);
        if(audio_only)
        {
            ac.pair("call_type", MessageTypes.CallType.AUDIO_ONLY.ordinal());
        }
        pushAction(ac);
    }

    /**
     * The number object from NumberWrap.toJSON is sent whole and replaced in the full log by a
     * fixed placeholder. call_type follows the same audio-only rule as the string overload.
     */
    public void actionDial(NumberWrap number_obj, boolean audio_only)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("dial");
        JSONObject jo = new JSONObject();
        ac.pairPrivateObject("number", number_obj.toJSON());
        if(audio_only)
        {
            ac.pair("call_type", MessageTypes.CallType.AUDIO_ONLY.ordinal());
        }
        pushAction(ac);
    }

    /**
     * Same shape as the string dial but keyed on user_uid, which is logged through Logger.redact.
     */
    public void actionDialUserUID(String act, boolean audio_only)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("dial");
        ac.pairRedacted("user_uid", act);
        if(audio_only)
        {
            ac.pair("call_type", MessageTypes.CallType.AUDIO_ONLY.ordinal());
        }
        pushAction(ac);
    }

    /**
     * Uses CleanActionCreator, so convid and member_index appear unmasked in the full log;
     * call_type again appears only for audio-only calls.
     */
    public void actionDialMember(String convid, long member_index, boolean audio_only)
    {
        final CleanActionCreator ac = new CleanActionCreator("dial_member");
        if(audio_only)
        {
            ac.pair("call_type", MessageTypes.CallType.AUDIO_ONLY.ordinal());
        }
        ac.pair("convid", convid);
        ac.pair("member_index", member_index);
        pushAction(ac);
    }

    /**
     * Bare action with no fields, like change_mailbox_greeting below.
     */
    public void actionDialVVM()
    {
        final CleanActionCreator ac = new CleanActionCreator("dial_vvm");
        pushAction(ac);
    }

    public void actionDialChangeMailboxGreeting()
    {
        final CleanActionCreator ac = new CleanActionCreator("change_mailbox_greeting");
        pushAction(ac);
    }

    /**
     * The URI is sent whole and logged through Logger.redact.
     */
    public void actionDialURI(String act)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("dial_uri");
        ac.pairRedacted("uri", act);
        pushAction(ac);
    }

    /**
     * A request rather than an action: it gets a "request-N" tag, and respHandler is passed on
     * with a plain ECAPIResponse parser. end is sent as given, with no range check.
     */
    public void requestDNDTimed(long end, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("dnd_timed");
        ac.pair("end", end);
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    /**
     * Same request path as requestDNDTimed, with no fields beyond the action name.
     */
    public void requestDNDOff(Handler respHandler)
    {
        pushRequest(new CleanActionCreator("dnd_off"), new ECAPIResponse(), respHandler);
    }

    /**
     * One character per command; pairPrivate keeps the digit out of the log entirely.
     */
    public void actionDTMF(char c)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("keypad");
        ac.pairPrivate("digits", Character.toString(c));
        pushAction(ac,null);
    }

    /**
     * Delegates with reject_if_pending set to false.
     */
    public void actionHangup(long callid)
    {
        actionHangup(callid, false);
    }

    /**
     * reject_if_pending is sent under the key "hide" and is always present as true or false.
     */
    public void actionHangup(long callid, boolean reject_if_pending)
    {
        final CleanActionCreator ac = new CleanActionCreator("hangup");
        ac.pair("callid", callid);
        ac.pair("hide", reject_if_pending);
        pushAction(ac,null);
    }

    /**
     * callid is always sent here, with no negative-id check.
     */
    public void actionIgnore(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("ignore");
        ac.pair("callid", callid);
        pushAction(ac,null);
    }

    /**
     * The flag picks one of two action names rather than sending a boolean field.
     */
    public void actionIMFavorite(String convid, boolean favourite)
    {
        if(favourite)
        {
            pushAction((new CleanActionCreator("im_add_favourite")).pair("convid", convid));
        }
        else
        {
            pushAction((new CleanActionCreator("im_remove_favourite")).pair("convid", convid));
        }
    }

    /**
     * Single-field action; convid is logged in clear.
     */
    public void actionIMMeetNow(String convid)
    {
        pushAction((new CleanActionCreator("im_meet_now")).pair("convid", convid));
    }

    /**
     * Shared starting point for add-member commands: it returns an unsent creator with convid
     * already set as non-sensitive, and callers finish and push it.
     */
    private static RedactedActionCreator actionIMMemberAdd(String convid)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_add_member");
        ac.pairNonSensitive("convid", convid);
        return ac;
    }

    /**
     * user_uid is logged in clear here, whereas requestIMMemberAddGlobal logs both convid and
     * user_uid through Logger.redact.
     */
    public void actionIMMemberAddGlobal(String convid, String contact_uid)
    {
        pushAction(actionIMMemberAdd(convid).pairNonSensitive("user_uid", contact_uid));
    }

    /**
     * Accept and reject of an addition send only convid, logged in clear through pairNonSensitive.
     */
    public void actionIMAcceptAddition(String convid)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_accept_addition");
        ac.pairNonSensitive("convid", convid);
        pushAction(ac);
    }

    public void actionIMRejectAddition(String convid)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_reject_addition");
        ac.pairNonSensitive("convid", convid);
        pushAction(ac);
    }

    /**
     * The member is identified by index and sent under the key "member", as in the promote and
     * demote commands below.
     */
    public void actionIMMemberRemoveByIndex(String convid, long member_index)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_remove_member");
        ac.pair("convid", convid);
        ac.pair("member", member_index);
        pushAction(ac);
    }

    /**
     * even_if_last_local is always sent, true or false.
     */
    public void actionIMMemberLeaveConversation(String convid, boolean even_if_last_local)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_leave_conversation");
        ac.pair("convid", convid);
        ac.pair("even_if_last_local", even_if_last_local);
        pushAction(ac);
    }

    public void actionIMMemberAdminPromote(String convid, long member_index)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_promote_member");
        ac.pair("convid", convid);
        ac.pair("member", member_index);
        pushAction(ac);
    }

    public void actionIMMemberAdminDemote(String convid, long member_index)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_demote_member");
        ac.pair("convid", convid);
        ac.pair("member", member_index);
        pushAction(ac);
    }

    /**
     * Builds an unsent im_set_properties creator with convid set. Each setter below adds exactly
     * one property and pushes it, so each command changes one property.
     */
    private static RedactedActionCreator actionIMSetProperty(String convid)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_set_properties");
        ac.pairNonSensitive("convid", convid);
        return ac;
    }

    /**
     * pair(long) on a RedactedActionCreator is overridden, so read_index is written to both the
     * command and the log.
     */
    public void actionIMSetReadIndex(String convid, long read_index)
    {
        pushAction(actionIMSetProperty(convid).pair("read_index", read_index));
    }

    /**
     * The title is logged through Logger.redact, while the description below is never logged.
     */
    public void actionIMSetTitle(String convid, String title)
    {
        pushAction(actionIMSetProperty(convid).pairRedacted("title", title));
    }

    public void actionIMSetDescription(String convid, String description)
    {
        pushAction(actionIMSetProperty(convid).pairPrivate("description", description));
    }

    /**
     * Fire-and-forget form: it gets an "action-N" tag and no Handler.
     */
    public void actionIMSetMuted(String convid, boolean muted)
    {
        pushAction(actionIMSetProperty(convid).pair("mute", muted));
    }

    /**
     * Same command as the two-argument form, but sent as a request with a "request-N" tag so
     * respHandler receives the outcome.
     */
    public void actionIMSetMuted(String convid, boolean muted, Handler respHandler)
    {
        pushRequest(actionIMSetProperty(convid).pair("mute", muted), new ECAPIResponse(), respHandler);
    }

    /**
     * As with favourites, the flag chooses between two action names.
     */
    public void actionIMSetPublic(String convid, boolean is_public)
    {
        if(is_public)
        {
            pushAction((new CleanActionCreator("im_make_public")).pair("convid", convid));
        }
        else
        {
            pushAction((new CleanActionCreator("im_make_private")).pair("convid", convid));
        }
    }

    /**
     * Subscribe, unsubscribe and unhide each send convid only.
     */
    public void actionIMSubscribe(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_subscribe");
        ac.pair("convid", convid);
        pushAction(ac);
    }

    public void actionIMUnsubscribe(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_unsubscribe");
        ac.pair("convid", convid);
        pushAction(ac);
    }

    public void actionIMUnhideConversation(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_unhide_conversation");
        ac.pair("convid", convid);
        pushAction(ac);
    }

    /**
     * One-argument form: an action with convid only and no response.
     */
    public void actionIMDuologueInvite(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_duologue_invite");
        ac.pair("convid", convid);
        pushAction(ac);
    }

    /**
     * Unlike the one-argument form this is a request, and from_add_to_group is always sent.
     */
    public void actionIMDuologueInvite(String convid, boolean from_add_to_group, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_duologue_invite");
        ac.pair("convid", convid);
        ac.pair("from_add_to_group", from_add_to_group);
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    /**
     * Logs the direction at debug level before queueing; the flag chooses between two action names
     * with no extra fields.
     */
    public void actionProvisioningQuiesce(boolean quiesce)
    {
        log(Log.DEBUG, (quiesce ? "QUIESCE" : "DEQUIESCE"));

        if(quiesce)
        {
            pushAction("provisioning_quiesce");
        }
        else
        {
            pushAction("provisioning_dequiesce");
        }
    }

    /**
     * Sends status.getVal(), not the ordinal, so the wire value does not depend on enum order.
     */
    public void actionSetStatus(MessageTypes.PhoneStatus status)
    {
        log(Log.DEBUG, "set_status("+status+")");

        final CleanActionCreator ac = new CleanActionCreator("set_status");
        ac.pair("status", status.getVal());
        pushAction(ac,null);
    }

    /**
     * convid is logged in clear and the message body is replaced by a placeholder in the log.
     */
    public void actionSendIM(String convid, String strContent)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_send_message");
        ac.pairNonSensitive("convid", convid);
        ac.pairPrivate("message", strContent);
        pushAction(ac,null);
    }

    /**
     * reply_to is added only when positive, so 0 or any negative value sends a plain message.
     */
    public void actionSendIMReply(String convid, String strContent, long reply_to)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_send_message");
        ac.pairNonSensitive("convid", convid);
        ac.pairPrivate("message", strContent);
        if(reply_to > 0)
        {
            ac.pair("reply_to", reply_to);
        }
        pushAction(ac,null);
    }

    /**
     * Only a hash of the filename, from Logger.redactHash, reaches the debug log; type, size and
     * dimensions are logged as given.
     */
    public void actionSendIMAttachment(String convid, String cbreeze_path, String filename, String mime_type, long file_size, int width, int height, String message, long reply_to)
    {
        log(Log.DEBUG, "im_send_attachment: \""+Logger.redactHash(filename) + " type " + mime_type + " size " + file_size  + " width " + width + " height " + height);
        final RedactedActionCreator ac = new RedactedActionCreator("im_send_attachment");
        ac.pairRedacted("path", cbreeze_path);
        // mimetype, filename and filesize are always added, plus an image object with width and
        // height only when ImagePreviewLoader.isSupportedImageType accepts the type. For other
        // types width and height are not sent.
        JSONObject attachment_meta = new JSONObject();
        try
        {
            attachment_meta.put("mimetype", mime_type);
            attachment_meta.put("filename", filename);
            attachment_meta.put("filesize", file_size);
            if(ImagePreviewLoader.isSupportedImageType(mime_type))
            {
                JSONObject image = new JSONObject();
                image.put("width", width);
                image.put("height", height);
                attachment_meta.put("image", image);
            }
        }
        catch(JSONException je)
        {
            // Send the command with whatever metadata was added before the failure
        }
        // The whole metadata object is private, so the full log shows only a placeholder even
        // though type and size were debug-logged above.
        ac.pairPrivateObject("attachment_meta", attachment_meta);
        ac.pairNonSensitive("convid", convid);
        // A null message omits the field; an empty string is still sent.
        if(message != null)
        {
            ac.pairPrivate("message", message);
        }
        if(reply_to > 0)
        {
            ac.pair("reply_to", reply_to);
        }
        pushAction(ac,null);
    }

    /**
     * Same fields and rules as actionSendIMAttachment, under a different action name and with
     * move_file added.
     */
    public void actionCopySendIMAttachment(String convid, String cbreeze_path, String filename, String mime_type, long file_size, int width, int height, String message, long reply_to)
    {
        log(Log.DEBUG, "im_copy_then_send_attachment: \""+Logger.redactHash(filename) + " type " + mime_type + " size " + file_size  + " width " + width + " height " + height);
        final RedactedActionCreator ac = new RedactedActionCreator("im_copy_then_send_attachment");
        ac.pairRedacted("path", cbreeze_path);
        JSONObject attachment_meta = new JSONObject();
        try
        {
            attachment_meta.put("mimetype", mime_type);
            attachment_meta.put("filename", filename);
            attachment_meta.put("filesize", file_size);
            if(ImagePreviewLoader.isSupportedImageType(mime_type))
            {
                JSONObject image = new JSONObject();
                image.put("width", width);
                image.put("height", height);
                attachment_meta.put("image", image);
            }
        }
        catch(JSONException je)
        {
            // Send the command with whatever metadata was added before the failure
        }
        // move_file is unconditional in this variant.
        ac.pair("move_file", true);
        ac.pairPrivateObject("attachment_meta", attachment_meta);
        ac.pairNonSensitive("convid", convid);
        if(message != null)
        {
            ac.pairPrivate("message", message);
        }
        if(reply_to > 0)
        {
            ac.pair("reply_to", reply_to);
        }
        pushAction(ac,null);
    }

    /**
     * The crop rectangle is sent as a nested object with x, y, w and h as given. A JSONException
     * while building it becomes an IllegalStateException, so nothing is queued in that case.
     */
    public void actionAccountSetAvatar(String path, int x, int y, int w, int h)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("account_set_avatar");
        ac.pairRedacted("path", path);
        JSONObject crop_pos = new JSONObject();
        try
        {
            crop_pos.put("x", x);
            crop_pos.put("y", y);
            crop_pos.put("w", w);
            crop_pos.put("h", h);
        }
        catch(JSONException je)
        {
            // Shouldn't happen
            throw new IllegalStateException();
        }
        // The crop numbers are logged in full; only the path is redacted.
        ac.pairNonSensitiveObject("crop", crop_pos);
        pushAction(ac,null);
    }

    /**
     * Same crop handling as actionAccountSetAvatar, plus a conversation id logged in clear.
     */
    public void actionIMSetAvatar(String path, String convid, int x, int y, int w, int h)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_set_avatar");
        ac.pairRedacted("path", path);
        ac.pairNonSensitive("convid", convid);
        JSONObject crop_pos = new JSONObject();
        try
        {
            crop_pos.put("x", x);
            crop_pos.put("y", y);
            crop_pos.put("w", w);
            crop_pos.put("h", h);
        }
        catch(JSONException je)
        {
            // Shouldn't happen
            throw new IllegalStateException();
        }
        ac.pairNonSensitiveObject("crop", crop_pos);
        pushAction(ac,null);
    }

    public void actionAccountUnsetAvatar()
    {
        final CleanActionCreator ac = new CleanActionCreator("account_unset_avatar");
        pushAction(ac,null);
    }

    /**
     * Unset commands carry no path; the account form sends only the action name, this one only
     * convid.
     */
    public void actionIMUnsetAvatar(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_unset_avatar");
        ac.pair("convid", convid);
        pushAction(ac,null);
    }

    /**
     * target is passed through unchanged and logged in clear.
     */
    public void actionIMAvatarFileNotFound(String target)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_avatar_file_not_found");
        ac.pair("target", target);
        pushAction(ac,null);
    }

    /**
     * typing is always sent, but convid only when typing is true, so a stop command carries no
     * conversation id.
     */
    public void actionIMSetTyping(String convid, boolean typing)
    {
        log(Log.DEBUG, (typing ? "Start typing" : "Stop typing"));

        final CleanActionCreator ac = new CleanActionCreator("im_set_typing");
        ac.pair("typing", typing);
        if(typing)
        {
            ac.pair("convid", convid);
        }
        pushAction(ac);
    }

    /**
     * message is always paired and kept out of the log. attachment_path is added only when
     * non-null and is logged through Logger.redact; reply_to follows the positive-only rule.
     */
    public void actionIMSaveDraft(String convid, String message, String attachment_path, long reply_to)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_save_draft");
        ac.pairNonSensitive("convid", convid);
        ac.pairPrivate("message", message);
        if(attachment_path != null)
        {
            ac.pairRedacted("attachment_path", attachment_path);
        }
        if(reply_to > 0)
        {
            ac.pair("reply_to", reply_to);
        }
        pushAction(ac);
    }

    /**
     * Clears by convid alone; nothing of the draft is sent.
     */
    public void actionIMClearDraft(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_clear_draft");
        ac.pair("convid", convid);
        pushAction(ac);
    }

    /**
     * Source and destination ids and the message index are all logged in clear; the reply is
     * parsed by a plain ECAPIResponse.
     */
    public void actionIMForwardMessage(String old_convid, String new_convid, long message_index, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_forward_message");
        ac.pair("src_convid", old_convid);
        ac.pair("dst_convid", new_convid);
        ac.pair("index", message_index);
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    /**
     * Unread, archive and unarchive are requests with a Handler, while read, block and unblock are
     * fire-and-forget actions.
     */
    public void actionIMUnreadConversation(String convid, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_conversation_unread");
        ac.pair("convid", convid);
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    public void actionIMReadConversation(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_conversation_read");
        ac.pair("convid", convid);
        pushAction(ac);
    }

    public void actionIMArchiveConversation(String convid, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_archive_conversation");
        ac.pair("convid", convid);
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    public void actionIMUnarchiveConversation(String convid, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_unarchive_conversation");
        ac.pair("convid", convid);
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    public void actionIMBlockConversation(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_block_conversation");
        ac.pair("convid", convid);
        pushAction(ac);
    }

    public void actionIMUnblockConversation(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_unblock_conversation");
        ac.pair("convid", convid);
        pushAction(ac);
    }

    /**
     * Bare action name, no fields.
     */
    public void actionSignOut()
    {
        pushAction("signout");
    }

    /**
     * As with audio_mute, the no-argument form sends neither on nor off.
     */
    public void actionVideoMute()
    {
        pushAction("video_mute");
    }

    public void actionVideoMute(boolean on)
    {
        pushAction((new CleanActionCreator("video_mute")).putOnOff(on));
    }

    /**
     * reason.mask is sent as a long under "reason" alongside the on or off key.
     */
    public void actionVideoMute(boolean on, SLEnums.MUTE_REASON reason)
    {
        final CleanActionCreator ac = new CleanActionCreator("video_mute");
        ac.putOnOff(on);
        ac.pair("reason", reason.mask);
        pushAction(ac);
    }

    /**
     * The token is sent but replaced by a placeholder in the log.
     */
    public void actionSetNotificationToken(String token)
    {
        pushAction((new RedactedActionCreator("set_notification_token")).pairPrivate("token", token));
    }

    /**
     * email goes through Logger.redact in the log; locale is logged as given.
     */
    public void requestPastaEmail(String email, String locale, Handler respHandler)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("pasta_email");
        ac.pairRedacted("email", email);
        ac.pairNonSensitive("locale", locale);
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    /**
     * The code travels in a CleanActionCreator, so it appears in the full log as sent.
     */
    public void actionPastaActivate(String code)
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_activate");
        ac.pair("code", code);
        pushAction(ac);
    }

    public void actionPastaResendEmail()
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_resend_email");
        pushAction(ac);
    }

    /**
     * Both name parts are redacted in the log; timezone and locale are not.
     */
    public void actionPastaNewUser(String firstname, String secondname, String timezone, String locale)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("pasta_new_user");
        ac.pairRedacted("firstname", firstname);
        ac.pairRedacted("secondname", secondname);
        ac.pairNonSensitive("timezone", timezone);
        ac.pairNonSensitive("locale", locale);
        pushAction(ac);
    }

    /**
     * The organisation name is redacted in the log.
     */
    public void actionPastaNewOrg(String org_name)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("pasta_new_org");
        ac.pairRedacted("org_name", org_name);
        pushAction(ac);
    }

    /**
     * The array is sent as a JSON array through JSONFormat's String[] overload. The log instead
     * gets Logger.redact applied to Arrays.toString of the whole array as one string, such as "[x,
     * y]".
     */
    public void actionPastaSendInvites(String[] email_list)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("pasta_invite");
        ac.pairRedacted("emails", email_list);
        pushAction(ac);
    }

    /**
     * The page and the error are sent as enum ordinals, so their numbers follow the declaration
     * order in EcapiProvisioning; ok is always present.
     */
    public void actionPastaClearError(EcapiProvisioning.ProvisioningPastaPage cur_page, EcapiProvisioning.ProvisioningPastaError old_err, boolean ok)
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_clear_error");
        ac.pair("old_page", cur_page.ordinal());
        ac.pair("old_user_error", old_err.ordinal());
        ac.pair("ok", ok);
        pushAction(ac);
    }

    /**
     * Identifies the page being left by its ordinal, as pasta_back does below.
     */
    public void actionPastaNextPage(EcapiProvisioning.ProvisioningPastaPage cur_page)
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_next_page");
        ac.pair("old_page", cur_page.ordinal());
        pushAction(ac);
    }

    public void actionPastaBack(EcapiProvisioning.ProvisioningPastaPage cur_page)
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_back");
        ac.pair("old_page", cur_page.ordinal());
        pushAction(ac);
    }

    /**
     * The rejoin and launch commands below are bare action names with no fields.
     */
    public void actionPastaRejoinMom()
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_rejoin_mom");
        pushAction(ac);
    }

    public void actionPastaClearRejoin()
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_clear_rejoin");
        pushAction(ac);
    }

    public void actionPastaRetryLaunch()
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_retry_launch");
        pushAction(ac);
    }

    public void actionPastaCancelLaunch()
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_cancel_launch");
        pushAction(ac);
    }

    public void actionPastaClearLaunchStatus()
    {
        final CleanActionCreator ac = new CleanActionCreator("pasta_clear_launch_status");
        pushAction(ac);
    }

    /**
     * The email is redacted in the log, and the reply goes to respHandler through a plain
     * ECAPIResponse.
     */
    public void requestSendInvite(String email, Handler respHandler)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("invite");
        ac.pairRedacted("email", email);
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    /**
     * prompt_id is sent under "prompt".
     */
    public void actionAnalyticsAppPromptShown(long prompt_id)
    {
        final CleanActionCreator ac = new CleanActionCreator("analytics_app_prompt_shown");
        ac.pair("prompt", prompt_id);
        pushAction(ac);
    }

    /**
     * Video and audio refresh are bare actions.
     */
    public void actionDSRefreshVideo()
    {
        final CleanActionCreator ac = new CleanActionCreator("ds_refresh_video");
        pushAction(ac);
    }

    public void actionDSRefreshAudio()
    {
        final CleanActionCreator ac = new CleanActionCreator("ds_refresh_audio");
        pushAction(ac);
    }

    /**
     * ECAPIRespSendFeedback parses the reply instead of the plain ECAPIResponse.
     */
    public void requestSendFeedback(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("send_feedback");
        pushRequest(ac, new ECAPIRespSendFeedback(), respHandler);
    }

    /**
     * Only the action name is sent; SuggestedContactsResults parses the reply.
     */
    public void requestSuggestedContacts(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("suggested_contacts");
        pushRequest(ac, new SuggestedContactsResults(), respHandler);
    }

    /**
     * Always asks for the first page, start 0 and count 50; there is no parameter for later pages.
     */
    public void requestGlobalContacts(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("search_imable_contacts_directory");
        ac.pair("start", 0);
        ac.pair("count", 50);
        pushRequest(ac, new SearchGlobalIMContacts(), respHandler);
    }

    /**
     * The mode is fixed to MEETINGS_TAB's getVal.
     */
    public void requestConferenceList(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("conference_list");
        ac.pair("mode",Ecapi.ECAPIConferenceListMode.MEETINGS_TAB.getVal());
        pushRequest(ac, new ECAPIRespConferenceList(), respHandler);
    }

    /**
     * conf_id is sent under "id" and also given to the ConferenceListDetails parser, which ties
     * the parsed reply to the requested id.
     */
    public void requestConferenceListDetails(Handler respHandler, String conf_id)
    {
        final CleanActionCreator ac = new CleanActionCreator("conference_list_details");
        ac.pair("id",conf_id);
        pushRequest(ac, new ConferenceListDetails(conf_id), respHandler);
    }

    /**
     * The parser is built without the convid; only the command carries it.
     */
    public void requestIMConvDetail(Handler respHandler, String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_detail");
        ac.pair("convid", convid);
        pushRequest(ac, new IMConversationDetail(), respHandler);
    }

    /**
     * The fields are chained in one statement, and the IMMembers parser receives convid to
     * associate the reply.
     */
    public void requestIMMembers(Handler respHandler, String convid, long start, int count)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_members");
        ac.pair("convid", convid).pair("start",start).pair("count", count);
        pushRequest(ac, new IMMembers(convid), respHandler);
    }

    /**
     * user_uid and start_hidden are logged in clear, since this uses CleanActionCreator.
     */
    public void requestIMCreateDuologue(Handler respHandler, String contact_uid, boolean start_hidden)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_create_duologue");
        final IMNewConversation impl = new IMNewConversation();
        ac.pair("user_uid", contact_uid);
        ac.pair("start_hidden", start_hidden);
        pushRequest(ac, impl, respHandler);
    }

    /**
     * Two overloads share this action name: this one sends a private number object, the next sends
     * a redacted email.
     */
    public void requestIMCreateDuologueByAddress(Handler respHandler, NumberWrap number_obj)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_create_duologue_by_address");
        final IMNewConversation impl = new IMNewConversation();
        ac.pairPrivateObject("number", number_obj.toJSON());
        pushRequest(ac, impl, respHandler);
    }

    public void requestIMCreateDuologueByAddress(Handler respHandler, String email)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_create_duologue_by_address");
        final IMNewConversation impl = new IMNewConversation();
        ac.pairRedacted("email", email);
        pushRequest(ac, impl, respHandler);
    }

    /**
     * No fields; IMNewConversation parses the reply, as for the duologue requests above.
     */
    public void requestIMCreateGroup(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_create_group");
        final IMNewConversation impl = new IMNewConversation();
        pushRequest(ac, impl, respHandler);
    }

    /**
     * Committing is a request, so respHandler learns the result.
     */
    public void requestIMCommitConversation(String convid, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_commit_conversation");
        ac.pair("convid",convid);
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    /**
     * Unlike actionIMMemberAddGlobal, both ids are redacted in the log, and ECAPIRespIMAddMember
     * handles the reply.
     */
    public void requestIMMemberAddGlobal(String convid, String contact_uid, Handler respHandler)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("im_add_member");
        ac.pairRedacted("convid",convid);
        ac.pairRedacted("user_uid", contact_uid);
        pushRequest(ac, new ECAPIRespIMAddMember(), respHandler);
    }

    /**
     * The command is built first and the parser chosen afterwards. An unsupported type throws
     * IllegalArgumentException before pushRequest, so nothing is queued and no tag is used. A
     * search_sequence of -1 omits the field; any other value, including other negatives, is sent.
     */
    public void requestIMSearchLists(Handler respHandler, SLEnums.IMSearchType type, long start, long count, long search_sequence)
    {
        log(Log.DEBUG, "Sending im_search");

        final CleanActionCreator ac = new CleanActionCreator("im_search");
        IMSearchResultsCache cache;
        ac.pair("type", type.ecapiKeyword);
        ac.pair("start", start).pair("count", count);
        if(search_sequence != -1)
        {
            ac.pair("search_sequence", search_sequence);
        }

        // ALL, FAVOURITES, ARCHIVED and BLOCKED share IMConversationSearchResultsCache, which is
        // given the type; CALLS has its own cache.
        switch(type)
        {
            case ALL:
            case FAVOURITES:
            case ARCHIVED:
            case BLOCKED:
                cache = new IMConversationSearchResultsCache(type);
                break;
            case CALLS:
                cache = new IMCallsSearchResultsCache();
                break;
            default:
                throw new IllegalArgumentException();
        }
        pushRequest(ac, cache, respHandler);
    }

    /**
     * The mode picks the action name. Every branch asks for 20 results from start and logs the
     * search text only as Logger.redactHash, and each SearchOmni parser receives the search text
     * and mode. An unhandled mode throws IllegalArgumentException and queues nothing.
     */
    public void requestSearchOmni(Handler respHandler, String search, SLEnums.SearchMode search_mode, long start, String convid)
    {
        switch(search_mode)
        {
            case OMNISEARCH:
            {
                final RedactedActionCreator ac = new RedactedActionCreator("search_omni");
                ac.pairRedactedHash("search", search);
                ac.pair("start", start);
                ac.pair("count", 20);
                final SearchOmni impl = new SearchOmni(search, search_mode);
                pushRequest(ac, impl, respHandler);
                break;
            }
            case NEW_CALL:
            {
                final RedactedActionCreator ac = new RedactedActionCreator("search_callable");
                ac.pairRedactedHash("search", search);
                ac.pair("start", start);
                ac.pair("count", 20);
                final SearchOmni impl = new SearchOmni(search, search_mode);
                pushRequest(ac, impl, respHandler);
                break;
            }
            // Both modes share one action; convid is added only when it is non-null and non-empty,
            // and is then redacted in the log.
            case NEW_CHAT:
            case ADD_TO_GROUP_XORG:
            {
                final RedactedActionCreator ac = new RedactedActionCreator("search_imable_contacts_and_xorg_hint");
                ac.pairRedactedHash("search", search);
                ac.pair("start", start);
                ac.pair("count", 20);
                if(convid != null && !convid.isEmpty())
                {
                    ac.pairRedacted("convid", convid);
                }
                final SearchOmni impl = new SearchOmni(search, search_mode);
                pushRequest(ac, impl, respHandler);
                break;
            }
            // Same shape as the branch above under a different action name.
            case ADD_TO_GROUP:
            {
                final RedactedActionCreator ac = new RedactedActionCreator("search_imable_contacts");
                ac.pairRedactedHash("search", search);
                ac.pair("start", start);
                ac.pair("count", 20);
                if(convid != null && !convid.isEmpty())
                {
                    ac.pairRedacted("convid", convid);
                }
                final SearchOmni impl = new SearchOmni(search, search_mode);
                pushRequest(ac, impl, respHandler);
                break;
            }
            // Forwarding and attachment sending use the same search action, with no convid.
            case FORWARD_MESSAGE:
            case ATTACHMENT_SEND:
            {
                final RedactedActionCreator ac = new RedactedActionCreator("search_attachment_sendable");
                ac.pairRedactedHash("search", search);
                ac.pair("start", start);
                ac.pair("count", 20);
                final SearchOmni impl = new SearchOmni(search, search_mode);
                pushRequest(ac, impl, respHandler);
                break;
            }
            // Only here is the search field optional: a null or empty search sends no search key,
            // while the parser still receives the original value.
            case JOIN_GROUP:
            {
                final RedactedActionCreator ac = new RedactedActionCreator("search_groups");
                if(search != null && !search.isEmpty()) // FIXME - Do we want to avoid an empty-field search?  Or would it be useful?
                {
                    ac.pairRedactedHash("search", search);
                }
                ac.pair("start", start);
                ac.pair("count", 20);
                final SearchOmni impl = new SearchOmni(search, search_mode);
                pushRequest(ac, impl, respHandler);
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    public void requestManageConferencesLink(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("manage_conferences");
        pushRequest(ac, new ECAPIRespManageConferences(), respHandler);
    }

    public void requestAccountManagementLink(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("manage_account");
        pushRequest(ac, new ECAPIRespManageConferences(), respHandler);
    }

    /**
     * Only the action name is sent; the reply type decides how the link is read.
     */
    public void requestAddConferenceLink(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("add_conference_url");
        pushRequest(ac, new ECAPIRespAddConferenceUrl(), respHandler);
    }

    /**
     * Two overloads: a numeric id goes under "conf_id", a string id under "id", with the same
     * parser.
     */
    public void requestEditConferenceUrl(Handler respHandler, long id)
    {
        final CleanActionCreator ac = new CleanActionCreator("edit_conference_url");
        ac.pair("conf_id", id);
        pushRequest(ac, new ECAPIRespEditConferenceUrl(), respHandler);
    }

    public void requestEditConferenceUrl(Handler respHandler, String id)
    {
        final CleanActionCreator ac = new CleanActionCreator("edit_conference_url");
        ac.pair("id", id);
        pushRequest(ac, new ECAPIRespEditConferenceUrl(), respHandler);
    }

    /**
     * Billing manage and upgrade links each have their own parser type.
     */
    public void requestManageBillingURL(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("manage_billing_url");
        pushRequest(ac, new ECAPIRespManageBilling(), respHandler);
    }

    public void requestUpgradeBillingURL(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("upgrade_billing_url");
        pushRequest(ac, new ECAPIRespUpgradeBilling(), respHandler);
    }

    /**
     * change_seq is included when above -1, so 0 is sent and -1 omits it; count is always sent.
     */
    public void requestNotifications(Handler respHandler, int count, long last_change_sequence)
    {
        final CleanActionCreator ac = new CleanActionCreator("notifications");
        ac.pair("count", count);
        if(last_change_sequence > -1)
        {
            ac.pair("change_seq", last_change_sequence);
        }
        pushRequest(ac, new ECAPIRespNotifications(), respHandler);
    }

    /**
     * The three getters send identical commands and differ only in parser type, so the caller
     * picks how the value is read. The key is sent as an ordinal, which ties it to the enum's
     * declaration order.
     */
    public void requestSettingsGetLong(Ecapi.ECAPISettingKey key, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("settings_get");
        ac.pair("key", key.ordinal());
        pushRequest(ac, new ECAPIRespSettingLong(), respHandler);
    }

    public void requestSettingsGetString(Ecapi.ECAPISettingKey key, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("settings_get");
        ac.pair("key", key.ordinal());
        pushRequest(ac, new ECAPIRespSettingString(), respHandler);
    }

    public void requestSettingsGetBoolean(Ecapi.ECAPISettingKey key, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("settings_get");
        ac.pair("key", key.ordinal());
        pushRequest(ac, new ECAPIRespSettingBoolean(), respHandler);
    }

    /**
     * All three numbers are always sent, including change_sequence.
     */
    public void requestIMAvatars(long start, long count, long change_sequence, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_avatars");
        ac.pair("start", start);
        ac.pair("count", count);
        ac.pair("change_sequence", change_sequence);
        pushRequest(ac, new ECAPIRespIMAvatars(), respHandler);
    }

    /**
     * target is sent as given, and ECAPIRespIMAvatarDownloadHighRes parses the reply.
     */
    public void requestIMAvatarDownloadHighRes(String target, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_avatar_download_high_res");
        ac.pair("target", target);
        pushRequest(ac, new ECAPIRespIMAvatarDownloadHighRes(), respHandler);
    }

    /**
     * Joining is a request answered through a plain ECAPIResponse.
     */
    public void requestIMJoinConversation(String convid, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_join_conversation");
        final ECAPIResponse impl = new ECAPIResponse();
        ac.pair("convid", convid);
        pushRequest(ac, impl, respHandler);
    }

    /**
     * The token is logged in clear here, while actionDialLookupMeeting below keeps the same kind
     * of token out of the log.
     */
    public void requestLookupMeeting(String meeting_share_token, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("lookup_meeting");
        ac.pair("target", meeting_share_token);
        pushRequest(ac, new ECAPILookupMeetingResponse(), respHandler);
    }

    /**
     * The token goes under "blob" and pairPrivate replaces it in the log with a placeholder.
     */
    public void actionDialLookupMeeting(String meeting_share_token)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("dial_lookup_meeting");
        ac.pairPrivate("blob", meeting_share_token);
        pushAction(ac);
    }

    // TODO: Do we need non-logging versions of these?  We'd have to change the abstraction somewhat...
    public void actionSettingsSet(Ecapi.ECAPISettingKey key, long val)
    {
        // The key ordinal and value are both logged in clear; the String overload below is the one
        // that can redact.
        final CleanActionCreator ac = new CleanActionCreator("settings_set");
        ac.pair("key", key.ordinal());
        ac.pair("value", val);
        pushAction(ac);
    }

    public void actionSettingsSet(Ecapi.ECAPISettingKey key, boolean val)
    {
        final CleanActionCreator ac = new CleanActionCreator("settings_set");
        ac.pair("key", key.ordinal());
        ac.pair("value", val);
        pushAction(ac);
    }

    /**
     * sanitize only changes the log: the value is sent unchanged either way, and is logged through
     * Logger.redact when true or as given when false.
     */
    public void actionSettingsSet(Ecapi.ECAPISettingKey key, String val, boolean sanitize)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("settings_set");
        ac.pair("key", key.ordinal());
        if(sanitize)
        {
            ac.pairRedacted("value", val);
        }
        else
        {
            ac.pairNonSensitive("value", val);
        }
        pushAction(ac);
    }

    // SAPI

    public void sapiIMMessages(Handler respHandler, String convid, long start_index, int size, long self_index)
    {
        // Logs convid and the numbers in clear under the class name before building the command.
        Logger.get().log(Log.DEBUG, getClass().getName(), "im_messages(conv="+convid+", start="+start_index+", count="+size+", selfIndex="+self_index+")");

        final CleanActionCreator ac = new CleanActionCreator("im_messages");
        ac.pair("convid", convid);
        // start is omitted when negative and count when not positive, so sapiIMMessages(h, id, -1,
        // 0, s) sends only convid. The IMMessages parser is built with dirty=false.
        if(start_index >= 0)
        {
            ac.pair("start",start_index);
        }
        if(size > 0)
        {
            ac.pair("count",size);
        }
        pushSAPI(ac, new IMMessages(convid, self_index, false), respHandler);
    }

    /**
     * All four numbers are sent unconditionally, with last_sequence under "dirty_sequence". The
     * parser is built with dirty=true, its only setup difference from sapiIMMessages.
     */
    public void sapiIMMessagesDirty(Handler respHandler, String convid, long last_sequence, long index, long size, long self_index)
    {
        Logger.get().log(Log.DEBUG, getClass().getName(), "im_messages_dirty(conv="+convid+", count="+size+")");

        final CleanActionCreator ac = new CleanActionCreator("im_messages_dirty");
        ac.pair("convid",convid);
        ac.pair("count",size);
        ac.pair("dirty_sequence", last_sequence);
        ac.pair("start", index);

        pushSAPI(ac, new IMMessages(convid, self_index, true), respHandler);
    }

    /**
     * Fire-and-forget; unlike the SAPI reads above it uses an "action-N" tag and no Handler.
     */
    public void actionIMMessagesOlder(String convid)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_messages_older");
        ac.pair("convid",convid);
        pushAction(ac);
    }

    /**
     * filename is optional: null leaves it out, otherwise it is logged through Logger.redact.
     */
    public void requestIMStoreReservePath(Handler respHandler, String filename)
    {
        final ECAPIRespIMReserveCache impl = new ECAPIRespIMReserveCache();
        final RedactedActionCreator ac = new RedactedActionCreator("im_store_reserve_path");
        if(filename != null)
        {
            ac.pairRedacted("filename", filename);
        }
        pushRequest(ac, impl, respHandler);
    }

    /**
     * Only the action name is sent; ECAPIRespConferenceDialInfo parses the reply.
     */
    public void requestConferenceDialInfo(Handler respHandler)
    {
        final ECAPIRespConferenceDialInfo impl = new ECAPIRespConferenceDialInfo();
        final CleanActionCreator ac = new CleanActionCreator("conference_dial_info");
        pushRequest(ac, impl, respHandler);
    }

    /**
     * timezone is sent under the key "locale", and conf_id goes both to the command and to the
     * parser.
     */
    public void requestConferenceDetailOccurrence(long conf_id, String timezone,Handler respHandler)
    {
        final ConferenceDetailsOccurrence impl = new ConferenceDetailsOccurrence(conf_id);
        final CleanActionCreator ac = new CleanActionCreator("conference_detail_occurrence");
        ac.pair("conf_id", conf_id);
        ac.pair("locale", timezone);
        pushRequest(ac, impl, respHandler);
    }

    /**
     * The requested callid and change sequence are stored on the parser before queueing so the
     * reply can be matched to what was asked; the same values go in the command.
     */
    public void requestParticipantChanges(long callid, long change_sequence, Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("participant_changes");
        final ECAPIParticipantChanges impl = new ECAPIParticipantChanges();
        impl.requested_callid = callid;
        impl.requested_change_seq = change_sequence;
        ac.pair("callid", callid);
        ac.pair("change_seq", change_sequence);
        pushRequest(ac, impl, respHandler);
    }

    /**
     * As in the occurrence request, timezone travels under "locale".
     */
    public void requestConferenceInviteOptions(long callid, String timezone,Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("conference_invite_options");
        final ECAPIConferenceInviteOptions impl = new ECAPIConferenceInviteOptions();
        ac.pair("callid", callid);
        ac.pair("locale", timezone);
        pushRequest(ac, impl, respHandler);
    }

    /**
     * Shorthand for commands with no fields beyond the action name.
     */
    private void pushAction(String cmd)
    {
        pushAction(new CleanActionCreator(cmd), null);
    }

    private void pushAction(final BaseActionCreator ac)
    {
        pushAction(ac, null);
    }

    /**
     * Takes the next "action-N" tag and passes a null Handler, so no response is delivered; every
     * shown caller also passes a null parser.
     */
    private void pushAction(final BaseActionCreator ac, ECAPIResponse impl)
    {
        final String next_tag = "action-"+(actionTag++);

        pushActionInner(ac, next_tag, impl, null);
    }

    /**
     * Same as pushAction but draws from the request counter and forwards respHandler for the
     * reply.
     */
    private void pushRequest(final BaseActionCreator ac, ECAPIResponse impl, Handler respHandler)
    {
        final String next_tag = "request-"+(requestTag++);

        pushActionInner(ac, next_tag, impl, respHandler);
    }

    /**
     * Draws from its own counter and logs the tag at debug level before queueing.
     */
    private void pushSAPI(final BaseActionCreator ac, ECAPIResponse impl, Handler respHandler)
    {
        final String next_tag = "sapi-"+(sapiTag++);
        log(Log.DEBUG,"Queueing SAPI command with tag "+next_tag);

        pushActionInner(ac, next_tag, impl, respHandler);
    }


    /**
     * The tag must be set first: setRequestTag adds request_tag to the command JSON, and to the
     * log JSON for redacted creators, and stores it for shortLogString. Reading the strings
     * earlier would send an untagged command and a short log naming null. The three strings are
     * snapshots taken here, so later changes to the creator do not reach ActionHandler.
     */
    private void pushActionInner(final BaseActionCreator ac, String next_tag, ECAPIResponse impl, Handler respHandler)
    {
        ac.setRequestTag(next_tag);

        final String commandJSON = ac.getCommandJSON();
        final String longLog = ac.fullLogString();
        final String shortLog = ac.shortLogString();
        actionHandler.pushAction(commandJSON, longLog, shortLog, impl, respHandler);
    }

    /**
     * Bare action with no fields.
     */
    public void actionIMSearchClearCallsCount()
    {
        pushAction("im_search_clear_calls_count");
    }

    /**
     * Speaker and microphone selection send the device id under "id", logged in clear.
     */
    public void actionDSSpeakerSelect(String id)
    {
        final CleanActionCreator ac = new CleanActionCreator("ds_speaker_select");
        ac.pair("id", id);
        pushAction(ac);
    }

    public void actionDSMicrophoneSelect(String id)
    {
        final CleanActionCreator ac = new CleanActionCreator("ds_microphone_select");
        ac.pair("id", id);
        pushAction(ac);

    }

    /**
     * The action name is pasta_set_phone, and the number is redacted in the log.
     */
    public void actionSetPhone(String number)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("pasta_set_phone");
        ac.pairRedacted("phone_number", number);
        pushAction(ac);
    }

    /**
     * The four attachment commands share convid and message_index and differ only in action name.
     */
    public void actionAttachmentUploadCancel(String convid, long message_index)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_attachment_upload_cancel");
        ac.pair("convid", convid);
        ac.pair("message_index", message_index);
        pushAction(ac);
    }

    public void actionAttachmentDownloadCancel(String convid, long message_index)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_attachment_download_cancel");
        ac.pair("convid", convid);
        ac.pair("message_index", message_index);
        pushAction(ac);
    }

    public void actionAttachmentDownload(String convid, long message_index)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_attachment_download");
        ac.pair("convid", convid);
        ac.pair("message_index", message_index);
        pushAction(ac);
    }

    public void actionAttachmentUploadRetry(String convid, long message_index)
    {
        final CleanActionCreator ac = new CleanActionCreator("im_attachment_upload_retry");
        ac.pair("convid", convid);
        ac.pair("message_index", message_index);
        pushAction(ac);
    }

    /**
     * No fields; a plain ECAPIResponse parses the reply.
     */
    public void requestBandwidthTest(Handler respHandler)
    {
        final CleanActionCreator ac = new CleanActionCreator("bandwidth_test");
        pushRequest(ac, new ECAPIResponse(), respHandler);
    }

    /**
     * display_name is optional: null omits it, otherwise it is logged redacted; callid is always
     * sent.
     */
    public void actionPreMeetingJoin(long callid, String display_name)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("pre_meeting_join");
        ac.pair("callid",callid);
        if(display_name != null)
        {
            ac.pairRedacted("display_name", display_name);
        }
        pushAction(ac);
    }

    public void  actionConferenceEnsureDialInfo()
    {
        final CleanActionCreator ac = new CleanActionCreator("conference_ensure_dial_info");
        pushAction(ac);
    }

    /**
     * quality is sent as given, with no range check.
     */
    public void actionCallQualityFeedback(long callid , int quality)
    {
        final CleanActionCreator ac = new CleanActionCreator("call_quality_feedback");
        ac.pair("callid",callid);
        ac.pair("quality",quality);
        pushAction(ac);
    }

    /**
     * conf_id is sent as a long under the same key as in the occurrence request.
     */
    public void actionConferenceUnsubscribeDetails(long conf_id)
    {
        final CleanActionCreator ac = new CleanActionCreator("conference_unsubscribe_details");
        ac.pair("conf_id",conf_id);
        pushAction(ac);
    }

    /**
     * from_date and to_date go under "start" and "end" as given.
     */
    public void actionConferenceListSubscribe(long from_date, long to_date)
    {
        final CleanActionCreator ac = new CleanActionCreator("conference_list_subscribe");
        ac.pair("start",from_date);
        ac.pair("end",to_date);
        pushAction(ac);
    }

    public void actionConferenceListUnsubscribe()
    {
        final CleanActionCreator ac = new CleanActionCreator("conference_list_unsubscribe");
        pushAction(ac);
    }

    /**
     * Subscribe and unsubscribe are bare actions.
     */
    public void actionIntegrationSubscribe()
    {
        final CleanActionCreator ac = new CleanActionCreator("integration_subscribe");
        pushAction(ac);
    }

    public void actionIntegrationUnsubscribe()
    {
        final CleanActionCreator ac = new CleanActionCreator("integration_unsubscribe");
        pushAction(ac);
    }

    /**
     * integration.getVal() is sent, and ECAPIRespIntegrationLink parses the reply.
     */
    public void requestIntegrationLink(Handler respHandler,Ecapi.ECAPIIntegration integration)
    {
        final CleanActionCreator ac = new CleanActionCreator("integration_link");
        ac.pair("integration", integration.getVal());
        pushRequest(ac, new ECAPIRespIntegrationLink(), respHandler);
    }

    /**
     * Both strings are logged in clear; source goes under "from".
     */
    public void actionAnalyticsConnectCalendar(String source,String result)
    {
        final CleanActionCreator ac = new CleanActionCreator("analytics_connect_calendar");
        ac.pair("from",source);
        ac.pair("result",result);
        pushAction(ac);
    }

    public void actionAnalyticsSuggestedContactClicked(String algorithm,String source)
    {
        final CleanActionCreator ac = new CleanActionCreator("analytics_suggested_contact_clicked");
        ac.pair("algorithm",algorithm);
        ac.pair("from",source);
        pushAction(ac);
    }

    /**
     * uri is sent under "fqdn" and logged in clear along with the TLS flag.
     */
    public void actionDebugSetConfigServer(String uri, boolean enable_tls_verification)
    {
        final CleanActionCreator ac = new CleanActionCreator("debug_set_config_server");
        ac.pair("fqdn", uri);
        ac.pair("tls_verification", enable_tls_verification);
        pushAction(ac);
    }

    public void actionDebugClearConfigServer()
    {
        final CleanActionCreator ac = new CleanActionCreator("debug_clear_config_server");
        pushAction(ac);
    }

    /**
     * Same on/off convention as audio_mute: share=false sends "off" set to true.
     */
    public void actionSharePC(boolean share)
    {
        final CleanActionCreator ac = new CleanActionCreator("share_pc");
        ac.putOnOff(share);
        pushAction(ac);
    }

    /**
     * The recording commands below are bare actions with no fields.
     */
    public void actionStartAudioRecordings()
    {
        final CleanActionCreator ac = new CleanActionCreator("start_audio_recordings");
        pushAction(ac);
    }

    public void actionUploadAudioRecordings()
    {
        final CleanActionCreator ac = new CleanActionCreator("upload_audio_recordings");
        pushAction(ac);
    }

    public void actionDiscardAudioRecordings()
    {
        final CleanActionCreator ac = new CleanActionCreator("discard_audio_recordings");
        pushAction(ac);
    }

    public void actionStartRecording()
    {
        final CleanActionCreator ac = new CleanActionCreator("start_recording");
        pushAction(ac);
    }

    public void actionStopRecording()
    {
        final CleanActionCreator ac = new CleanActionCreator("stop_recording");
        pushAction(ac);
    }

    /**
     * The whole object is logged as is, since pairNonSensitiveObject mirrors it into the log JSON;
     * the stats report below does the same.
     */
    public void actionReportSystemInfo(JSONObject system_info)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("report_system_info");
        ac.pairNonSensitiveObject("SystemInfo",system_info);
        pushAction(ac);
    }

    public void actionReportAndroidStats(JSONObject android_stats)
    {
        final RedactedActionCreator ac = new RedactedActionCreator("report_android_stats");
        ac.pairNonSensitiveObject("AndroidStats",android_stats);
        pushAction(ac);
    }

    /**
     * Raising a hand sends only callid.
     */
    public void actionRaiseHand(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("raise_hand");
        ac.pair("callid",callid);
        pushAction(ac);
    }

    public void actionLowerHand(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("lower_hand");
        ac.pair("callid",callid);
        pushAction(ac);
    }

    /**
     * This overload adds partid; the one-argument form sends only callid.
     */
    public void actionLowerHand(long callid,long partid)
    {
        final CleanActionCreator ac = new CleanActionCreator("lower_hand");
        ac.pair("callid",callid);
        ac.pair("partid", partid);
        pushAction(ac);
    }

    /**
     * Sends getVal, not the ordinal.
     */
    public void actionChangeLayout(MessageTypes.ConferenceLayoutEVSIP layout)
    {
        final CleanActionCreator ac = new CleanActionCreator("change_layout");
        ac.pair("layout",layout.getVal());
        pushAction(ac);
    }

    /**
     * Always reports exactly one screen. The single resolution goes under resolution1_width and
     * resolution1_height, and dpi under resolution1_ppi.
     */
    public void actionVMScreensInfo(int resolution_width, int resolution_height, int dpi)
    {
        final CleanActionCreator ac = new CleanActionCreator("vm_screens_info");
        ac.pair("screens_attached",1);
        ac.pair("resolution1_width",resolution_width);
        ac.pair("resolution1_height",resolution_height);
        ac.pair("resolution1_ppi",dpi);
        pushAction(ac);
    }

    /**
     * layout_text is sent under "display" and logged in clear.
     */
    public void actionInternalLayout(String layout_text)
    {
        final CleanActionCreator ac = new CleanActionCreator("internal_layout");
        ac.pair("display",layout_text);
        pushAction(ac);
    }

    /**
     * Licence and end-conference commands each send only callid.
     */
    public void actionRecoupHostLicence(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("recoup_host_licence");
        ac.pair("callid",callid);
        pushAction(ac);
    }

    public void actionEndConference(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("end_conference");
        ac.pair("callid",callid);
        pushAction(ac);

    }

    /**
     * Sends the enum ordinal, so its declaration order sets the number.
     */
    public void actionDebugSetTunnelImplementation(SLEnums.DEBUG_TUNNEL_IMPLEMENTATION implementation)
    {
        final CleanActionCreator ac = new CleanActionCreator("debug_set_tunnel_implementation");
        ac.pair("tunnel_implementation",implementation.ordinal());
        pushAction(ac);
    }

    /**
     * The per-participant commands send callid and partid; mute_all and unmute_all below take only
     * callid.
     */
    public void actionMuteParticipant(long callid,long partid)
    {
        final CleanActionCreator ac = new CleanActionCreator("mute_participant");
        ac.pair("callid",callid);
        ac.pair("partid", partid);
        pushAction(ac);
    }

    public void actionUnmuteParticipant(long callid,long partid)
    {
        final CleanActionCreator ac = new CleanActionCreator("unmute_participant");
        ac.pair("callid",callid);
        ac.pair("partid", partid);
        pushAction(ac);
    }

    public void actionKickParticipant(long callid,long partid)
    {
        final CleanActionCreator ac = new CleanActionCreator("kick_participant");
        ac.pair("callid",callid);
        ac.pair("partid", partid);
        pushAction(ac);
    }

    public void actionMuteAll(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("mute_all");
        ac.pair("callid",callid);
        pushAction(ac);
    }

    public void actionUnmuteAll(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("unmute_all");
        ac.pair("callid",callid);
        pushAction(ac);
    }

    /**
     * Lock and unlock take only callid.
     */
    public void actionLockConference(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("lock_conference");
        ac.pair("callid",callid);
        pushAction(ac);
    }

    public void actionUnlockConference(long callid)
    {
        final CleanActionCreator ac = new CleanActionCreator("unlock_conference");
        ac.pair("callid",callid);
        pushAction(ac);
    }

    /**
     * Bare action with no fields.
     */
    public void actionConferenceMeetNow()
    {
        final CleanActionCreator ac = new CleanActionCreator("conference_meet_now");
        pushAction(ac);
    }

    /**
     * Keeps two JSON objects in step: commandJSON is sent and logJSON feeds fullLogString. Each
     * pair method chooses what the log side gets: the value, a redacted form, a hash, or a
     * placeholder. There is no plain String pair, so the log treatment of each string field has to
     * be chosen by name.
     */
    private static class RedactedActionCreator extends BaseActionCreator
    {
        /**
         * Starts with the same action field as commandJSON so the log names the command.
         */
        final JSONFormat logJSON = new JSONFormat();

        RedactedActionCreator(String action)
        {
            super(action);
            logJSON.pair("action", action);
        }

        /**
         * Booleans are mirrored into the log in clear. putOnOff calls pair virtually, so on/off
         * keys are logged too.
         */
        @Override
        RedactedActionCreator pair(final String field, boolean value)
        {
            super.pair(field, value);
            logJSON.pair(field, value);
            return this;
        }

        /**
         * int arguments such as ordinals widen to long and land here, so they are mirrored into
         * the log as well.
         */
        @Override
        RedactedActionCreator pair(final String field, long value)
        {
            super.pair(field, value);
            logJSON.pair(field, value);
            return this;
        }

        /**
         * The same value goes to both the command and the log.
         */
        RedactedActionCreator pairNonSensitive(final String field, String value)
        {
            commandJSON.pair(field, value);
            logJSON.pair(field, value);
            return this;
        }

        /**
         * Only the log copy passes through Logger.redact.
         */
        RedactedActionCreator pairRedacted(final String field, String value)
        {
            commandJSON.pair(field, value);
            logJSON.pair(field, Logger.redact(value));
            return this;
        }

        /**
         * The log gets Logger.redactHash of the value; the search requests use this.
         */
        RedactedActionCreator pairRedactedHash(final String field, String value)
        {
            commandJSON.pair(field, value);
            logJSON.pair(field, Logger.redactHash(value));
            return this;
        }

        /**
         * The command gets a JSON array, while the log gets one redacted string built from
         * Arrays.toString.
         */
        RedactedActionCreator pairRedacted(final String field, String[] value)
        {
            commandJSON.pair(field, value);
            logJSON.pair(field, Logger.redact(Arrays.toString(value)));
            return this;
        }

        /**
         * The log gets a fixed placeholder, so nothing of the value itself is logged.
         */
        RedactedActionCreator pairPrivate(final String field, String value)
        {
            commandJSON.pair(field, value);
            logJSON.pair(field, "<\u2205NOT LOGGED\u2205>");
            return this;
        }

        /**
         * Like pairPrivate for objects, with a placeholder marked as an object.
         */
        RedactedActionCreator pairPrivateObject(final String field, JSONObject obj)
        {
            commandJSON.pair(field, obj);
            logJSON.pair(field, "<\u2205NOT LOGGED\u2205> (object)");
            return this;
        }

        /**
         * The object is stored unmasked in both the command and the log.
         */
        RedactedActionCreator pairNonSensitiveObject(final String field, JSONObject obj)
        {
            commandJSON.pair(field, obj);
            logJSON.pair(field, obj);
            return this;
        }

        /**
         * Adds the tag to the log JSON too, so the full log string names the same tag as the
         * command.
         */
        @Override
        public void setRequestTag(final String val)
        {
            super.setRequestTag(val);
            logJSON.pair(REQUEST_TAG, val);
        }

        /**
         * Returns the masked view; for redacted commands the wire JSON is not what gets logged
         * here.
         */
        @Override
        public String fullLogString()
        {
            return logJSON.toString();
        }
    }


    /**
     * No masking: the full log string is the wire JSON itself, so every field, including the tag,
     * is logged as sent. Only fields that may be logged belong in this creator.
     */
    private static class CleanActionCreator extends BaseActionCreator
    {
        /**
         * The base constructor has already written the action field.
         */
        CleanActionCreator(String action)
        {
            super(action);
        }

        /**
         * Only this creator has a String pair; RedactedActionCreator must use its named methods
         * instead.
         */
        CleanActionCreator pair(final String field, final String value)
        {
            commandJSON.pair(field, value);
            return this;
        }

        /**
         * Reuses getCommandJSON, so the log matches the sent text exactly.
         */
        @Override
        public String fullLogString()
        {
            return getCommandJSON();
        }
    }

    /**
     * Holds the action name, the wire JSON and the tag. The action field is written at
     * construction, so every command has it; subclasses decide what fullLogString returns.
     */
    private static abstract class BaseActionCreator
    {
        private final String command;
        protected final JSONFormat commandJSON;
        private String requestTag;

        /**
         * command keeps the plain name for shortLogString and getAction, separate from the JSON.
         */
        BaseActionCreator(String action)
        {
            command = action;
            commandJSON = new JSONFormat();
            commandJSON.pair("action", action);
        }

        /**
         * Writes "on" or "off" as the key, always with true. It calls the overridable pair, so a
         * redacted creator logs it too.
         */
        final BaseActionCreator putOnOff(boolean value)
        {
            pair((value ? "on" : "off"),true);
            return this;
        }

        /**
         * Returns BaseActionCreator here; RedactedActionCreator narrows the return type so chains
         * keep its extra methods.
         */
        BaseActionCreator pair(final String field, final boolean value)
        {
            commandJSON.pair(field, value);
            return this;
        }

        BaseActionCreator pair(final String field, final long value)
        {
            commandJSON.pair(field, value);
            return this;
        }

        public String getAction()
        {
            return command;
        }

        public abstract String fullLogString();

        /**
         * Built from the action name and tag only, for example "dial (request-7, ...)"; before
         * setRequestTag the tag shows as null.
         */
        public String shortLogString()
        {
            return command + " ("+requestTag+", ...)";
        }

        /**
         * Calling this again replaces the tag in the JSON, since JSONObject.put overwrites an
         * existing key.
         */
        public void setRequestTag(final String tag)
        {
            commandJSON.pair(REQUEST_TAG, tag);
            requestTag = tag;
        }

        /**
         * Rendered afresh on each call from the current fields.
         */
        public String getCommandJSON()
        {
            return commandJSON.toString();
        }
    }

    /**
     * Thin wrapper over JSONObject whose pair methods never throw JSONException. A failed put is
     * logged through loge and the field is simply missing, and each method returns this so chains
     * continue.
     */
    private static class JSONFormat
    {
        /**
         * Insertion order of keys is not kept by JSONObject in general, so the action field is not
         * guaranteed to print first.
         */
        protected JSONObject jsonObj = new JSONObject();

        JSONFormat()
        {
        }

        /**
         * A failure log shows the name and the value passed through Logger.redact.
         */
        JSONFormat pair(String name, String val)
        {
            try
            {
                jsonObj.put(name, val);
            }
            catch(JSONException e)
            {
                loge("pair ["+name+"], ["+Logger.redact(val)+"] ", e);
            }
            return this;
        }

        /**
         * Numeric and boolean failures log the value as given.
         */
        JSONFormat pair(String name, long val)
        {
            try
            {
                jsonObj.put(name, val);
            }
            catch(JSONException e)
            {
                loge("pair ["+name+"], ["+val+"] ", e);
            }
            return this;
        }

        JSONFormat pair(String name, int val)
        {
            try
            {
                jsonObj.put(name, val);
            }
            catch(JSONException e)
            {
                loge("pair ["+name+"], ["+val+"] ", e);
            }
            return this;
        }

        JSONFormat pair(String name, boolean val)
        {
            try
            {
                jsonObj.put(name, val);
            }
            catch(JSONException e)
            {
                loge("pair ["+name+"], ["+val+"] ", e);
            }
            return this;
        }

        /**
         * JSONObject.wrap turns the array into a JSONArray before it is stored.
         */
        JSONFormat pair(String name, String[] val)
        {
            try
            {
                jsonObj.put(name, JSONObject.wrap(val));
            }
            catch(JSONException e)
            {
                loge("pair ["+name+"], ["+Arrays.toString(val)+"] ", e);
            }
            return this;
        }

        /**
         * A failure log passes the object through Logger.redact.
         */
        JSONFormat pair(String name, JSONObject val)
        {
            try
            {
                jsonObj.put(name, val);
            }
            catch(JSONException e)
            {
                loge("pair ["+name+"], ["+Logger.redact(val)+"] ", e);
            }
            return this;
        }

        /**
         * Compact JSON text of the current fields; getCommandJSON and fullLogString both return
         * this.
         */
        @Override
        public String toString()
        {
            return jsonObj.toString();
        }
    }
}
