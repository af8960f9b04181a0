/*
 * Holds pieces shared by contact responses: the root paging counters, a protected result base with
 * index, id, name, user id and avatar, and a phone number entry. Subclasses reach these parse
 * methods through super, so these fields are set before their own keys are read.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespContactBase extends ECAPIResponse {
    public long total_entries;
    public long view_sequence;

    public void parse(JSONObject jsonRoot) {
        super.parse(jsonRoot);
        view_sequence = getLongNoDebug(jsonRoot,"view_sequence");
        total_entries = getLongNoDebug(jsonRoot,"total_entries");
    }

    /**
     * Protected, so it is visible only within this package and to subclasses. Its parse fills
     * ecapiAvatar from the same result object, not from a nested one.
     */
    protected static class ResultsBase extends ECAPIResponse {
        public ECAPIRespAvatar ecapiAvatar = new ECAPIRespAvatar();
        public String display_name = "";
        public long id;
        public long index;
        public String user_uid = "";

        public void parse(JSONObject jsonResult) {
            super.parse(jsonResult);
            index = getLong(jsonResult,"index");
            id = getLongNoDebug(jsonResult,"id");
            display_name = getStrNoDebug(jsonResult,"display_name");
            user_uid = getStrNoDebug(jsonResult,"user_uid");
            // Avatar keys sit directly on the result object. A subclass that uses ecapiAvatar must
            // call this parse before reading it.
            ecapiAvatar.parse(jsonResult);
        }
    }

    public static class Number extends ECAPIResponse {
        public JSONObject jsonBlob = null;
        public String label = "";
        public String display_number = "";
        public String number = "";
        /**
         * Stays -1 until parse reads the type key.
         */
        public long type = -1;

        public void parse(JSONObject jsonNumber) {
            super.parse(jsonNumber);
            type = getLong(jsonNumber,"type");
            number = getStr(jsonNumber,"number");
            label = getStrNoDebug(jsonNumber,"label");
            display_number = getStr(jsonNumber,"display_number");
            // Keeps a reference to the whole number object, so callers can reach keys that are not
            // copied into fields.
            jsonBlob = jsonNumber;
        }
    }
}
