/*
 * Turns a conference-details JSON object into a tree of ECAPIResponse objects: a top-level flag,
 * an Owner, and Settings, which hold a Repetition and a list of Participant entries. Every parse
 * override first calls super.parse on the same JSONObject, then reads its own keys. Nested objects
 * fetched with getObj or getObjNoDebug are handed to child instances the parent already owns.
 * Those children are created with the parent, so owner, settings and repetition are non-null even
 * before parse runs.
 */
package com.torretia.breeze2.ecapi

import org.json.JSONObject

/**
 * Declared open so other response types can extend it; an override should still call this parse so
 * that owner and settings get filled.
 */
open class ECAPIRespConferenceListDetails : ECAPIResponse() {

    var conf_in_org: Boolean = false
    var owner: Owner = Owner()
    var settings : Settings = Settings()

    override fun parse(jsonRoot: JSONObject?) {
        super.parse(jsonRoot)
        conf_in_org = getBoolean(jsonRoot, "conf_in_org")
        // The child parses in place, so any caller already holding a reference to owner sees the
        // new values.
        owner.parse(getObj(jsonRoot,"owner"))
        settings.parse(getObj(jsonRoot,"settings"))
    }

    /**
     * Reads the same six keys with the same getters as Participant, but from the top-level owner
     * object rather than from the participants array.
     */
    class Owner : ECAPIResponse() {
        var email: String = ""
        var firstname: String = ""
        var lastname: String = ""
        var meeting_room: Boolean = false
        var reply: String = ""
        var display_name: String = ""
        override fun parse(jsonRoot: JSONObject?) {
            super.parse(jsonRoot)
            email = getStr(jsonRoot, "email")
            firstname = getStr(jsonRoot, "firstname")
            lastname = getStr(jsonRoot, "lastname")
            meeting_room = getBoolean(jsonRoot, "meeting_room")
            reply = getStr(jsonRoot, "reply")
            display_name = getStr(jsonRoot, "display_name")
        }
    }

    class Settings : ECAPIResponse() {
        var externally_managed: Boolean = false
        var conf_provider: String = ""
        var description: String = ""
        var end: String = ""
        var layout : String = ""
        var permanent: Boolean = false
        var `private`: Boolean = false
        var require_owner: Boolean = false
        var start : String = ""
        var timezone: String = ""
        var title : String = ""
        var uri: String = ""
        /**
         * Starts empty; its entries are added only by populateList during parse.
         */
        var participants: MutableList<Participant> = mutableListOf()
        var repetition : Repetition = Repetition()

        override fun parse(jsonRoot: JSONObject?) {
            super.parse(jsonRoot)
            description = getStr(jsonRoot, "description")
            end = getStr(jsonRoot, "end")
            layout = getStr(jsonRoot,"layout")
            permanent = getBoolean(jsonRoot, "permanent")
            `private` = getBoolean(jsonRoot, "private")
            require_owner = getBoolean(jsonRoot,"require_owner")
            start = getStr(jsonRoot, "start")
            timezone = getStr(jsonRoot, "timezone")
            title = getStr(jsonRoot,"title")
            externally_managed = getBoolean(jsonRoot,"externally_managed")
            // Unlike the fields above, conf_provider, uri and repetition are read through the
            // NoDebug getter variants.
            conf_provider = getStrNoDebug(jsonRoot,"conf_provider")
            uri = getStrNoDebug(jsonRoot, "uri")

            // Participant::class.java tells populateList which ECAPIResponse subclass each element
            // of the participants array is read into.
            populateList("participants", jsonRoot, participants, Participant::class.java)
            repetition.parse(getObjNoDebug(jsonRoot,"repetition"))
        }

        class Repetition : ECAPIResponse() {
            var frequency: String = ""
            /**
             * The numeric fields start at -1 and the text fields start empty, and parse overwrites
             * every one of them through the NoDebug getters.
             */
            var interval: Long = -1
            var count: Long = -1
            var until: String = ""
            var days_of_week_mask: Long = -1
            var days_of_month_mask: Long = -1
            var month_day_what: Long = -1
            var months_of_year_mask: Long = -1
            var month_day_which: String = ""

            override fun parse(jsonRoot: JSONObject?) {
                super.parse(jsonRoot)
                frequency = getStrNoDebug(jsonRoot,"frequency")
                interval = getLongNoDebug(jsonRoot, "interval")
                count = getLongNoDebug(jsonRoot, "count")
                until = getStrNoDebug(jsonRoot, "until")
                days_of_month_mask = getLongNoDebug(jsonRoot, "days_of_month_mask")
                days_of_week_mask= getLongNoDebug(jsonRoot, "days_of_week_mask")
                months_of_year_mask = getLongNoDebug(jsonRoot,"months_of_year_mask")
                month_day_what = getLongNoDebug(jsonRoot, "month_day_what")
                month_day_which = getStrNoDebug(jsonRoot,"month_day_which")
            }
        }
        class Participant : ECAPIResponse() {
            var email: String = ""
            var firstname: String = ""
            var lastname: String = ""
            var meeting_room: Boolean = false
            var reply: String  = ""
            var display_name: String = ""
            override fun parse(jsonRoot: JSONObject?) {
                super.parse(jsonRoot)
                email = getStr(jsonRoot, "email")
                firstname = getStr(jsonRoot, "firstname")
                lastname = getStr(jsonRoot, "lastname")
                meeting_room = getBoolean(jsonRoot, "meeting_room")
                reply = getStr(jsonRoot,"reply")
                display_name = getStr(jsonRoot,"display_name")
            }
        }
    }

}
