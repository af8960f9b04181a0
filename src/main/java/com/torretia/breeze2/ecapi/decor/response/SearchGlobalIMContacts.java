/*
 * Parses an omni search reply into OmniWrapData rows for a contact list. Each row that starts a
 * new initial is marked so the list can show a section header there.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ecapi.ECAPIRespSearchOmni;
import com.torretia.breeze2.ecapi.decor.data.OmniWrapData;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchGlobalIMContacts extends ECAPIRespSearchOmni {
    public final ArrayList<OmniWrapData> data = new ArrayList<OmniWrapData>(50);

    @Override
    public void parse(JSONObject root) {
        super.parse(root);
        // Starts at 0 so the first row gets a header. The comparison uses the exact char, so 'a'
        // and 'A' count as different initials.
        char lastInitial = 0;
        for (ECAPIRespOmniWrap i : results) {
            OmniWrapData od = new OmniWrapData(i);
            char currentInitial;
            // The display name supplies the initial only when the first name is null or empty.
            if (i.first_name == null || i.first_name.isEmpty()) {
                currentInitial = i.display_name.toCharArray()[0];
            } else {
                currentInitial = i.first_name.toCharArray()[0];
            }
            if (lastInitial != currentInitial) {
                lastInitial = currentInitial;
                od.requiresHeader = true;
            } else {
                od.requiresHeader = false;
            }
            data.add(od);
        }
    }
}
