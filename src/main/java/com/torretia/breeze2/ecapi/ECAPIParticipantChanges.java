/*
 * Parses a batch of participant changes. The top-level parse reads change_seq and uses
 * populateList to turn each entry of the "results" array into a ParticipantChange. Each change
 * carries a removed flag, a storage index and a nested Participant. Participant reads names, role,
 * conference state, mute flags and ordering fields, and hands avatar parsing to ECAPIRespAvatar.
 * parse here never sets requested_callid or requested_change_seq.
 */
package com.torretia.breeze2.ecapi;

import java.util.Vector;

import org.json.JSONObject;

public class ECAPIParticipantChanges extends ECAPIResponse {
    public long requested_callid;
    public long requested_change_seq;
    public long change_seq;
    /**
     * Created empty, so populateList always has a list to fill.
     */
    public Vector<ParticipantChange> results = new Vector<>();

    public static class ParticipantChange extends ECAPIResponse {
        /**
         * Created up front, so it keeps its default values when the block has no "participant"
         * object.
         */
        public Participant participant = new Participant();
        public boolean removed;
        public long storage_index;

        @Override
        public void parse(JSONObject block) {
            super.parse(block);
            this.removed = getBoolean(block, "removed");
            this.storage_index = getLongNoDebug(block, "storage_index");
            JSONObject participantBlock = getObjNoDebug(block, "participant");
            if (participantBlock != null) {
                participant.parse(participantBlock);
            }
        }
    }

    public static class Participant extends ECAPIPhoneState.Calls.Call_Base {
        /**
         * Empty strings and -1 act as the "not provided" defaults until parse overwrites them.
         */
        public String name = "";
        public String number = "";
        public String label = "";
        public String user_uid = "";
        public boolean is_self = false;
        public long call_role = -1;
        public boolean audio_muted = false;
        public boolean video_muted = false;
        public long conf_state = -1;
        public long raised_hand_seq = -1;
        public boolean can_toggle_audio_mute = false;
        public boolean remote_muted = false;
        public boolean local_muted = false;
        public long storage_index = -1;
        public long join_order = -1;
        public ECAPIRespAvatar avatar = new ECAPIRespAvatar();

        @Override
        public void parse(JSONObject participant) {
            super.parse(participant);
            name = getStr(participant, "name");
            number = getStr(participant, "number");
            label = getStrNoDebug(participant, "label");
            is_self = getBoolean(participant, "is_self");
            call_role = getLongNoDebug(participant, "call_role");
            conf_state = getLongNoDebug(participant, "conf_state");
            user_uid = getStrNoDebug(participant, "user_uid");
            audio_muted = getBoolean(participant, "audio_muted");
            video_muted = getBoolean(participant, "video_muted");
            raised_hand_seq = getLongNoDebug(participant, "raised_hand_seq");
            can_toggle_audio_mute = getBoolean(participant, "can_toggle_audio_mute");
            local_muted = getBooleanNoDebug(participant, "local_muted");
            remote_muted = getBooleanNoDebug(participant, "remote_muted");
            // storage_index and join_order are read with getLong rather than the NoDebug readers
            // used for most other numeric fields.
            storage_index = getLong(participant, "storage_index");
            join_order = getLong(participant, "join_order");
            // Gets the whole participant object, because ECAPIRespAvatar looks up the nested
            // "avatar" key itself.
            avatar.parse(participant);
        }
    }


    @Override public void parse(JSONObject responseBody) {
        super.parse(responseBody);
        this.change_seq = getLong(responseBody, "change_seq");
        populateList("results", responseBody, results, ParticipantChange.class);
    }
}
