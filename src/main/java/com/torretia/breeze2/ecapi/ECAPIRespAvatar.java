/*
 * Reads avatar details from the "avatar" object nested in the given JSON. If that object is
 * missing, parse returns early and every field keeps its default, including type -1. Only the
 * nested object is passed to the base parse.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

public class ECAPIRespAvatar extends ECAPIResponse {
    public String initials = "";
    public long colour;
    public long type = -1L;
    public String target_id = "";

    @Override
    public void parse(JSONObject obj) {
        JSONObject avatarObj = getObjNoDebug(obj, "avatar");
        if (avatarObj == null) {
            return;
        }
        super.parse(avatarObj);
        initials = getStrNoDebug(avatarObj, "initials");
        colour = getLongNoDebug(avatarObj, "colour");
        type = getLongNoDebug(avatarObj, "type");
        target_id = getStrNoDebug(avatarObj, "target_id");
    }
}
