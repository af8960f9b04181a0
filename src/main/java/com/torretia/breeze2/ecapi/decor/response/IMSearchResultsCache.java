/*
 * Keeps a paged cache of IM search results for one search type in step with the server's search
 * sequence number. getState derives a state from the counters and flags below. sendRequest issues
 * at most one 20-entry page request for that state. The reply comes back through addNewData or
 * onAddedToCache, which either moves fetchFrom to the next page or calls finish. The next page is
 * not sent by itself: the caller must call sendRequest again while the state is FETCHING_SEQUENCE.
 */
package com.torretia.breeze2.ecapi.decor.response;

import android.os.Handler;

import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIIMSearchResult;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.ECAPIStateBase;
import com.torretia.breeze2.ecapi.SLEnums;

public abstract class IMSearchResultsCache<T extends ECAPIResponse & ECAPIIMSearchResult, U extends ECAPIIMSearchResult> extends IMSearchResults<T, U> {
	public static interface Factory<T extends IMSearchResultsCache> {
		public T newInstance(SLEnums.IMSearchType searchType);
	};
	public enum State {
		/** A page request is in flight */
		FETCHING_PAGE,
		/** Find page after the one just fetched */
		FETCHING_SEQUENCE,
		/** Want to fetch from 0 with search_sequence = seen to init (or update) */
		SHOULD_FETCH,
		/** Want to extend from data.size() to min(max_conversations, total_entries) */
		SHOULD_EXTEND,
		/** cache is reasonably complete */
		CURRENT
	};

	private static long NOT_RUNNING = Long.MIN_VALUE;
	private final SLEnums.IMSearchType searchType;
	private long fetchFrom = -1; // -1 when no fetch sequence is in progress
	/**
	 * Sequence at which the cache last completed. finish sets it, and a newer seen sequence makes
	 * getState return SHOULD_FETCH.
	 */
	private long cachedSearchSequence = -1;
	private long seenSearchSequence = -1;
	/**
	 * Sequence of the pages in the current run. It starts at Long.MIN_VALUE, so the first reply
	 * always differs from it.
	 */
	private long resultSearchSequence = NOT_RUNNING;
	private boolean searchRunning;
	/**
	 * Set when a reply held no raw entries, which stops SHOULD_EXTEND from repeating. It is
	 * cleared when a newer sequence is seen.
	 */
	private boolean lastFetchFailed = false;

	public IMSearchResultsCache(SLEnums.IMSearchType searchType_) {
		this.searchType = searchType_;
	}
	/**
	 * Dropping the in-flight flag lets a new request be sent, and a reply that arrives later is
	 * logged and ignored.
	 */
	public void clearRequestStatus() {
		searchRunning = false;
	}
	public void setSeenSearchSequence(long searchSeq) {
		// Only a larger sequence is taken, so stale or duplicate notifications change nothing.
		if (searchSeq > seenSearchSequence) {
			log("Updated latest seen search sequence: " + seenSearchSequence
					+ " -> " + searchSeq + " for " + searchType);
			seenSearchSequence = searchSeq;
			lastFetchFailed = false;
		}
	}
	public State getState() {
		// The checks run in priority order: an outstanding request comes before an unfinished run,
		// which comes before a newer server sequence, which comes before a short cache.
		if (searchRunning) {
			return State.FETCHING_PAGE;
		} else if (fetchFrom != -1) {
			return State.FETCHING_SEQUENCE;
		} else if (seenSearchSequence > cachedSearchSequence) {
			return State.SHOULD_FETCH;
		} else if (getDataSize() < Math.min(max_conversations, total_entries)
				&& !lastFetchFailed) {
			return State.SHOULD_EXTEND;
		} else {
			return State.CURRENT;
		}
	}
	public void sendRequest(ECAPICommands cmds, Handler respHandler) {
		switch (getState()) {
		case CURRENT:
		case FETCHING_PAGE:
			logw("Not sending request in state " + getState() + "(" + this
					+ ")");
			break;
		case FETCHING_SEQUENCE:
			log("Continuing search sequence from " + fetchFrom);
			// Resumes at the offset that maybeFetchNextPage advanced, tied to the cached sequence.
			cmds.requestIMSearchLists(respHandler, searchType,
					fetchFrom, 20L, cachedSearchSequence);
			searchRunning = true;
			break;
		case SHOULD_FETCH:
			log("Starting a new search sequence");
			fetchFrom = 0;
			cmds.requestIMSearchLists(respHandler, searchType, fetchFrom,
					20L, cachedSearchSequence);
			searchRunning = true;
			break;
		case SHOULD_EXTEND:
			log("Starting an extension fetch");
			fetchFrom = getDataSize();
			// An extension passes -1 as the sequence, unlike the other two requests.
			cmds.requestIMSearchLists(respHandler, searchType, fetchFrom,
					20L, -1L);
			searchRunning = true;
			break;
		}
	}
	public void onAddedToCache() {
		log("onAddedToCache on " + this);
		if (searchRunning) {
			log("Got first page of request");
			super.onAddedToCache();
			searchRunning = false;
			// A page delivered through the cache goes through the same next-page decision as a
			// network reply.
			maybeFetchNextPage(fetchedFullPage());
		} else {
			logw("Ignoring results from request issued prior to cache purge");
		}
	}

	public void addNewData(ECAPIStateBase newData_) {
		if (searchRunning) {
			IMSearchResults newData = (IMSearchResults) newData_;
			log("addNewData() on " + this + " returning "
					+ newData.search_sequence);
			searchRunning = false;
			// A changed sequence on the first page just starts a new run. On a later page the
			// earlier pages belong to another sequence, so the run is dropped and the newer
			// sequence is recorded as seen.
			if (newData.search_sequence != resultSearchSequence) {
				if (fetchFrom != 0) {
					// Only a sequence change after the first page is a real error
					log("Sequence number changed mid-search: "
							+ resultSearchSequence + " -> "
							+ newData.search_sequence);
					// big error, retry
					fetchFrom = -1;
					setSeenSearchSequence(newData.search_sequence);
					return;
				} else {
					log("Fetching from 0");
					// Fetched from the start, ok
					resultSearchSequence = newData.search_sequence;
				}
			}
			super.addNewData(newData_);
			lastFetchFailed = newData.getRawDataSize() == 0;
			maybeFetchNextPage(newData.fetchedFullPage());
		} else {
			loge("ERROR: Unexpected addNewData(), did not issue a request");
		}
	}
	private void maybeFetchNextPage(boolean fetchedFullPage) {
		log("Fetched full page = " + fetchedFullPage + " from=" + fetchFrom
				+ " page=20 max conv="
				+ max_conversations);
		// Example: with max_conversations 50, from 0 gives 40 <= 50, so fetchFrom becomes 20. From
		// 20 gives 60 > 50, so the run finishes after entries 20 to 39.
		if (fetchedFullPage
				&& fetchFrom + 40L <= max_conversations) {
			log("Will fetch next page (" + fetchFrom + "/" + total_entries
					+ "): " + searchType);
			fetchFrom += 20L;
			resultSearchSequence = search_sequence;
		} else {
			// All done :)
			log("Finished fetch "
					+ (fetchFrom == 0 ? "on first page" : "") + ": "
					+ cachedSearchSequence);
			finish();
		}
	}
	@Override
	public void finish() {
		super.finish();
		// Records the completed sequence and clears fetchFrom, so getState falls through to
		// SHOULD_FETCH, SHOULD_EXTEND or CURRENT.
		cachedSearchSequence = search_sequence;
		log("Updated successfully to " + cachedSearchSequence + " with "
				+ getDataSize() + " conversations (" + this + ")");
		fetchFrom = -1;
	}

	@Override
	public String toString() {
		return super.toString() + ":" + searchType + ":" + fetchFrom + ":"
				+ cachedSearchSequence + ":" + seenSearchSequence + ":"
				+ getState();
	}
	/**
	 * True unless a single page or a multi-page run is still in progress.
	 */
	public boolean isFinished() {
		switch(getState()) {
		case FETCHING_PAGE:
		case FETCHING_SEQUENCE:
			return false;
		default:
			return true;
		}
	}
}
