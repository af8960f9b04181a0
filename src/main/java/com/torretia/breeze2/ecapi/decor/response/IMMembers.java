/*
 * Keeps the members of one conversation keyed by member index. parse fills the map from a
 * response, and addNewData merges another IMMembers for the same conversation into it. Both then
 * rebuild an index list ordered by importance and recount active and external active members.
 * renderUpdatedCounter increases whenever a merge adds a member or changes how one renders.
 * getSorted reads members through the ordered list.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ecapi.ECAPIRespIMMembers;
import com.torretia.breeze2.ecapi.ECAPIStateBase;
import com.torretia.breeze2.ecapi.decor.data.ContactID;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.exports.MessageTypes;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class IMMembers extends ECAPIRespIMMembers {
    public Map<Long, IMMemberData> data = new HashMap<>(20);
    /**
     * Stays -1 until parse sets it to 1, then rises by one per merge that changes rendering, so a
     * caller can compare it with a value it saw before to decide whether to redraw.
     */
    private long renderUpdatedCounter = -1;
    /**
     * Member indexes with the highest importance first; null until parse or addNewData has run.
     */
    private long[] convDetailSortOrder;
    public String convID;
    private int countActive;
    private int countExternalActive;

    public IMMembers(String convID) {
        this.convID = convID;
    }

    public long getRenderUpdatedCounter() {
        return renderUpdatedCounter;
    }

    /**
     * The argument is a position in the importance order, not a member index; a position past the
     * end throws an ArrayIndexOutOfBoundsException.
     */
    public IMMemberData getSorted(long index) {
        if (convDetailSortOrder == null) return null;
        long myIndex = convDetailSortOrder[(int) index];
        return data.get(myIndex);
    }

    public int getCountActive() {
        return countActive;
    }

    public int getCountExternalActive() {
        return countExternalActive;
    }



    /**
     * Linear scan comparing each member's user ID with myID, which must not be null; returns -1
     * when nobody matches.
     */
    public long getMyIndex(ContactID myID) {
        for(IMMemberData member : data.values()) {
            if (myID.equals(ContactID.createFromUserUID(member.ecapiData.user_uid))) {
                return member.ecapiData.index;
            }
        }
        return -1L;
    }

    public String getConversationID() {
        return convID;
    }

    @Override
    public int getDataSize() {
        return data.size();
    }

    public void parse(JSONObject indata) {
        super.parse(indata);

        renderUpdatedCounter = 1;
        for(ECAPIRespIMMembers.IMMember member : results) {
            long index = member.index;
            IMMemberData memberData = new IMMemberData(member);
            data.put(index, memberData);
        }
        convDetailSortOrder = prepareSortOrder(data.values());
    }

    public void addNewData(ECAPIStateBase ecapiState) {
        super.addNewData(ecapiState);
        IMMembers other = (IMMembers)ecapiState;
        // By this point super.addNewData has already run; only this class's member map and sort
        // order are left untouched for a foreign conversation.
        if (!convID.equals(other.convID)) {
            logw("Trying to merge member data from different id! mine "+convID+" theirs:"+other.convID);
            return;
        }

        boolean needsUpdate = false;
        for(Map.Entry<Long, IMMemberData> entry : other.data.entrySet()) {
            long index = entry.getKey();
            IMMemberData newMember = entry.getValue();
            // put returns the member previously stored at this index. A new index always forces an
            // update, and once one is needed the remaining members are not compared.
            IMMemberData oldMember = this.data.put(index, newMember);
            if (oldMember == null) {
                needsUpdate = true;
            } else if (!needsUpdate) {
                needsUpdate = oldMember.isDifferentRendering(entry.getValue());
            }
        }
        // Rebuilt after every merge, even without a rendering change, because prepareSortOrder
        // also recounts the active members.
        convDetailSortOrder = prepareSortOrder(data.values());
        if(needsUpdate) {
            renderUpdatedCounter++;
        }
    }

    /**
     * compareTo subtracts this importance from the other's, so importance 5 against 2 gives a
     * negative value and 5 sorts first; Collections.sort is stable, so equal importances keep the
     * map's iteration order.
     */
    private static class SortElement implements Comparable {
        int importance;
        long payload;

        SortElement(int importance, long payload) {
            this.importance = importance;
            this.payload = payload;
        }

        // Higher importance sorts first
        @Override
        public int compareTo(Object o) {
            return ((SortElement)o).importance - importance;
        }
    }

    private long[] prepareSortOrder(Collection<IMMemberData> input) {
        // With no members the result is an empty array, and the counters keep their previous
        // values.
        if(input.size() <= 0) return new long[0];

        this.countActive = 0;
        this.countExternalActive = 0;

        List<SortElement> sortedMembers = new Vector<SortElement>(input.size());
        for(IMMemberData imMemberData : input) {
            sortedMembers.add(new SortElement(imMemberData.importance(), imMemberData.ecapiData.index));
            // External members are counted only among the active ones, so countExternalActive
            // never exceeds countActive.
            if (imMemberData.hasFlag(MessageTypes.ImMemberFlags.ACTIVE)) {
                this.countActive++;
                if (imMemberData.ecapiData.from_another_org) {
                    this.countExternalActive++;
                }
            }
        }

        Collections.sort(sortedMembers);

        int out = 0;
        long[] sortOrder = new long[sortedMembers.size()];
        for(SortElement element : sortedMembers) {
            sortOrder[out++] = element.payload;
        }
        return sortOrder;
    }
}
