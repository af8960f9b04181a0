/*
 * Keeps a paged list of search results in server order. parse wraps the latest batch into
 * rawConvos. onAddedToCache, or addNewData after copying paging totals from the newer batch, then
 * inserts each entry into sortedConvos at the position given by its own index, first removing any
 * older copy. finish and setMaxConversations trim the list to the known total and the conversation
 * limit.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ecapi.ECAPIIMSearchResult;
import com.torretia.breeze2.ecapi.ECAPIRespIMSearch;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.ECAPIStateBase;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class IMSearchResults <T extends ECAPIResponse & ECAPIIMSearchResult, U extends ECAPIIMSearchResult> extends ECAPIRespIMSearch<T> {
    static final int DEFAULT_MAX_CONVERSATIONS = 100;
    protected static final int PAGE_SIZE = 20;

    static final boolean FORCE_MAX_LENGTH = false;

    /**
     * The most recent batch in response order; cleared on each parse.
     */
    private ArrayList<U> rawConvos = new ArrayList<U>(PAGE_SIZE);
    /**
     * The merged list, in which an entry's position is its index as reported by the server.
     */
    private ArrayList<U> sortedConvos = new ArrayList<U>(PAGE_SIZE);
    protected int max_conversations = DEFAULT_MAX_CONVERSATIONS;
    private boolean finishedOnce;

    public ArrayList<U> getConvos() {
        // Returns a copy, so later inserts and trims do not change a list the caller holds.
        return new ArrayList<U>(sortedConvos);
    }

    public long getTotalUnread() {
        return badge_count;
    }

    public int getDataSize() {
        return sortedConvos.size();
    }

    public int getRawDataSize() {
        return rawConvos.size();
    }

    protected boolean fetchedFullPage() {
        // Exactly PAGE_SIZE results in the last batch means more pages may follow.
        return getRawDataSize() == PAGE_SIZE;
    }

    protected abstract U wrap(T conv);

    @Override
    public void parse(JSONObject indata) {
        super.parse(indata);
        rawConvos.clear();

        for(T conv : results) {
            rawConvos.add(wrap(conv));
        }
    }

    @Override
    public void onAddedToCache() {
        insertConvos(rawConvos);
    }

    public void addNewData(ECAPIStateBase ecapiState) {
        super.addNewData(ecapiState);
        @SuppressWarnings("unchecked")
        IMSearchResults<T, U> other = (IMSearchResults<T, U>) ecapiState;

        if (other.initialised) {
            initialised = true;
        }
        // Paging and count fields always take the newer batch's values.
        search_sequence = other.search_sequence;

        local_start = other.local_start;
        local_count = other.local_count;

        log("Old total_entries: " + total_entries + " adding total_entries: " + other.total_entries);

        if (other.total_entries < total_entries
                && other.total_entries != -1L) {
            log("Number of conversations decreased!");
        }
        total_entries = other.total_entries;
        badge_count = other.badge_count;

        insertConvos(other.rawConvos);
    }

    private void insertConvos(ArrayList<U> rawConvos) {
        log("Inserting " + rawConvos.size() + " conversations... (total_entries is " + total_entries + ")");

        int newConvos = 0;
        for (int i = 0; i < rawConvos.size(); ++i) {
            U conv = rawConvos.get(i);

            // The old copy is removed before reinserting, so a moved conversation appears once and
            // later positions shift back.
            int old_index = remove(conv);
            int new_index = (int) conv.getIndex();

            if (old_index == -1) {
                if (finishedOnce) {
                    log("Added new conversation at " + new_index +
                            " : " + conv.getID());
                }
                newConvos++;
            } else if (old_index != new_index) {
                log ("Moved conversation id " + conv.getID() + " from " +
                        old_index + " to " + new_index);
            }

            // An index may equal the list size, which appends, but may not leave a gap. For
            // example, with size 3, index 5 is ignored. Indexes above max_conversations are also
            // ignored.
            if (new_index > Math.min(sortedConvos.size(), max_conversations)) {
                log("Ignoring out of range update (" + new_index + ", size=" + sortedConvos.size() + ")...");
            } else {
                sortedConvos.add(new_index, conv);
            }
        }

        if (newConvos > 0) {
            log("Added " + newConvos + " new conversations");
        }
    }

    private int remove(U conv) {
        for (int i = 0; i < sortedConvos.size(); ++i) {
            if (sortedConvos.get(i).getID() == conv.getID()) {
                sortedConvos.remove(i);
                return i;
            }
        }

        return -1;
    }

    public void finish() {
        // After the first finish, newly added conversations are logged individually.
        finishedOnce = true;
        trim(false);
    }

    private void trim(boolean evenIfEqual) {
        // Applies only when the total is known and the list is longer than it; entries are then
        // removed from the end down to the smaller of the total and the limit. For example, size
        // 25 with total 22 and limit 100 drops 3.
        if (sortedConvos.size() > total_entries && total_entries >= 0) {
            log("Trimming from " + sortedConvos.size()
                    + " to " + total_entries);
            while (sortedConvos.size() > Math.min(total_entries, max_conversations)) {
                sortedConvos.remove(sortedConvos.size() - 1);
            }
        }
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(sortedConvos.size()).append(" IMConversationSearch");
        if (!sortedConvos.isEmpty()) {
            stringBuilder.append(" last: ").append(sortedConvos.get(sortedConvos.size() - 1));
        }
        return stringBuilder.toString();
    }

    public void setMaxConversations(int maxLimit) {
        this.max_conversations = maxLimit;
        log("setMaxConversations(" + maxLimit + ")");
        trim(true);
    }

    public void extendMaxConversations(int maxLimit) {
        // Rounds the request up to a whole page, capped at the total. For example, 45 with total
        // 200 gives 60; a result below the current limit leaves the limit unchanged.
        int newLimit = (int) IMMessages.roundToPageEnd(maxLimit, total_entries, PAGE_SIZE);
        if (newLimit < max_conversations) {
            return;
        }
        setMaxConversations(newLimit);
    }

    public int getTotalSize() {
        return (int)total_entries;
    }

    public int getLocalSize() {
        return (int)local_count;
    }
}
