/*
 * Parses the member list of an IM conversation: each element of results becomes an IMMember
 * carrying identity, presence, organisation and federation details, an avatar and phone numbers.
 * IMMember is also used on its own for the self and other members of a conversation detail. Each
 * member's parse runs the base parse, reads its keys, then fills the avatar from the member object
 * and finally the numbers list.
 */
package com.torretia.breeze2.ecapi;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

public class ECAPIRespIMMembers extends ECAPIResponse {
    /**
     * Initial capacity 20; filled by populateList from the results key.
     */
    public Vector<IMMember> results = new Vector(20);

    public static class IMMember extends ECAPIResponse {
        public ECAPIRespAvatar ecapiAvatar = new ECAPIRespAvatar();
        public ArrayList<ECAPIRespContactBase.Number> numbers = new ArrayList(8);
        /**
         * added_by_index and federation start at -1, while the other numeric fields start at 0
         * until parsed.
         */
        public long added_by_index = -1;
        public boolean is_torretia_verified;
        public String display_address;
        public String email;
        public long dnd_end_time;
        public long federation = -1;
        public long flags;
        public boolean from_another_org;
        public long im_presence;
        public long index;
        public long last_active_im;
        public String name;
        public long org_uid;
        public long read_index;
        public String user_uid;
        public String org_name;
        public String first_name;
        public String last_name;

        public void parse(JSONObject jsonMember) {
            super.parse(jsonMember);
            index = getLong(jsonMember,"index");
            user_uid = getStrNoDebug(jsonMember,"user_uid");
            getObjNoDebug(jsonMember,"number");
            name = getStr(jsonMember,"name");
            read_index = getLongNoDebug(jsonMember,"read_index");
            flags = getLong(jsonMember,"flags");
            im_presence = getLongNoDebug(jsonMember,"im_presence");
            last_active_im = getLongNoDebug(jsonMember,"last_active_im");
            first_name = getStrNoDebug(jsonMember,"first_name");
            last_name = getStrNoDebug(jsonMember,"last_name");
            display_address = getStrNoDebug(jsonMember,"display_address");
            email = getStrNoDebug(jsonMember,"email");
            dnd_end_time = getLongNoDebug(jsonMember,"dnd_end_time");
            from_another_org = getBooleanNoDebug(jsonMember,"from_another_org");
            is_torretia_verified = getBooleanNoDebug(jsonMember,"is_torretia_verified");
            org_uid = getLongNoDebug(jsonMember,"org_uid");
            org_name = getStrNoDebug(jsonMember,"org_name");
            federation = getLongNoDebug(jsonMember,"federation");
            added_by_index = getLongNoDebug(jsonMember,"added_by_index");
            // Avatar keys are read from the member object itself, not from a nested object.
            ecapiAvatar.parse(jsonMember);
            // Uses populateListNoDebug for numbers, while the outer results list uses
            // populateList; the entries go into the list created with the member.
            populateListNoDebug("numbers", jsonMember, numbers, ECAPIRespContactBase.Number.class);
        }
    }

    public ECAPIRespIMMembers() {
    }

    public void parse(JSONObject jsonRoot) {
        super.parse(jsonRoot);
        populateList("results", jsonRoot, results, IMMember.class);
    }
}
