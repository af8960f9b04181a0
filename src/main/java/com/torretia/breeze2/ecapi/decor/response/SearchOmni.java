/*
 * Holds the rows of one omni search for a given string and mode, built from each parsed reply.
 * addNewData folds a later reply into this instance by each row's server index, so a page can
 * either append rows or refresh earlier ones. It then trims the list to the reported total.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ecapi.ECAPIRespSearchOmni;
import com.torretia.breeze2.ecapi.ECAPIStateBase;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.data.OmniWrapData;
import com.torretia.breeze2.utils.SaltedHash;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchOmni extends ECAPIRespSearchOmni {
    public static final int PAGE_SIZE = 20;
    public final ArrayList<OmniWrapData> data = new ArrayList<OmniWrapData>(PAGE_SIZE);
    public final String searchString;
    public final SLEnums.SearchMode mode;
    private final boolean addingMembers;

    public SearchOmni(String searchString, SLEnums.SearchMode mode) {
        this.searchString = searchString;
        this.mode = mode;
        this.addingMembers = mode == SLEnums.SearchMode.ADD_TO_GROUP;
    }

    @Override
    public void parse(JSONObject root) {
        super.parse(root);
        for (ECAPIRespOmniWrap i : results) {
            data.add(new OmniWrapData(i));
        }
    }

    @Override
    public void addNewData(ECAPIStateBase newData_) {
        SearchOmni newData = (SearchOmni) newData_;
        // The totals and view sequence always take the newest reply's values, even when that reply
        // brings no rows.
        total_entries = newData.total_entries;
        view_sequence = newData.view_sequence;
        if (!newData.data.isEmpty()) {
            // Fast path: a page that starts right at the end is appended whole, e.g. size 20 and
            // first index 20.
            if (newData.data.get(0).ecapiData.index == data.size()) {
                log("Merging data from " + data.size());
                data.addAll(newData.data);
            } else {
                log("Overwriting range (first element index is "
                        + newData.data.get(0).ecapiData.index + ") size is "
                        + data.size());
                // Otherwise each row goes to its own index: an index equal to the size appends, a
                // lower one overwrites. A gap throws, and processed tells how many rows were
                // placed before it.
                int processed = 0;
                for (OmniWrapData ic : newData.data) {
                    int xoi = (int) ic.ecapiData.index;
                    if (xoi == data.size())
                        data.add(ic);
                    else if (xoi < data.size())
                        data.set(xoi, ic);
                    else {
                        throw new IllegalArgumentException("Out of range: idx="
                                + xoi + " but size is " + data.size()
                                + " already processed " + processed);
                    }
                    processed++;
                }
            }
        }
        // Trimming only when total_entries is positive keeps a zero total from emptying the list.
        // For example, 25 rows with a total of 22 drop the last 3.
        if (data.size() > total_entries && total_entries > 0) {
            log("Trimming from " + data.size() + " to " + total_entries);
        }
        while (data.size() > total_entries && total_entries > 0) {
            data.remove(data.size() - 1);
        }
    }
    @Override
    public String toString() {
        // The search text goes through SaltedHash.hashRedact instead of being written raw.
        return "Results for " + SaltedHash.getInstance().hashRedact(searchString) + " (" + data.size() + ")";
    }
    @Override
    public int getDataSize() {
        return data.size();
    }
}
