/*
 * Parses the full detail of one IM conversation on top of the shared conversation fields. It adds
 * message window state, a draft, the typing list, the self and other members, permissions and an
 * optional linked scheduled conference. Nested objects are created with the response and parsed in
 * place, so a later parse on the same instance overwrites them. self and other are left untouched
 * when their keys are missing, while conference is reset and rebuilt only when present.
 */
package com.torretia.breeze2.ecapi;

import java.util.Vector;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespIMConversationDetail extends ECAPIRespIMConversationBase {
    public long change_seq;
    public boolean can_forward_to;
    public Messages messages = new Messages();
    public boolean has_cross_org_members;
    public boolean hosted_in_another_org;
    public long disabled_reason;
    public String host_org_name;
    /**
     * Hides the inherited flags field. The base parse fills the base class field and this parse
     * fills this one, both from the flags key. Code reading flags through an
     * ECAPIRespIMConversationBase reference sees the inherited field.
     */
    public long flags;
    public long self_index;
    public long start;
    /**
     * Filled by populateListLongs from the typing array.
     */
    public Vector<Long> typing = new Vector();
    public Draft draft = new Draft();
    public ECAPIRespIMMembers.IMMember self = new ECAPIRespIMMembers.IMMember();
    public ECAPIRespIMMembers.IMMember other = new ECAPIRespIMMembers.IMMember();
    public long member_count;
    public long permitted_actions;
    /**
     * Null unless the most recent parse found a conference object.
     */
    public ECAPIPhoneState.ScheduledConferences.Conference conference = null;

    /**
     * Extends ECAPIStateBase. Its parse reads the message text, the attachment path and the nested
     * reply object, all through NoDebug lookups.
     */
    public static class Draft extends ECAPIStateBase {
        public ECAPIRespIMMessages.ECAPIRespIMMessage.IMReply reply = new ECAPIRespIMMessages.ECAPIRespIMMessage.IMReply();
        public String attachment_path;
        public String message;

        public void parse(JSONObject jsonRoot) {
            super.parse(jsonRoot);
            message = getStrNoDebug(jsonRoot,"message");
            attachment_path = getStrNoDebug(jsonRoot,"attachment_path");
            reply.parse(getObjNoDebug(jsonRoot,"reply"));
        }
    }

    /**
     * Reads only start, count, the two fetching flags and dirty_sequence from the object passed
     * in.
     */
    public static class Messages extends ECAPIStateBase {
        public long dirty_sequence;
        public boolean fetching_newer;
        public boolean fetching_older;
        public long count;
        public long start;

        public void parse(JSONObject jsonRoot) {
            start = getLongNoDebug(jsonRoot,"start");
            count = getLongNoDebug(jsonRoot,"count");
            fetching_newer = getBooleanNoDebug(jsonRoot,"fetching_newer");
            fetching_older = getBooleanNoDebug(jsonRoot,"fetching_older");
            dirty_sequence = getLongNoDebug(jsonRoot,"dirty_sequence");
        }
    }

    public void parse(JSONObject jsonConvo) {
        super.parse(jsonConvo);
        change_seq = getLong(jsonConvo,"change_seq");
        // Fixed at 1 rather than read from the JSON.
        start = 1;
        member_count = getLong(jsonConvo,"member_count");
        self_index = getLong(jsonConvo,"self_index");
        flags = getLong(jsonConvo,"flags");
        permitted_actions = getLong(jsonConvo,"permitted_actions");
        // Cleared first so that a conference from an earlier parse does not survive when the key
        // is now absent.
        conference = null;
        populateListLongs("typing", jsonConvo, typing);
        JSONObject selfJSON = getObjNoDebug(jsonConvo,"self");
        // Parsed only when present, so the existing member objects keep their earlier values when
        // self or other is missing.
        if (selfJSON != null) {
            self.parse(selfJSON);
        }
        JSONObject otherJSON = getObjNoDebug(jsonConvo,"other");
        if (otherJSON != null) {
            other.parse(otherJSON);
        }
        has_cross_org_members = getBooleanNoDebug(jsonConvo,"has_cross_org_members");
        hosted_in_another_org = getBooleanNoDebug(jsonConvo,"hosted_in_another_org");
        messages.parse(getObjNoDebug(jsonConvo,"messages"));
        draft.parse(getObjNoDebug(jsonConvo,"draft"));
        can_forward_to = getBooleanNoDebug(jsonConvo,"can_forward_to");
        disabled_reason = getLong(jsonConvo,"disabled_reason");
        host_org_name = getStrNoDebug(jsonConvo,"host_org_name");
        JSONObject conferenceJSON = getObjNoDebug(jsonConvo,"conference");
        if (conferenceJSON != null) {
            // A fresh Conference is built each time, so a caller holding the previous object keeps
            // it unchanged.
            conference = new ECAPIPhoneState.ScheduledConferences.Conference();
            conference.parse(conferenceJSON);
        }
    }
}
