/*
 * Holds the messages of one conversation keyed by message index. parse wraps each result as
 * IMMessageData, stores it, and keeps the batch in parsedData for exactly one merge. addNewData
 * merges a batch, including this object's own batch through onAddedToCache. It tracks the lowest
 * and highest indexes, re-evaluates each message's visibility against the message just before it,
 * and keeps the index of the newest renderable message. The dirty fields drive a paged refetch of
 * changed messages: needDirtyRequest starts or continues a series and getDirtyOffset says where to
 * resume, then updateDirty advances or closes the series after each dirty batch.
 */
package com.torretia.breeze2.ecapi.decor.response;

import com.torretia.breeze2.ecapi.ECAPIRespIMMessages;
import com.torretia.breeze2.ecapi.ECAPIStateBase;
import com.torretia.breeze2.ecapi.decor.data.IMMessageData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IMMessages extends ECAPIRespIMMessages {
    public Map<Long, IMMessageData> data = new HashMap<>(20);
    public String convID;
    public long minIndex, maxIndex, maxSelfPostIndex;
    public int countLastResults;
    public long selfIndex;

    public static final int PAGE_SIZE = 20;

    public int scrollComeBack;

    public IMMessages(String convID, long selfIndex, boolean forDirty) {
        this.convID = convID;
        // The extreme starting bounds make the first merged index become both minIndex and
        // maxIndex.
        this.minIndex = Long.MAX_VALUE;
        this.maxIndex = -1;
        this.maxSelfPostIndex = -1;
        // Starts at a full page; addNewData resets it to zero and counts only indexes that were
        // not held before.
        this.countLastResults = PAGE_SIZE;
        this.selfIndex = selfIndex;
        this.forDirty = forDirty;
    }

    public boolean hasMoreMessages() {
        // True once any message has been merged, because minIndex then drops below Long.MAX_VALUE.
        return minIndex < Long.MAX_VALUE;
    }

    public void setScrollComeBack(int scrollbackCount) {
        scrollComeBack = scrollbackCount;
    }

    public int countTotal;

    /**
     * Sequence up to which the dirty refetch has finished.
     */
    private long dirtyCompletedSequence = 0;
    /**
     * -1 means no dirty series is running; otherwise the sequence the current series is catching
     * up to.
     */
    private long dirtyPendingSequence = -1;
    /**
     * Message index from which the next dirty request should fetch.
     */
    private long dirtyPendingOffset = 0;
    public boolean forDirty;

    /**
     * This response's messages in response order; addNewData nulls it, so each batch is merged
     * only once.
     */
    private IMMessageData[] parsedData;


    private int origResultsCount;

    /**
     * Highest index of a message that is not completely invisible, or -1 if there is none.
     */
    private long lastRenderableMessage = -1;

    public void parse(JSONObject indata) {
        super.parse(indata);

        parsedData = new IMMessageData[results.size()];

        int i = 0;
        for(ECAPIRespIMMessages.ECAPIRespIMMessage m1 : results) {
            long index = m1.index;
            IMMessageData imMessageData = IMMessageData.create(m1, false);
            imMessageData.resolveData(convID);
            data.put(index, imMessageData);
            parsedData[i++] = imMessageData;

            if (!imMessageData.isCompletelyInvisible()) {
                lastRenderableMessage = Math.max(lastRenderableMessage, m1.index);
            }
        }

        origResultsCount = parsedData.length;
        log(toString()+" (last renderable message "+lastRenderableMessage+")");
    }

    public void addNewData(ECAPIStateBase ecapiState) {
        super.addNewData(ecapiState);
        IMMessages other = (IMMessages) ecapiState;
        if (!convID.equals(other.convID)) {
            logw("Trying to merge data from different id! mine "+convID+" theirs:"+other.convID);
            return;
        }
        countLastResults = 0;

        selfIndex = other.selfIndex;

        int oldSize = data.size();

        // A batch whose parsedData was already consumed cannot be merged again.
        if(other.parsedData == null) {
            throw new NullPointerException("Can only merge IMMessages once");
        }

        long extremeIndex = Long.MIN_VALUE;
        boolean mightRescanLastRenderable = false;
        // Local variable holding the highest index in this batch, passed to updateDirty as the
        // resume offset; the field with the same name keeps the overall maximum.
        long maxIndex = -1;
        for (IMMessageData m1 : other.parsedData) {
            long index = m1.ecapiData.index;
            // Dirty batches only refresh messages already held, so a dirty refetch never extends
            // the loaded range.
            if (other.forDirty && !data.containsKey(index)) {
                log("Ignoring out-of-range dirty message at index " + index);
                continue;
            }
            if (index < minIndex) {
                minIndex = index;
            }
            if (index > this.maxIndex) {
                this.maxIndex = index;
            }
            if (index > maxIndex) {
                maxIndex = index;
            }
            if (index > extremeIndex) {
                extremeIndex = index;
            }
            if (data.put(index, m1) == null) {
                countLastResults++;
            }

            // Runs after the put so that earlier messages of the same batch already serve as
            // predecessors for later ones.
            updateVisibleState(m1, index);

            if (m1.visibleType == IMMessageData.VisibleType.SELF && maxSelfPostIndex < index) {
                maxSelfPostIndex = index;
            }

            if (!m1.isCompletelyInvisible()) {
                lastRenderableMessage = Math.max(lastRenderableMessage, index);
            } else if (index == lastRenderableMessage) {
                log("Last renderable message replaced with a dummy, will recompute...");
                mightRescanLastRenderable = true;
            }
        }
        // In the self-merge from onAddedToCache, other is this object, so both assignments clear
        // the same array.
        other.parsedData = null;
        parsedData = null;

        if (other.maxSelfPostIndex > this.maxSelfPostIndex) {
            this.maxSelfPostIndex = other.maxSelfPostIndex;
        }

        // Recheck the visible state of the message following the newest one in this batch.
        if (extremeIndex >= 0) {
            // The message right after the batch's newest index also depends on its predecessor, so
            // it is re-evaluated. For example, after a batch ending at 40, a held message 41 is
            // checked again.
            IMMessageData follow = data.get(extremeIndex + 1);
            if (follow != null) {
                updateVisibleState(follow, extremeIndex + 1);
            }
        }

        countTotal = data.size();
        log("Added "+countLastResults+" new messages, oldSize "+oldSize+" for "+super.toString()+"\n my   :"+this+"\n extra:"+other);
        updateDirty(other, maxIndex);

        if (mightRescanLastRenderable) {
            lastRenderableMessage = -1L;
            for (Map.Entry<Long,IMMessageData> mm : data.entrySet()) {
                if (!mm.getValue().isCompletelyInvisible()) {
                    lastRenderableMessage = Math.max(lastRenderableMessage, mm.getKey());
                }
            }
            log("Last renderable message is now "+lastRenderableMessage+" after rescanning");
        } else {
            log("Last renderable message is now "+lastRenderableMessage);
        }
    }

    private void updateDirty(IMMessages other, long maxIndex) {
        if (other.forDirty) {
            log("Fetched dirty messages");
            // A dirty page with fewer than PAGE_SIZE original results ends the series. For
            // example, 12 results move the pending sequence to completed and reset the pending
            // sequence to -1, while 20 results set the resume offset to the batch's highest index.
            if (other.origResultsCount < PAGE_SIZE) {
                dirtyPendingOffset = 0;
                dirtyCompletedSequence = dirtyPendingSequence;
                dirtyPendingSequence = -1;
                log("Finished fetching dirty messages, dirty sequence now " + dirtyCompletedSequence);
            } else {
                dirtyPendingOffset = maxIndex;
                log("Will fetch from " + dirtyPendingOffset +" next time...");
            }
        }
    }

    /**
     * Returns true while a series is pending. Otherwise it starts a new series from minIndex when
     * the given sequence is newer than the completed one, and returns false when it is not.
     */
    public boolean needDirtyRequest(long dirty_sequence) {
        if (dirtyPendingSequence > -1) {
            log("Continuing dirty request series at offset " + dirtyPendingOffset
                    + " from " + dirtyCompletedSequence + " to " + dirtyPendingSequence);
            return true;
        } else if (dirty_sequence > dirtyCompletedSequence) {
            dirtyPendingSequence = dirty_sequence;
            dirtyPendingOffset = minIndex;
            log("Starting dirty request series from " + dirtyCompletedSequence +
                    " to " + dirtyPendingSequence);
            return true;
        }

        return false;
    }

    public long getDirtyOffset() {
        return dirtyPendingOffset;
    }

    public long getDirtyCompletedSequence() {
        return dirtyCompletedSequence;
    }

    /**
     * Merges the batch parse produced into this object itself, so bounds, visibility, the newest
     * self post and dirty state are computed for the stored messages.
     */
    public void onAddedToCache() {
        countLastResults = data.size();
        addNewData(this);
    }

    public int getDataSize() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }


    public int getOrigDataSize() {
        return origResultsCount;
    }

    public boolean hasMessage(long targetIndex) {
        return data.containsKey(targetIndex);
    }


    /**
     * With no message at index - 1, because it is the first message or there is a gap, visibility
     * is evaluated with a null predecessor.
     */
    void updateVisibleState(IMMessageData m1, Long index) {
        IMMessageData pred = data.get(index - 1);
        if (pred != null) {
            m1.evaluateVisibleState(pred, selfIndex);
        } else {
            m1.evaluateVisibleState(null, selfIndex);
        }
    }

    public long getLastRenderableMessage() {
        return lastRenderableMessage;
    }

    @Override
    public String toString() {
        return "convid: "+convID+" minIndex:"+minIndex+" count:"+countTotal+" data.size:"+data.size()+" maxIndex:"+ maxIndex + (forDirty ? " (dirty)" : "");
    }

    /**
     * Rounds x up to a multiple of pageSize, capped at message_count. For example, x = 45 with
     * page 20 gives 64 - 4 = 60, or 50 if message_count is 50; x = 40 stays 40.
     */
    public static long roundToPageEnd(long x, long message_count, int pageSize) {
        long roundedPos;
        roundedPos = x + pageSize - 1; // align to boundary
        roundedPos -= roundedPos % pageSize; // go to the end of the page

        if (roundedPos > message_count) {
            roundedPos = message_count;
        }
        return roundedPos;
    }
}
