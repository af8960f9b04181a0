/*
 * Parses a list of conferences. The conferences array on the root becomes Conference entries in
 * list, each holding its own times, identifiers, state flags and optional dial details. Each
 * entry's parse runs the base ECAPIResponse.parse first and then reads its own keys.
 */
package com.torretia.breeze2.ecapi;

import java.util.Vector;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespConferenceList extends ECAPIResponse {
    /**
     * Filled from the JSON key conferences, not from a key named list.
     */
    public Vector<Conference> list = new Vector(20);

    public static class Conference extends ECAPIResponse {
        public boolean can_edit;
        public String dn;
        /**
         * start and end are held as long numbers here, whereas the occurrence detail settings keep
         * start and end as strings.
         */
        public long end;
        public String formatted_dn;
        public String id;
        public boolean is_all_day;
        public boolean is_group_meet_now;
        public boolean is_overridden_occurrence;
        public boolean is_repeating;
        public boolean is_spotlight;
        public long modification_seq;
        public long start;
        public long state;
        public String title;
        public long variety;

        public void parse(JSONObject jsonConference) {
            super.parse(jsonConference);
            start = getLong(jsonConference,"start");
            end = getLong(jsonConference,"end");
            title = getStr(jsonConference,"title");
            id = getStr(jsonConference,"id");
            state = getLong(jsonConference,"state");
            is_spotlight = getBoolean(jsonConference,"is_spotlight");
            can_edit = getBoolean(jsonConference,"can_edit");
            is_group_meet_now = getBoolean(jsonConference,"is_group_meet_now");
            is_repeating = getBoolean(jsonConference,"is_repeating");
            is_overridden_occurrence = getBoolean(jsonConference,"is_overridden_occurrence");
            // is_all_day, modification_seq, dn and formatted_dn use the NoDebug helpers, while the
            // other keys use the plain ones.
            is_all_day = getBooleanNoDebug(jsonConference,"is_all_day");
            variety = getLong(jsonConference,"variety");
            modification_seq = getLongNoDebug(jsonConference,"modification_seq");
            dn = getStrNoDebug(jsonConference,"dn");
            formatted_dn = getStrNoDebug(jsonConference,"formatted_dn");
        }
    }

    public void parse(JSONObject jsonRoot) {
        super.parse(jsonRoot);
        populateList("conferences", jsonRoot, list, Conference.class);
    }
}
