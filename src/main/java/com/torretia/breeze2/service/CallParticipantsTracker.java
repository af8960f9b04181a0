package com.torretia.breeze2.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIParticipantChanges;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Track the current list of participants for each call in the phone state.
 *
 *  Whenever a call reports a higher participants_change_seq, the changes since the last
 *  fetched sequence are requested asynchronously and applied to the stored list. Callbacks
 *  registered through a Subscription are informed once the list has been updated.
 *
 *  Lists are dropped as soon as their call disappears from the phone state.
 */

public class CallParticipantsTracker implements StateListener {
	/**
	 * Created eagerly at class load, which registers it with StateTracker at that moment.
	 */
	private static CallParticipantsTracker instance = new CallParticipantsTracker();
	/**
	 * Responses and callback dispatch both run on the main looper, so the map and lists are only
	 * touched from the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ECAPIParticipantChanges response = (ECAPIParticipantChanges) msg.obj;
			handleResponse(response);
		}
	};

	public static CallParticipantsTracker getInstance() {
		return instance;
	}

	private Map<Long, CallParticipantsList> participantsMap = new HashMap<>();

	private CallParticipantsTracker() {
		StateTracker.get().registerSystem(this);
	}


	/**
	 * Returns the last known participants of a call, sorted by join order and including the
	 * own participant.
	 * <p>
	 * This may be used directly if, for example, one callback is being used to track more than
	 * one call at the same time.
	 *
	 * @param callid - the call id to fetch
	 * @return - a list of participants, or null if the call is not tracked.
	 */
	public List<ECAPIParticipantChanges.Participant> getParticipants(long callid) {
		CallParticipantsList cpl = participantsMap.get(callid);
		if (cpl == null) {
			return null;
		}
		// The sorted list is rebuilt lazily, only when something has marked it dirty since the
		// last read.
		cpl.realUpdateSortedParticipants();
		return Collections.unmodifiableList(cpl.sortedParticipants);
	}

	private void handleResponse(ECAPIParticipantChanges obj) {
		CallParticipantsList cpl = participantsMap.get(obj.requested_callid);
		if (cpl == null) {
			// A response can arrive after its call has left the state and its list was dropped.
			log("Ignoring orphaned response for old call " + obj.requested_callid);
			return;
		}
		cpl.handleResponse(obj);
	}

	@Override
	public void updateState(StateDecorator state) {
		{
			//remove old
			Long[] calls = participantsMap.keySet().toArray(new Long[0]);
			for (Long callid : calls) {
				if (!state.hasCall(callid)) {
					log("Removed call ID " + callid);
					participantsMap.remove(callid);
				}
			}
		}
		for (ECAPIPhoneState.Calls.Call c : state.calls.list) {
			CallParticipantsList cpl = participantsMap.get(c.id);
			if (cpl == null) {
				log("Adding new call " + c.id);
				participantsMap.put(c.id, new CallParticipantsList(c.id));
				cpl = participantsMap.get(c.id);
			}
			cpl.update(c.participants_change_seq, c.self_participant);
		}
	}

	public interface Callback {
		void updatedParticipants(long callId);
	}

	public Subscription makeSubscription(Callback cb) {
		return new Subscription(cb);
	}

	/**
	 * Keeps one callback subscribed to at most one call at a time.
	 */
	public class Subscription {
		private Callback callback;
		private long callID;
		private boolean subscribed;

		private Subscription(Callback cb) {
			this.callback = cb;
		}

		/**
		 * Switching to a different call unsubscribes first. Subscribing again to the same call
		 * does nothing. Throws if the call is not currently tracked.
		 */
		public void subscribe(long callID) {
			if (subscribed && this.callID != -1 && this.callID != callID) {
				unsubscribe();
			}
			if (subscribed && this.callID == callID) {
				//do not need to do anything
				return;
			}
			this.callID = callID;
			CallParticipantsList list = participantsMap.get(callID);
			if (list == null) {
				throw new IllegalStateException("Cannot subscribe to " + callID + " - no such call");
			}
			list.addCallback(this.callback);
			subscribed = true;
			log("Subscribed to " + callID + " total now " + list.getCallbacksSize());
		}

		public void unsubscribe() {
			if (!subscribed) return;
			subscribed = false;
			CallParticipantsList list = participantsMap.get(callID);
			// The call may have already been removed from the map. The subscription is then simply
			// marked inactive.
			if (list == null) {
				return;
			}
			list.removeCallback(this.callback);
			log("Removed subscription to " + callID + " total now " + list.getCallbacksSize());
		}
	}

	public class CallParticipantsList {
		private final long id;

		private long lastSeenChangeSeq = -1; /* Used to keep track of the current change seq reported in state */
		/**
		 * fetchedChangeSeq starts at 0, so the first fetch asks for every change since sequence 0.
		 */
		private long fetchedChangeSeq = 0;
		private boolean fetching;

		private HashSet<Callback> callbacks;
		private final ArrayList<ECAPIParticipantChanges.Participant> participants;
		private ArrayList<ECAPIParticipantChanges.Participant> sortedParticipants;
		private boolean sortedListDirty;
		private ECAPIParticipantChanges.Participant self;

		public CallParticipantsList(long id) {
			this.id = id;
			this.participants = new ArrayList<>();
			this.sortedParticipants = new ArrayList<>();
		}

		/**
		 * Check if change_seq is larger than previously processed; if so it is necessary to
		 * get the change.
		 *
		 * @param participantsChangeSeq - the latest change_seq reported by the phone state
		 */
		public void update(long participantsChangeSeq, ECAPIParticipantChanges.Participant self) {
			// Zero means no participant changes have been reported yet, so self is not recorded
			// either.
			if (participantsChangeSeq == 0) {
				log("Ignoring call update with zero change sequence");
				return;
			}
			if (participantsChangeSeq > this.lastSeenChangeSeq) {
				this.lastSeenChangeSeq = participantsChangeSeq;
				fetch();
			}
			this.self = self;
			updateSortedParticipants();
			// While a fetch is in flight, callbacks wait until handleResponse finishes the whole
			// chain.
			if (!fetching) {
				callCallbacks();
			}
		}

		/**
		 * A fetch of the phone participant change sequence has completed
		 *
		 * @param response - the data of the response
		 */
		public void handleResponse(ECAPIParticipantChanges response) {
			// Only one request is ever outstanding, so a response must match the sequence it was
			// issued for.
			if (!fetching) throw new IllegalStateException("Not fetching");
			if (response.requested_change_seq != fetchedChangeSeq) {
				throw new IllegalStateException("Fetched " + fetchedChangeSeq + " but got response for " + response.requested_change_seq);
			}
			for (ECAPIParticipantChanges.ParticipantChange p : response.results) {
				if (p.removed) {
					log("Removed storage index " + p.storage_index);
					removeByStorageIndex(p.storage_index);
				} else {
					log("Adding participant");
					addOrUpdate(p.participant);
				}
			}
			fetching = false;
			// Another fetch starts at once if the state reported a newer sequence meanwhile. For
			// example, with fetched 5 and seen 7, a fetch from 5 is issued.
			fetchedChangeSeq = response.change_seq;
			if (!fetch()) {
				//Actually completed the fetch
				log("Finished fetching for call " + id + " participants now " + participants.size());
				updateSortedParticipants();
				callCallbacks();
			}
		}

		/**
		 * Check if the fetch needs to be issued and issue it if so. Returns true if a fetch was
		 * required and was started, false if there was no need to request for fetch (or it had been
		 * already requested).
		 */
		private boolean fetch() {
			if (fetching) {
				log("Already fetching");
				return false;
			}
			if (this.lastSeenChangeSeq == this.fetchedChangeSeq) {
				//Do not need to do anything here
				log("Do not need to fetch: currently at " + this.fetchedChangeSeq + " known is " + this.lastSeenChangeSeq);
				return false;
			}
			log("Starting a fetch for call " + this.id);
			fetching = true;
			ECAPICommands.get().requestParticipantChanges(id, fetchedChangeSeq, handler);
			return true;
		}

		private void updateSortedParticipants() {
			sortedListDirty = true;
		}

		private void realUpdateSortedParticipants() {
			if (!sortedListDirty) return;
			sortedParticipants = new ArrayList<>(participants.size() + 1);
			sortedParticipants.clear();
			// self is always included and may be null if update was never called with a non-zero
			// sequence.
			sortedParticipants.add(this.self);
			sortedParticipants.addAll(this.participants);
			Collections.sort(sortedParticipants, new Comparator<ECAPIParticipantChanges.Participant>() {
				@Override
				public int compare(ECAPIParticipantChanges.Participant o1, ECAPIParticipantChanges.Participant o2) {
					return Long.compare(o1.join_order, o2.join_order);
				}
			});
		}

		/**
		 * Removal of an unknown storage index is silently ignored.
		 */
		private void removeByStorageIndex(long storage_index) {
			for (int i = 0; i < participants.size(); i++) {
				ECAPIParticipantChanges.Participant p = participants.get(i);
				if (p.storage_index == storage_index) {
					log("Removed participant at index " + i + " with storage index " + storage_index);
					participants.remove(i);
					return;
				}
			}
		}

		private void addOrUpdate(ECAPIParticipantChanges.Participant participant) {
			for (int i = 0; i < participants.size(); i++) {
				ECAPIParticipantChanges.Participant p = participants.get(i);
				if (p.storage_index == participant.storage_index) {
					participants.set(i, participant);
					log("Updated participant at index " + i + " with storage index " + participant.storage_index);
					return;
				}
			}
			participants.add(participant);
		}

		void addCallback(Callback cb) {
			if (callbacks == null) {
				callbacks = new HashSet<>();
			}
			callbacks.add(cb);
		}

		boolean removeCallback(Callback cb) {
			boolean removed = callbacks.remove(cb);
			if (callbacks.isEmpty()) {
				callbacks = null;
			}
			return removed;
		}

		void callCallbacks() {
			// Callbacks are posted rather than called directly, so subscribers never run inside a
			// state update or a response handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					realCallCallbacks();
				}
			});
		}

		void realCallCallbacks() {
			if (callbacks == null) {
				return;
			}
			for (Callback callback : callbacks) {
				callback.updatedParticipants(this.id);
			}
		}

		public int getCallbacksSize() {
			if (callbacks == null) {
				return 0;
			}
			return callbacks.size();
		}
	}

	private void log(String text) {
		Logger.get().log(Log.DEBUG, CallParticipantsTracker.class.getSimpleName(), text);
	}
}
