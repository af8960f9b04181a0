/*
 * Holds one call participant, parsed from a participant object nested in call data. getInfo picks
 * a display label from the fields. equals and hashCode identify the contact by global UID, falling
 * back to the number. persist writes the fields through a SharedPreferences editor under
 * caller-chosen key prefixes, and load reads them back. A round trip works only when both sides
 * use the same prefix, and persist only stages the values, so the caller must still commit or
 * apply the editor.
 */
package com.torretia.breeze2.service.firebase.notifications.components;

import android.content.SharedPreferences;

import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.service.firebase.notifications.ComponentBase;

import org.json.JSONObject;

public final class Contact extends ComponentBase {

    /**
     * These names are appended to the caller's prefix, so several contacts can share one
     * preferences file under different prefixes.
     */
    private static final String PERSIST_ID = "callID";
    private static final String PERSIST_NAME = "callName";
    private static final String PERSIST_NUMBER = "callNumber";
    private static final String PERSIST_USER_UID = "callUserUID";
    private static final String PERSIST_ORIGINAL_TARGET_LABEL = "callTargetLabel";
    private static final String PERSIST_ORIGINAL_TARGET_NAME = "callTargetName";
    private static final String PERSIST_ORIGINAL_TARGET_NUMBER = "callTargetNumber";

    public long CALL_P_ID;
    public String CALL_P_NUMBER;
    public String CALL_P_NAME;
    public String CALL_P_GLOBAL_UID;
    public String CALL_P_ORIGINAL_TARGET_NUMBER;
    public String CALL_P_ORIGINAL_TARGET_NAME;
    public String CALL_P_ORIGINAL_TARGET_LABEL;

    /**
     * Returns the first non-empty value in this order: name, number, original target name, label,
     * target number. For example, an empty name and number "200" gives "200". If all five are null
     * or empty, it returns "".
     */
    public String getInfo() {
        String res = "";
        if (this.CALL_P_NAME != null && !this.CALL_P_NAME.isEmpty()) {
            res = this.CALL_P_NAME;
        } else if (this.CALL_P_NUMBER != null && !this.CALL_P_NUMBER.isEmpty()) {
            res = this.CALL_P_NUMBER;
        } else if (this.CALL_P_ORIGINAL_TARGET_NAME != null && !this.CALL_P_ORIGINAL_TARGET_NAME.isEmpty()) {
            res = this.CALL_P_ORIGINAL_TARGET_NAME;
        } else if (this.CALL_P_ORIGINAL_TARGET_LABEL != null && !this.CALL_P_ORIGINAL_TARGET_LABEL.isEmpty()) {
            res = this.CALL_P_ORIGINAL_TARGET_LABEL;
        } else if (CALL_P_ORIGINAL_TARGET_NUMBER != null && !this.CALL_P_ORIGINAL_TARGET_NUMBER.isEmpty()) {
            res = this.CALL_P_ORIGINAL_TARGET_NUMBER;
        }
        return res;
    }

    @Override
    public void parse(final JSONObject jsonCall) {
        final JSONObject json = getObj(jsonCall, key(Message.Key.CALL_PARTICIPANT));
        if(null == json) { return; }

        super.parse(json);

        this.CALL_P_ID = getLong(json, key(Message.Key.CALL_P_ID));
        this.CALL_P_NUMBER = getStr(json, key(Message.Key.CALL_P_NUMBER));
        // The number goes through getStr, while the name, UID and original-target fields go
        // through getStrNoDebug.
        this.CALL_P_NAME = getStrNoDebug(json, key(Message.Key.CALL_P_NAME));
        this.CALL_P_GLOBAL_UID = getStrNoDebug(json, key(Message.Key.CALL_P_GLOBAL_UID));
        this.CALL_P_ORIGINAL_TARGET_NAME = getStrNoDebug(json, key(Message.Key.CALL_P_ORIGINAL_TARGET_NAME));
        this.CALL_P_ORIGINAL_TARGET_LABEL = getStrNoDebug(json, key(Message.Key.CALL_P_ORIGINAL_TARGET_LABEL));
        this.CALL_P_ORIGINAL_TARGET_NUMBER = getStrNoDebug(json, key(Message.Key.CALL_P_ORIGINAL_TARGET_NUMBER));
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) { return true; }
        if(!(o instanceof Contact)) { return false; }

        Contact c = (Contact) o;

        // A UID on either side decides the match, so a contact with a UID never equals one whose
        // UID is null, even when the numbers match.
        if (this.CALL_P_GLOBAL_UID != null || c.CALL_P_GLOBAL_UID != null) {
            return this.CALL_P_GLOBAL_UID != null && this.CALL_P_GLOBAL_UID.equals(c.CALL_P_GLOBAL_UID);
        } else if (this.CALL_P_NUMBER != null) {
            // With both UIDs null, two contacts with number "100" are equal. If this number is
            // null, the contact equals nothing but itself.
            return this.CALL_P_NUMBER.equals(c.CALL_P_NUMBER);
        }

        // Also reached when both UIDs and this number are null; only the identity check above can
        // then return true.
        return false;
    }

    @Override
    public int hashCode() {
        // Follows the same order as equals, UID first and then number, so equal contacts get equal
        // hashes.
        if(this.CALL_P_GLOBAL_UID != null) {
            return this.CALL_P_GLOBAL_UID.hashCode();
        } else if(this.CALL_P_NUMBER != null) {
            return this.CALL_P_NUMBER.hashCode();
        }
        // With neither UID nor number set, the base class hash is used, matching equals, which
        // then only accepts the same instance.
        return super.hashCode();
    }

    public void persist(SharedPreferences.Editor e, String prefix) {
        e.putLong(prefix + PERSIST_ID, this.CALL_P_ID);
        // SharedPreferences treats putString with a null value as removing the key, so a null
        // field later loads as load's default.
        e.putString(prefix + PERSIST_NUMBER, this.CALL_P_NUMBER);
        e.putString(prefix + PERSIST_NAME, this.CALL_P_NAME);
        e.putString(prefix + PERSIST_USER_UID, this.CALL_P_GLOBAL_UID);
        e.putString(prefix + PERSIST_ORIGINAL_TARGET_LABEL, this.CALL_P_ORIGINAL_TARGET_LABEL);
        e.putString(prefix + PERSIST_ORIGINAL_TARGET_NAME, this.CALL_P_ORIGINAL_TARGET_NAME);
        e.putString(prefix + PERSIST_ORIGINAL_TARGET_NUMBER, this.CALL_P_ORIGINAL_TARGET_NUMBER);
    }

    public void load(SharedPreferences s, String prefix) {
        // Missing keys come back as -1 and empty strings, except the UID, which stays null when
        // missing so that equals falls back to the number.
        this.CALL_P_ID = s.getLong(prefix + PERSIST_ID, -1);
        this.CALL_P_NUMBER = s.getString(prefix + PERSIST_NUMBER, "");
        this.CALL_P_NAME = s.getString(prefix + PERSIST_NAME, "");
        this.CALL_P_GLOBAL_UID = s.getString(prefix + PERSIST_USER_UID, null);
        this.CALL_P_ORIGINAL_TARGET_LABEL = s.getString(prefix + PERSIST_ORIGINAL_TARGET_LABEL, "");
        this.CALL_P_ORIGINAL_TARGET_NAME = s.getString(prefix + PERSIST_ORIGINAL_TARGET_NAME, "");
        this.CALL_P_ORIGINAL_TARGET_NUMBER = s.getString(prefix + PERSIST_ORIGINAL_TARGET_NUMBER, "");
    }
}
