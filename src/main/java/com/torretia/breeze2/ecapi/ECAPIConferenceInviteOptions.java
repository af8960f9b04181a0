/*
 * Parses the invite options for a conference: after the base parse, four string fields are read,
 * each from the JSON key with the same name.
 */
package com.torretia.breeze2.ecapi;

import org.json.JSONObject;

public class ECAPIConferenceInviteOptions extends ECAPIResponse {

    public String app_url;
    public String dial_torretia;
    public String in_app_invite_email_link;
    public String custom_invite_plain_text;

    @Override
    public void parse(JSONObject responseBody) {
        super.parse(responseBody);
        app_url = getStr(responseBody, "app_url");
        dial_torretia = getStr(responseBody, "dial_torretia");
        in_app_invite_email_link = getStr(responseBody, "in_app_invite_email_link");
        custom_invite_plain_text = getStr(responseBody, "custom_invite_plain_text");
    }
}
