/*
 * Parses contact detail results. The base parse reads the paging counters, then each element of
 * results becomes a ContactResults carrying names, email, IM fields, phone numbers and avatar
 * data. Each entry builds its AvatarData from the parsed avatar and first name.
 */
package com.torretia.breeze2.ecapi;

import com.torretia.breeze2.ecapi.decor.data.AvatarData;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespContactDetail extends ECAPIRespContactBase {
    /**
     * Filled by populateList from the results key, with an initial capacity of 20.
     */
    public ArrayList<ContactResults> results = new ArrayList(20);

    public static class ContactResults extends ResultsBase {
        public AvatarData avatarData = new AvatarData();
        public long duologue_id;
        public String email = "";
        public String first_name = "";
        public boolean im_capable;
        public long im_presence;
        public long last_active_im;
        public String last_name = "";
        public ArrayList<ECAPIRespContactBase.Number> numbers = new ArrayList(8);

        public void parse(JSONObject jsonResult) {
            // Runs ResultsBase.parse, which fills index, id, display_name, user_uid and
            // ecapiAvatar; avatarData.set below depends on that.
            super.parse(jsonResult);
            first_name = getStr(jsonResult,"first_name");
            last_name = getStr(jsonResult,"last_name");
            email = getStrNoDebug(jsonResult,"email");
            duologue_id = getLongNoDebug(jsonResult,"duologue_id");
            im_presence = getLongNoDebug(jsonResult,"im_presence");
            last_active_im = getLongNoDebug(jsonResult,"last_active_im");
            im_capable = getBooleanNoDebug(jsonResult,"im_capable");
            populateList("numbers", jsonResult, numbers, ECAPIRespContactBase.Number.class);
            // Must stay last: it reads ecapiAvatar, filled by the super call, and first_name, read
            // above.
            avatarData.set(ecapiAvatar, first_name);
        }
    }

    public void parse(JSONObject jsonRoot) {
        super.parse(jsonRoot);
        populateList("results", jsonRoot, results, ContactResults.class);
    }
}
