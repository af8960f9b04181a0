/*
 * Identifies a contact by a global numeric ID, a user UID and a URI, plus an ID type, with no
 * setters after construction. The factory methods fill the global ID, the URI, the UID, or the UID
 * and URI together, and leave the rest at 0 or "". Two IDs are equal when their types match and
 * any one non-empty part matches. hashCode therefore hashes only the type.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.UIStates;

public final class ContactID {
    private String user_uid = "";
    private long globalID;
    private String uri = "";
    private UIStates.ContactIDType type;

    private ContactID(String uid, long conID, String strURI, UIStates.ContactIDType con_type) {
        user_uid = uid;
        globalID = conID;
        uri = strURI;
        type = con_type;
    }

    /**
     * Builds a new instance from the four fields directly instead of calling super.clone.
     */
    @Override
    public ContactID clone() {
        return new ContactID(user_uid, globalID, uri, type);
    }

    //Create from a global ID
    public static ContactID create(long val) {
        return create(val, UIStates.ContactIDType.GLOBAL);
    }

    //Create from a user UID and a URI
    public static ContactID create(String user_uid, String group_uri) {
        return new ContactID(user_uid, 0, group_uri, UIStates.ContactIDType.URI);
    }

    //Create for a global ID
    public static ContactID create(long val, UIStates.ContactIDType con_type) {
        // A global ID of 0 counts as empty in isEmpty and never matches in equals.
        return new ContactID("", val, "", con_type);
    }

    //Create from a URI
    public static ContactID createFromURI(String strURI) {
        return new ContactID("", 0, strURI, UIStates.ContactIDType.URI);
    }

    /**
     * UID-only IDs get type URI, so they can equal URI-type IDs created with a UID and a group
     * URI.
     */
    public static ContactID createFromUserUID(String strUID) {
        return new ContactID(strUID, 0, "", UIStates.ContactIDType.URI);
    }

    public long id() {
        return globalID;
    }

    public String UID() {
        return user_uid;
    }

    public String uri() {
        return uri;
    }

    /**
     * The type is ignored here; for example, createFromURI("") gives an empty ID.
     */
    public boolean isEmpty() {
        return globalID == 0 && user_uid.isEmpty() && uri.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        ContactID other = (ContactID) obj;

        // Each part is compared only when this side's part is non-empty. For example, two GLOBAL
        // IDs with globalID 42 are equal even if only one carries a UID.
        if (this.type == other.type) {
            if (this.globalID != 0 && this.globalID == other.globalID) return true;
            if (!this.user_uid.isEmpty() && this.user_uid.equals(other.user_uid)) return true;
            if (!this.uri.isEmpty() && this.uri.equals(other.uri)) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal IDs need only share the type and one non-empty part, so only the type is hashed.
        return type == null ? 0 : type.ordinal();
    }

    @Override
    public String toString() {
        // Only the URI goes through Logger.redact; the UID is printed as is.
        return "id: " + globalID + " user_uid " + user_uid + "  uri: " + Logger.redact(uri);
    }
}
