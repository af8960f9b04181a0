/*
 * Parses a conference's dial-in numbers: the meeting_pstn_numbers array becomes PSTNNumber
 * entries, each holding a country code, an e164 value and a display string.
 */
package com.torretia.breeze2.ecapi;

import java.util.Vector;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespConferenceDialInfo extends ECAPIResponse {
    /**
     * Initial capacity 20; filled by populateList from the array of the same name.
     */
    public Vector<PSTNNumber> meeting_pstn_numbers = new Vector(20);

    public static class PSTNNumber extends ECAPIResponse {
        public String country_code;
        public String e164;
        public String userString;

        public void parse(JSONObject jsonItem) {
            super.parse(jsonItem);
            country_code = getStr(jsonItem,"country_code");
            e164 = getStr(jsonItem,"e164");
            // Read from the JSON key string, not from a key named userString.
            userString = getStr(jsonItem,"string");
        }
    }

    public void parse(JSONObject jsonRoot) {
        super.parse(jsonRoot);
        populateList("meeting_pstn_numbers", jsonRoot, meeting_pstn_numbers, PSTNNumber.class);
    }
}
