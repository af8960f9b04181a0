/*
 * Parses one call entry returned by an IM search and exposes its id and index through
 * ECAPIIMSearchResult. Before parse, the numeric fields other than result_type start at -1 and the
 * strings start empty. parse reads the call's own keys, parses the nested number object into the
 * existing Number, and reads the avatar keys from the call object itself.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespIMCallsSearch extends ECAPIResponse implements ECAPIIMSearchResult {
    public ECAPIRespAvatar avatar = new ECAPIRespAvatar();
    public long count = -1;
    public String display_name = "";
    public String duologue_id = "";
    public long duration = -1;
    public long id = -1;
    public long index = -1;
    public long media_status = -1;
    public ECAPIRespContactBase.Number number = new ECAPIRespContactBase.Number();
    public long outcome = -1;
    public long result_type;
    public long search_sequence = -1;
    public long time = -1;
    public String user_uid = "";

    /**
     * Search-result accessor that returns the id read by parse, or -1 before any parse.
     */
    public long getID() {
        return id;
    }

    public long getIndex() {
        return index;
    }

    public void parse(JSONObject jsonCall) {
        super.parse(jsonCall);
        index = getLong(jsonCall,"index");
        id = getLong(jsonCall,"id");
        result_type = getLong(jsonCall,"result_type");
        display_name = getStrNoDebug(jsonCall,"display_name");
        user_uid = getStrNoDebug(jsonCall,"user_uid");
        search_sequence = getLongNoDebug(jsonCall,"search_sequence");
        count = getLongNoDebug(jsonCall,"count");
        time = getLong(jsonCall,"time");
        outcome = getLong(jsonCall,"outcome");
        duration = getLong(jsonCall,"duration");
        duologue_id = getStrNoDebug(jsonCall,"duologue_id");
        media_status = getLong(jsonCall,"media_status");
        // number is a nested object, while the avatar keys on the next line sit directly on the
        // call object.
        number.parse(getObj(jsonCall,"number"));
        avatar.parse(jsonCall);
    }
}
