/*
 * Parses avatar results: each element of the results array becomes an AvatarResult with a target,
 * a path and a type. AvatarResult extends ECAPIStateBase rather than ECAPIResponse, so its
 * super.parse runs that base class's handling before the three keys are read.
 */
package com.torretia.breeze2.ecapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ECAPIRespIMAvatars extends ECAPIResponse {
    public List<AvatarResult> results = new ArrayList();

    public static class AvatarResult extends ECAPIStateBase {
        public String path;
        public String target;
        public long type;

        public void parse(JSONObject jsonAvatar) {
            super.parse(jsonAvatar);
            target = getStr(jsonAvatar,"target");
            path = getStrNoDebug(jsonAvatar,"path");
            type = getLong(jsonAvatar,"type");
        }
    }

    public void parse(JSONObject jsonRoot) {
        super.parse(jsonRoot);
        populateList("results", jsonRoot, results, AvatarResult.class);
    }
}
