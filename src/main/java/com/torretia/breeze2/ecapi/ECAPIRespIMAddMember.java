/*
 * Parses the result of adding an IM member. It keeps im_error_code, which stays -1 until parse
 * reads it.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

public class ECAPIRespIMAddMember extends ECAPIResponse {
    public long im_error_code = -1;

    public void parse(JSONObject jsonRoot) {
        super.parse(jsonRoot);
        im_error_code = getLongNoDebug(jsonRoot,"im_error_code");
    }
}
