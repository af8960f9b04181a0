/*
 * Maps a conference occurrence detail JSON object into nested public fields: an owner and a
 * settings object, with the settings holding a participant list and a repetition rule. Each parse
 * first hands its object to the base ECAPIResponse.parse and then reads its own keys. The outer
 * parse passes the owner and settings sub-objects down to nested instances. Those instances are
 * created once with the response and filled in place. Owner and Settings preset their strings to
 * empty, while Participant and Repetition leave theirs null until parsed.
 */
package com.torretia.breeze2.ecapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespConferenceDetailOccurrence extends ECAPIResponse {
    /**
     * Created with the response and reused, so parse fills this instance rather than replacing it.
     */
    public Owner owner = new Owner();
    public Settings settings = new Settings();

    public void parse(JSONObject jsonRoot) {
        super.parse(jsonRoot);
        // Owner and settings are read from separate sub-objects of the root, not from the root
        // itself.
        owner.parse(getObj(jsonRoot,"owner"));
        settings.parse(getObj(jsonRoot,"settings"));
    }

    /**
     * Reads the same six keys as Participant, but its constructor presets the strings to empty,
     * whereas a Participant's strings stay null until parsed.
     */
    public static class Owner extends ECAPIResponse {
        public String email;
        public String firstname;
        public String lastname;
        public boolean meeting_room;
        public String reply;
        public String display_name;

        public Owner() {
            email = "";
            firstname = "";
            lastname = "";
            reply = "";
            display_name = "";
        }

        public void parse(JSONObject jsonRoot) {
            super.parse(jsonRoot);
            email = getStr(jsonRoot,"email");
            firstname = getStr(jsonRoot,"firstname");
            lastname = getStr(jsonRoot,"lastname");
            meeting_room = getBoolean(jsonRoot,"meeting_room");
            reply = getStr(jsonRoot,"reply");
            display_name = getStr(jsonRoot,"display_name");
        }
    }

    public static class Settings extends ECAPIResponse {
        public String description;
        public String end;
        public String layout;
        public boolean permanent;
        /**
         * The trailing underscore is needed because private is a Java keyword; the field is filled
         * from the JSON key private.
         */
        public boolean private_;
        public boolean require_owner;
        public String start;
        public String timezone;
        public String title;
        /**
         * Filled by populateList from the participants array, one Participant per element.
         */
        public List<Participant> participants;
        public Repetition repetition;
        public boolean externally_managed;

        public Settings() {
            description = "";
            end = "";
            layout = "";
            start = "";
            timezone = "";
            title = "";
            participants = new ArrayList();
            // Repetition is an inner, non-static class, so it needs an enclosing Settings
            // instance, which this constructor supplies implicitly.
            repetition = new Repetition();
        }

        public void parse(JSONObject jsonRoot) {
            super.parse(jsonRoot);
            description = getStr(jsonRoot,"description");
            end = getStr(jsonRoot,"end");
            layout = getStr(jsonRoot,"layout");
            permanent = getBoolean(jsonRoot,"permanent");
            private_ = getBoolean(jsonRoot,"private");
            require_owner = getBoolean(jsonRoot,"require_owner");
            start = getStr(jsonRoot,"start");
            timezone = getStr(jsonRoot,"timezone");
            title = getStr(jsonRoot,"title");
            populateList("participants", jsonRoot, participants, Participant.class);
            // The repetition object is parsed into the existing Repetition instance rather than a
            // new one.
            repetition.parse(getObjNoDebug(jsonRoot,"repetition"));
            externally_managed = getBoolean(jsonRoot,"externally_managed");
        }

        public static class Participant extends ECAPIResponse {
            public String email;
            public String firstname;
            public String lastname;
            public boolean meeting_room;
            public String reply;
            public String display_name;

            public void parse(JSONObject jsonRoot) {
                super.parse(jsonRoot);
                email = getStr(jsonRoot,"email");
                firstname = getStr(jsonRoot,"firstname");
                lastname = getStr(jsonRoot,"lastname");
                meeting_room = getBoolean(jsonRoot,"meeting_room");
                reply = getStr(jsonRoot,"reply");
                display_name = getStr(jsonRoot,"display_name");
            }
        }

        /**
         * Non-static, unlike Participant, so code outside Settings must create one through a
         * Settings instance, as in settingsObj.new Repetition().
         */
        public class Repetition extends ECAPIResponse {
            public long count;
            public long days_of_month_mask;
            public long days_of_week_mask;
            public String frequency;
            public long interval;
            public long month_day_what;
            public String month_day_which;
            public long months_of_year_mask;
            public String until;

            public Repetition() {
            }

            /**
             * Every key here is read with a NoDebug helper. Each field comes from its own key, so
             * the order of these reads carries no dependency.
             */
            public void parse(JSONObject jsonRoot) {
                super.parse(jsonRoot);
                frequency = getStrNoDebug(jsonRoot,"frequency");
                interval = getLongNoDebug(jsonRoot,"interval");
                count = getLongNoDebug(jsonRoot,"count");
                until = getStrNoDebug(jsonRoot,"until");
                days_of_month_mask = getLongNoDebug(jsonRoot,"days_of_month_mask");
                days_of_week_mask = getLongNoDebug(jsonRoot,"days_of_week_mask");
                months_of_year_mask = getLongNoDebug(jsonRoot,"months_of_year_mask");
                month_day_what = getLongNoDebug(jsonRoot,"month_day_what");
                month_day_which = getStrNoDebug(jsonRoot,"month_day_which");
            }
        }
    }
}
