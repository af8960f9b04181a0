/*
 * Fetches server data through request commands, keeps each command's latest response and passes it
 * to registered listeners, paging further where a response is partial. Each makeRequest calls
 * startRequest, which marks the command as waiting, and then passes the command's respHandler to
 * an ECAPICommands request method. The reply arrives as a Handler Message whose obj goes to
 * onHandlerResponse. That method calls addNewData, which clears the waiting state and often merges
 * the reply into the ECAPIRequestCache singleton, keyed by response type and an id. The result is
 * stored as responseData and sent to every listener. Member, message, omni-search and IM-search
 * commands call makeRequest again from addNewData to fetch the next page.
 */
package com.torretia.breeze2.ecapi;

import android.os.Handler;
import android.os.Message;

import com.torretia.breeze2.ecapi.decor.NumberWrap;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.decor.response.IMMessages;
import com.torretia.breeze2.ecapi.decor.response.IMSearchResultsCache;
import com.torretia.breeze2.ecapi.decor.response.SearchGlobalIMContacts;
import com.torretia.breeze2.ecapi.decor.response.SearchOmni;
import com.torretia.breeze2.ecapi.decor.response.SuggestedContactsResults;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.utils.SaltedHash;

import java.util.ArrayList;

public abstract class ECAPIRespCache<T extends ECAPIResponse> {


	/**
	 * Page size that CommandNotifications passes as the count of every notifications request.
	 */
	static final int MAX_NOTIFICATIONS = 50;
	
	/**
	 * Static so that the nested static classes, including the Handler subclass, can log without an
	 * enclosing instance.
	 */
	private static void logs(int level, String tag, String msg) {
		Logger.get().log(level, tag, msg);
	}
	
	/**
	 * Called from onHandlerResponse on the thread of respHandler's Looper, and also directly on
	 * the caller's thread when registering while data is already held.
	 */
	public interface OnECAPICacheListener<T> {
		public void onCacheUpdated(T data);	
	}

	
	public static class CommandBase<T extends ECAPIResponse> {
		/**
		 * Created during construction with Handler's no-argument constructor, so it binds to the
		 * Looper of the constructing thread; that thread must have a Looper.
		 */
		protected CacheResponseHandler<T> respHandler = new CacheResponseHandler<T>(this);
		private T responseData;
		/**
		 * 1 from startRequest until addNewData in this class resets it to 0, so overrides must
		 * call super.addNewData to leave the waiting state.
		 */
		private int state;
		private ArrayList<OnECAPICacheListener<T>> cacheListeners;
		
		public CommandBase() {
			cacheListeners = new ArrayList<OnECAPICacheListener<T>>(4);
		}

		/**
		 * Subclasses check this before paging so that only one request per command is outstanding
		 * at a time.
		 */
		public boolean isWaitingResponse() {
			return state > 0;
		}
		
		protected void log(int level, String msg) {
			logs(level, getClass().getSimpleName(), msg);
		}
		
		
		/**
		 * Always called just before respHandler is handed to ECAPICommands, so isWaitingResponse
		 * is already true when the reply comes back.
		 */
		protected final void startRequest() {
			state = 1;
		}

		/**
		 * Called when new data is received from response handler.
		 * @return The translated data to save, if needed
		 */
		public T addNewData(T data) {
			// Resetting here lets a subclass call makeRequest again after super.addNewData, which
			// puts the command back into the waiting state for the next page.
			state = 0;
			// A null return tells onHandlerResponse to keep the raw response as it came.
			return null;
		}
		
		/**
		 * Later requests then reply through the given handler, while the old handler still points
		 * at this command.
		 */
		public void setRespHandler(CacheResponseHandler<T> respHandler) {
			this.respHandler = respHandler;
		}
		
		/**
		 * Only the listeners are dropped; responseData and the handler's owner link stay as they
		 * are.
		 */
		public void onDestroy() {
			cacheListeners.clear();
		}

		protected ECAPICommands getECAPICommands() {
			return ECAPICommands.get();
		}
		

		private static class CacheResponseHandler<T extends ECAPIResponse> extends Handler {

			CommandBase<T> owner;
			
			CacheResponseHandler(CommandBase<T> _owner) {
				owner = _owner;
			}
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					logs(2, getClass().getSimpleName(), "msg.obj is null! ");
					return;
				}
				if (owner == null) {
					logs(2, getClass().getSimpleName(), "owner is null! ");
					return;
				}
				// The cast to T is unchecked, so ECAPICommands must answer on this handler with
				// the response type the command was built for.
				owner.onHandlerResponse((T) msg.obj);
			}	
		}

		
		/**
		 * A duplicate registration is logged and not added twice, but in both cases the listener
		 * is sent the current data at once if there is any.
		 */
		public void listenerRegister(OnECAPICacheListener onECAPICacheListener) {
			if (cacheListeners.indexOf(onECAPICacheListener) >= 0) {
				log(2, "listener already registered to me! " + onECAPICacheListener);
			}
			else {
				cacheListeners.add(onECAPICacheListener);
			}
			if (responseData != null) onECAPICacheListener.onCacheUpdated(responseData);
		}

		public void listenerUnregister(OnECAPICacheListener onECAPICacheListener) {
			// ArrayList.remove matches by equals and removes only the first occurrence.
			if (! cacheListeners.remove(onECAPICacheListener)) {
				log(2, "Listener " + onECAPICacheListener + " tries to unregister but is not registered to me! ");
			}
		}
		
		public T getResponseData() {
			return responseData;
		}
		

		/**
		 * The value returned by addNewData, usually merged cache data, wins over the raw response;
		 * when it is null, the raw response is stored and passed on instead.
		 */
		void onHandlerResponse(T data) {
			T newData = data;
			T retVal = addNewData(data);
			if (retVal != null) {
				newData = retVal;
			}
			responseData = newData;
			
			if (data == null) {
				return;
			}
			
			if (newData == null) {
				log(2, "returning null response! " + "" + data.getClass().getSimpleName()); 
				return;
			}
			

			// Iterates over a copy, so a listener may register or unregister inside its callback
			// without a ConcurrentModificationException.
			for (OnECAPICacheListener<T> listener : new ArrayList<>(cacheListeners)) {
				listener.onCacheUpdated(newData);
			}
		}
	}
	

	public abstract static class CommandGetLink<T extends ECAPIRespStringBase> extends CommandBase<T> {

		public abstract void makeRequest();
	}

	/**
	 * The link commands differ only in the ECAPICommands call; addNewData hands back the reply
	 * unchanged, so each new link replaces responseData.
	 */
	public static class CommandManageAccountLink<T extends ECAPIRespStringBase> extends CommandGetLink<T> {

		public void makeRequest() {
			super.startRequest();
			getECAPICommands().requestAccountManagementLink(respHandler);
		}
		
		public T addNewData(T data) {
			super.addNewData(data);
			return data;
		}
	}
	public static class CommandManageConferencesLink<T extends ECAPIRespStringBase> extends CommandGetLink<T> {

		public void makeRequest() {
			super.startRequest();
			getECAPICommands().requestManageConferencesLink(respHandler);
		}
		
		public T addNewData(T data) {
			super.addNewData(data);
			return data;
		}
	}
	public static class CommandAddConferenceLink<T extends ECAPIRespStringBase> extends CommandGetLink<T> {

		public void makeRequest() {
			super.startRequest();
			getECAPICommands().requestAddConferenceLink(respHandler);
		}
		
		public T addNewData(T data) {
			super.addNewData(data);
			return data;
		}
	}
	
	public static class CommandManageBillingLink<T extends ECAPIRespStringBase> extends CommandGetLink<T> {

		public void makeRequest() {
			super.startRequest();
			getECAPICommands().requestManageBillingURL(respHandler);
		}
		
		public T addNewData(T data) {
			super.addNewData(data);
			return data;
		}
	}
	
	public static class CommandUpgradeBillingLink<T extends ECAPIRespStringBase> extends CommandGetLink<T> {

		public void makeRequest() {
			super.startRequest();
			getECAPICommands().requestUpgradeBillingURL(respHandler);
		}
		
		public T addNewData(T data) {
			super.addNewData(data);
			return data;
		}
	}
	

	public static class CommandNotifications extends CommandBase<ECAPIRespNotifications> {

		/**
		 * Asks for at most MAX_NOTIFICATIONS (50) entries after lastNotificationSeq; replies are
		 * not put into ECAPIRequestCache, so each one replaces responseData.
		 */
		public void makeRequest(long lastNotificationSeq) {
			super.startRequest();
			getECAPICommands().requestNotifications(respHandler, MAX_NOTIFICATIONS, lastNotificationSeq);
		}
		
		public ECAPIRespNotifications addNewData(ECAPIRespNotifications data) {
			super.addNewData(data);
			return data;
		}
	}
	
	/**
	 * Single-shot command with no paging or shared caching; the reply goes straight to
	 * responseData and listeners.
	 */
	public static class CommandGlobalContacts extends CommandBase<SearchGlobalIMContacts> {

		public void makeRequest() {
			super.startRequest();
			getECAPICommands().requestGlobalContacts(respHandler);
		}
		
		public SearchGlobalIMContacts addNewData(SearchGlobalIMContacts data) {
			super.addNewData(data);
			return data;
		}
	}

	public static class CommandSuggestedContacts extends CommandBase<SuggestedContactsResults> {

		public void makeRequest() {
			super.startRequest();
			getECAPICommands().requestSuggestedContacts(respHandler);
		}
		
		public SuggestedContactsResults addNewData(SuggestedContactsResults data) {
			super.addNewData(data);
			return data;
		}
	}

	
	public static class CommandConferenceList extends CommandBase<ECAPIRespConferenceList> {

		public void makeRequest() {
			super.startRequest();
			getECAPICommands().requestConferenceList(respHandler);
		}
		
		public ECAPIRespConferenceList addNewData(ECAPIRespConferenceList data) {
			super.addNewData(data);
			return data;
		}
		
	}

	
	
	/**
	 * The three overloads create a one-to-one conversation by ID, by NumberWrap or by email
	 * string; each returns null, and the result arrives only through listeners.
	 */
	public static class CommandIMCreateOne2One<T extends ECAPIResponse> extends CommandBase<T> {

		public T makeRequest(String oppositeID, boolean startHidden) {
			super.startRequest();
			getECAPICommands().requestIMCreateDuologue(respHandler, oppositeID, startHidden);
			return null;
		}
		public T makeRequest(NumberWrap num) {
			super.startRequest();
			getECAPICommands().requestIMCreateDuologueByAddress(respHandler, num);
			return null;
		}
		public T makeRequest(String email) {
			super.startRequest();
			getECAPICommands().requestIMCreateDuologueByAddress(respHandler, email);
			return null;
		}

		
		public T addNewData(T data) {
			super.addNewData(data);
			return data;
		}
		
	}

	
	public static class CommandIMCreateGroup<T extends ECAPIResponse> extends CommandBase<T> {

		public void makeRequest() {
			super.startRequest();
			getECAPICommands().requestIMCreateGroup(respHandler);
		}
		
		public T addNewData(T data) {
			super.addNewData(data);
			return data;
		}
		
	}

	
	public static class CommandIMConversationDetail<T extends ECAPIResponse> extends CommandBase<T> {
		private static ECAPIRequestCache.ResponseType RESP_TYPE = ECAPIRequestCache.ResponseType.IMConvDetail;

		public void makeRequest(String convID) {
			super.startRequest();
			getECAPICommands().requestIMConvDetail(respHandler, convID);
		}
		
		/**
		 * The cast requires T to be IMConversationDetail at runtime. The detail is stored in the
		 * shared cache under its conversation_id, where other code can read it.
		 */
		public T addNewData(T data) {
			super.addNewData(data);
			IMConversationDetail recData = (IMConversationDetail) data;
			ECAPIRequestCache.get().setData(RESP_TYPE, recData.conversation_id, recData);
			return data;
		}
	}



	
	public static class CommandIMMemberSingle<T extends IMMembers> extends CommandBase<T> {
		protected static ECAPIRequestCache.ResponseType RESP_TYPE = ECAPIRequestCache.ResponseType.IMMembers;

		/**
		 * Asks for one member at offset and returns right away whatever is cached for convID,
		 * which may be null, so the caller can show it before the reply arrives.
		 */
		public T makeRequest(String convID, long offset) {
			super.startRequest();
			getECAPICommands().requestIMMembers(respHandler, convID, offset, 1);
			return (T) ECAPIRequestCache.get().getData(RESP_TYPE, convID);
		}
		
		public T addNewData(T data) {
			super.addNewData(data);
			String convID = data.getConversationID();
			// Merges the reply into the shared entry for its conversation; the merged result, not
			// the single page, becomes responseData.
			return (T) ECAPIRequestCache.get().addData(RESP_TYPE, convID, data);
		}
	}
	
	
	/**
	 * Will request in chunks of 20 until everybody fetched
	 */
	public static class CommandIMMembersAll<T extends IMMembers> extends CommandBase<T> {
		protected static final int PAGE_COUNT = 20;
		protected static ECAPIRequestCache.ResponseType RESP_TYPE = ECAPIRequestCache.ResponseType.IMMembers;
		/**
		 * Offset of the most recent request, compared with the cached size to tell whether the
		 * last page added anything.
		 */
		protected long lastStart;

		
		public T makeRequest(String convID, long offset) {
			super.startRequest();
			lastStart = offset;
			getECAPICommands().requestIMMembers(respHandler, convID, offset, PAGE_COUNT);
			return (T) ECAPIRequestCache.get().getData(RESP_TYPE, convID);
		}
		
		public T addNewData(T data) {
			super.addNewData(data);
			String convID = data.getConversationID();
			T cachedData = (T) ECAPIRequestCache.get().addData(RESP_TYPE, convID, data);
			if (cachedData == null) {
				return null;
			}
			// Pages on while each reply is a full page of 20 and the cache size moved away from
			// the last offset. Example: offset 0 gives 20 (cache 20 ≠ 0), so it requests 20; that
			// gives 20 (cache 40 ≠ 20), so it requests 40. A short page, or a full page that
			// leaves the cache at the requested offset, stops paging.
			if ((data.getDataSize() == PAGE_COUNT) && 
					((cachedData.getDataSize() != this.lastStart) || (cachedData.getDataSize() == 0))) {
				// a full page came back, so more members may follow
				makeRequest(convID, cachedData.getDataSize());
			}
			return cachedData;
		}
	}

	
	/**
	 * Fetches conversation messages in chunks of 20 around the cursor.
	 * <i>Also takes care of scrolling up and down</i>
	 */
	public static class CommandIMMessagesPreCache extends CommandBase<IMMessages> {
		
		protected static ECAPIRequestCache.ResponseType RESP_TYPE = ECAPIRequestCache.ResponseType.IMMessages;

		/**
		 * Set only by configureCaching; until then, makeRequest, cursorMoved and the follow-ups in
		 * addNewData do nothing.
		 */
		private IMConversationDetail conversation;
		/**
		 * Index the user is viewing; while it is 0 or less, evaluateCacheRequest falls back to the
		 * read index and then to the last message.
		 */
		private long cursor;
		/**
		 * Keeps actionIMMessagesOlder from being sent again until the next reply arrives or
		 * configureCaching is called.
		 */
		private boolean sentImMessagesOlder;
		/**
		 * Lookahead subtracted from the cursor, so fetching starts before the visible message is
		 * reached.
		 */
		private int additional;

		
		/**
		 * Must be called before use; cursor is not reset here.
		 */
		public void configureCaching(IMConversationDetail det, int additional) {
			this.conversation = det;
			this.additional = additional;
			this.sentImMessagesOlder = false;
		}
		
		/**
		 * A dirtyBaseSequence of 0 or more selects the dirty request, which does not send start;
		 * callers pass -1 for a plain range fetch.
		 */
		protected void makeRequest(String convID, long start, long selfIndex, int size, long dirtyBaseSequence, long dirtyBlockIndex) {
			ECAPICommands cmd = getECAPICommands();
			super.startRequest();
			if (dirtyBaseSequence >= 0) {
				cmd.sapiIMMessagesDirty(respHandler, convID, dirtyBlockIndex, dirtyBaseSequence, size, selfIndex);
			}
			else {
				cmd.sapiIMMessages(respHandler, convID, start, size, selfIndex);
			}
		}
		
		
		/**
		 * Each of the three checks returns at once while a request is waiting, so one call sends
		 * at most one request, in this priority: around the cursor, then toward the newest
		 * message, then the dirty update.
		 */
		public IMMessages makeRequest() {
			if (conversation == null) {
				log(2, "I don't have a conversation object!");
				return null;
			}
			IMMessages recData = (IMMessages) ECAPIRequestCache.get().getData(RESP_TYPE, conversation.conversation_id);
			if (recData == null) {
				log(3, "No cached conversation, creating an empty one...");
				// An empty entry is stored so that later addData calls have an entry to merge
				// into.
				recData = new IMMessages(conversation.conversation_id,conversation.self_index, false);
				ECAPIRequestCache.get().setData(RESP_TYPE, conversation.conversation_id, recData);
			}
			evaluateCacheRequest(recData);
			fetchEnd(recData);
			fetchDirty(recData);
			return recData;
		}

		
		/**
		 * The cursor is stored even when nothing is fetched; if a request is pending, addNewData
		 * uses the new cursor when the reply arrives.
		 */
		public void cursorMoved(long val) {
			log(3, "Cursor moved to " + val);
			this.cursor = val;
			if (conversation == null) return;
			if (isWaitingResponse()) return;
			if (conversation.isLeftPrivateGroup()) return;
			
			IMMessages recData = (IMMessages) ECAPIRequestCache.get().getData(RESP_TYPE, conversation.conversation_id);
			if (recData == null) {
				log(3, "No cached conversation, creating an empty one...");
				recData = new IMMessages(conversation.conversation_id,conversation.self_index, false);
				ECAPIRequestCache.get().setData(RESP_TYPE,conversation.conversation_id, recData);
			}
			
			// Example: cursor 5 with additional 10 gives -5, which is clamped to 1.
			long effectCursor = cursor - additional;
			if (effectCursor <= 1) {
				effectCursor = 1;
			}
			// Once the effective cursor falls before the first message the server has loaded, the
			// server is asked once to load older history.
			if (effectCursor < conversation.messages.start) {
				if ((conversation.messages != null) && ! conversation.messages.fetching_older && ! sentImMessagesOlder) {
					log(3, "im_messages_older()");
					getECAPICommands().actionIMMessagesOlder(conversation.conversation_id);
					sentImMessagesOlder = true;
				}
			}
			evaluateCacheRequest(recData);
		}

		public void storeCursor() {
			// The long cursor is narrowed to int for the cache entry.
			setScrollComeBack((int) this.cursor);
		}
		
		public void setScrollComeBack(int val) {
			if (conversation == null) {
				log(2, "setScrollComeBack has no conversation object, val " + val);
				return;
			}
			// The value is saved on the shared cache entry, so it outlives this command; nothing
			// is saved if no entry exists yet.
			IMMessages data = (IMMessages) ECAPIRequestCache.get().getData(RESP_TYPE, conversation.conversation_id);
			if (data != null) {
				data.setScrollComeBack(val);
			}
		}			
		
		
		public IMMessages addNewData(IMMessages data) {
			super.addNewData(data);
			// The instanceof test is false only for null, so a null reply returns null here.
			if (! (data instanceof IMMessages)) {
				return null;
			}
			IMMessages recData = (IMMessages) data;
			
			String convID = recData.convID;		
			IMMessages cachedData = (IMMessages) ECAPIRequestCache.get().addData(RESP_TYPE, convID, recData);
			
			log(3, "addNewData");

			// Any reply re-arms the older-history action.
			sentImMessagesOlder = false;
			if (cachedData == null) {
				return null;
			}
			if (conversation != null) {
				evaluateCacheRequest(cachedData);
				fetchEnd(cachedData);
				fetchDirty(cachedData);
			}
			return cachedData;
		}

		
		/**
		 * Fills toward the newest message. Example: start 1 and count 100 give 100; cached
		 * maxIndex 70 gives next 71, and count 30 is capped at 20, so it requests 71..90. An empty
		 * cache is left to evaluateCacheRequest.
		 */
		private void fetchEnd(IMMessages cachedData) {
			if (isWaitingResponse())  return;
			if (conversation == null) return;
			if (conversation.messages.count == 0) return;
			if (conversation.isLeftPrivateGroup()) return;
			log(3, "fetch at end with " + cachedData);
			
			long to = conversation.messages.start + conversation.messages.count - 1;
			if (!cachedData.isEmpty()) {
				long nextIndex = cachedData.maxIndex + 1;
				long count = to - nextIndex + 1;
				if (count > 20) count = 20;
				if (count > 0) {
					log(3, "Fetching " + count + " messages from " + nextIndex);
					makeRequest(conversation.conversation_id, nextIndex, conversation.self_index,
							(int) count, -1, -1);
				}
			}
		}

		private void evaluateCacheRequest(IMMessages cachedData) {
			log(3, "evaluateCacheRequest with cursor at " + cursor);
			if (isWaitingResponse()) {
				log(3, "Waiting for response");
				return;
			}
			if (conversation == null) return;
			
			// For a private group the user has left, only the message at messages.start is kept;
			// any other cache state is dropped and that single message is fetched.
			if (conversation.isLeftPrivateGroup()) {
				if ((cachedData.hasMessage(conversation.messages.start)) && (cachedData.getDataSize() == 1)) {
					return;
				}
				else {
					ECAPIRequestCache.get().removeData(RESP_TYPE, conversation.conversation_id);
					log(3, "Fetching the one and only message");
					makeRequest(conversation.conversation_id, conversation.messages.start, conversation.self_index, 1, -1, -1);
					return;
				}
			}
			
			// Index of the newest message on the server.
			long to = conversation.messages.start + conversation.messages.count - 1;
			
			long from = cursor;
			if (from <= 0) from = conversation.self.read_index;
			if (from <= 0) from = to;
			
			log (3, "Starting fetch up to " + from + " cursor " + cursor + " read index " + conversation.self.read_index + 
					" messages start " + conversation.messages.start + " count " + conversation.messages.count);
			

			long effectFrom = from - additional;
			// Nothing is fetched when the effective cursor is still above the cached minIndex of a
			// non-empty cache; only an empty cache, or a cursor at or below minIndex, leads to a
			// request.
			if ( (effectFrom > cachedData.minIndex) || cachedData.isEmpty()) {
				if (cachedData.isEmpty()) {
					// nothing cached yet: fetch a chunk around the cursor
					from = from - (20 / 2) + 1;
					// Example, start 1 and count 100: read index 50 gives from 41 and a request
					// for 41..60; read index 95 gives 86, which is shifted back to 81 for 81..100;
					// with only 5 messages, from clamps to 1 and the count shrinks to 5.
					if (to - from < 20) {
						from = to - 20 + 1;
					}
					if (from < conversation.messages.start) {
						from = conversation.messages.start;
					}
					long count = (from + 20 - 1) > to ? to - from + 1 : 20;
					// Count is 0 when the conversation has no messages, because to is then start -
					// 1.
					if (count > 0) {
						makeRequest(conversation.conversation_id, from, conversation.self_index,
								(int) count, -1, -1);
					}
				}
			}
			else {
				// cursor reaches below the cached range: fetch the chunk before it
				from = cachedData.minIndex - 20;
				// Example: minIndex 41 and start 1 give 21..40; minIndex 11 clamps to 1..10;
				// minIndex equal to start gives count 0, so nothing is sent.
				int count = 20;
				if (from < conversation.messages.start) {
					from = conversation.messages.start;
					count = (int) (cachedData.minIndex - from);
				}
				if (count > 0) {
					log(3, "Fetching gap from " + from + " to " + (cachedData.minIndex - 1) + " count " + count);
					makeRequest(conversation.conversation_id, from, conversation.self_index,
							count, -1, -1);
				}
			}
		}

		/**
		 * Figures out whether a dirty messages request needs to go out to make sure we're up to date
		 */
		private void fetchDirty(IMMessages cachedData) {
			if (isWaitingResponse()) {
				log(3, "Waiting for response");
				return;
			}
			if (conversation == null) return;
			if (conversation.isLeftPrivateGroup()) return;

			// The cache entry compares its own progress with the conversation's dirty_sequence;
			// getDirtyCompletedSequence is passed as the block index argument, and start 0 is not
			// sent on this path.
			if (cachedData.needDirtyRequest(conversation.messages.dirty_sequence)) {
				log(3, "Fetching dirty messages");
				long base_sequence = cachedData.getDirtyOffset();
				long lastSeq = cachedData.getDirtyCompletedSequence();
				makeRequest(conversation.conversation_id, 0,conversation.self_index,
						20, base_sequence, lastSeq);
			}
		}
	}
	
	
	public static class CommandSearchOmni extends CommandBase<SearchOmni> {

		/**
		 * wantMore keeps fetching until the results reach 40 past the cursor.
		 */
		private static final int PADDING = 20;
		private String key;
		private String searchString;
		private String convID;
		private int cursor = 0;
		private SLEnums.SearchMode mode;
		
		public void setCursor(int val) {
			this.cursor = val;
			if (searchString == null) {
				log(3, "No search string");
				return;
			}
			// Results are looked up under key, the mode plus the hashed search string, which is
			// set when the search starts.
			SearchOmni cachedData = (SearchOmni) ECAPIRequestCache.get().getData(ECAPIRequestCache.ResponseType.SearchOmni, key);
			if ((cachedData != null) && ! isWaitingResponse()) {
				if (wantMore(cachedData)) {
					log(3, "Fetching more omnisearch results on demand from " + cachedData.getDataSize());
					makeRequest(mode, searchString, cachedData.getDataSize(), convID);
				}
			}
		}
		
		/**
		 * searchString must be non-null. The same string and mode send nothing new even if convID
		 * differs.
		 */
		public void startRequest(SLEnums.SearchMode mode, String searchString, String convID) {
			if (searchString.equals(this.searchString) && (this.mode == mode)) {
				log(3, "Already started request for this search");
			}
			else {
				// Removes the previous search's cache entry so new results don't merge into it;
				// the fields are nulled, so makeRequest then rebuilds the key.
				clear();
				this.convID = convID;
				makeRequest(mode, searchString, 0, convID);
			}
		}
		
		
		private SearchOmni makeRequest(SLEnums.SearchMode mode, String searchString, long offset, String convID) {
			super.startRequest();
			if ((mode != this.mode) || (! searchString.equals(this.searchString))) {
				this.searchString = searchString;
				this.mode = mode;
				updateKey();
				log(3, "Searching for \"" + Logger.redact(searchString) +
						"\" (" + mode + "): " + key);
			}
			// A negative offset is sent as 0.
			long effOffset = offset >= 0 ? offset : 0;
			getECAPICommands().requestSearchOmni(respHandler, searchString, mode, effOffset, convID);
			return null;
		}

		@Override
		void onHandlerResponse(SearchOmni data) {
			// A response from a replaced search goes through addNewData but is neither stored
			// nor passed on to listeners.
			if ((data != null) && ! (data.searchString.equals(searchString) && (data.mode == mode))) {
				// The waiting state is reset here too, even though the request for the current
				// search may still be pending.
				addNewData(data);
				return;
			}
			super.onHandlerResponse(data);
		}

		@Override
		public SearchOmni addNewData(SearchOmni newData) {
			super.addNewData(newData);
			// Only replies for the current string and mode are merged and can lead to the next
			// page.
			if (newData.searchString.equals(searchString) && (newData.mode == mode)) {
				SearchOmni cachedData = (SearchOmni) ECAPIRequestCache.get().addData(ECAPIRequestCache.ResponseType.SearchOmni, key, newData);
				if (cachedData == null) {
					return null;
				}
				if (wantMore(cachedData)) {
					log(3, "Starting another request for search... total_entries=" + cachedData.total_entries + " size " + cachedData.getDataSize());
					makeRequest(mode, searchString, cachedData.getDataSize(), convID);
				}
				return cachedData;
			}
			log(3, "Data returned from old search, ignoring...");
			return null;
		}

		/**
		 * Example: 100 total entries with 40 cached and cursor 0 gives 40 < 40, so fetching stops;
		 * moving the cursor to 10 gives 40 < 50, so setCursor fetches from offset 40.
		 */
		private boolean wantMore(SearchOmni cachedData) {
			return (cachedData.total_entries > cachedData.getDataSize()) 
					&& (cachedData.getDataSize() < (cursor + PADDING + PADDING));
		}
		
		private void updateKey() {
			key = mode.toString() + ":" + SaltedHash.getInstance().hashRedact(searchString);
		}
		
		public void clear() {
			if (searchString == null) {
				return;
			}
			ECAPIRequestCache.get().removeData(ECAPIRequestCache.ResponseType.SearchOmni, key);
			searchString = null;
			mode = null;
			key = null;
		}
		
		/**
		 * Does not call super.onDestroy, so registered listeners stay in cacheListeners.
		 */
		@Override
		public void onDestroy() {
			log(3, "onDestroy");
			clear();
		}
	}
	

	public static class CommandIMSearchLists<T extends IMSearchResultsCache> extends CommandBase<T> {
		
		protected final SLEnums.IMSearchType searchType;
		/**
		 * Set by onDestroy. Afterwards addNewData returns null without calling super, so the
		 * waiting state stays set and onHandlerResponse stores and passes on the raw reply.
		 */
		private boolean dead = false;
		/**
		 * Creates the empty cache entry for searchType the first time makeRequest finds none.
		 */
		private IMSearchResultsCache.Factory<T> factory;
		
		public CommandIMSearchLists(SLEnums.IMSearchType _searchType, IMSearchResultsCache.Factory<T> _factory) {
			searchType = _searchType;
			factory = _factory;
		}

		/**
		 * Returns the cached data, creating it if needed. 
		 * <b>DOES NOT SEND REQUEST IF cached response is current.</b> 
		 */
		public T makeRequest(long searchSeq) {
			if (dead) {
				return null;
			}
			String key = searchType.toString();
			T recData = (T) ECAPIRequestCache.get().getData(searchType.responseType, key);
			if (recData == null) {
				recData = (T) factory.newInstance(searchType);
				ECAPIRequestCache.get().setData(searchType.responseType, key, recData);
			}
			
			// The sequence is recorded even when the entry is current and no request is sent.
			recData.setSeenSearchSequence(searchSeq);

			if (recData.getState() == IMSearchResultsCache.State.CURRENT) {
				return recData;
			}
			
			super.startRequest();
			// The cache entry builds and sends its own request for its search type.
			recData.sendRequest(getECAPICommands(), respHandler);
			return recData;
		}
		
		public T addNewData(T newData) {
			if (dead) {
				return null;
			}
			
			log(3, "addNewData()");
			super.addNewData(newData);
			String key = searchType.toString();
			
			T cachedData = (T) ECAPIRequestCache.get().addData(searchType.responseType, key, newData);
			if (cachedData == null) {
				return null;
			}
			
			// Keeps requesting while the entry is not current and the last reply had raw entries,
			// so an empty reply ends the chain.
			if ((cachedData.getState() != IMSearchResultsCache.State.CURRENT) && (newData.getRawDataSize() > 0)) {
				// Got more data of the same kind, fetch! 
				makeRequest(0);
			}
			Logger.get().log(3, getClass().getName(), "Added new data, cached size now " +
					cachedData.getDataSize() + " from response " + newData.getDataSize());
			return cachedData;
		}

		@Override
		public void onDestroy() {
			// Safe to call twice; the cached entry stays in the shared cache, and only its request
			// status is cleared.
			if (dead) return;
			
			dead = true;
			String key = searchType.toString();
			T data = (T) ECAPIRequestCache.get().getData(searchType.responseType, key);
			if (data != null) {
				data.clearRequestStatus();
			}
		}		
		
		@Override
		public String toString() {
			return super.toString() + ":" + searchType + (dead ? "(dead)" : "");
		}

		/**
		 * Raises the entry's conversation limit to lastChild, then requests the next page unless
		 * one is pending; 0 is passed as the search sequence.
		 */
		public void maybeExtend(int lastChild) {
			if (dead) return;
			String key = searchType.toString();
			T cachedData = (T) ECAPIRequestCache.get().getData(searchType.responseType, key);
			if (cachedData == null) return;
			cachedData.extendMaxConversations(lastChild);
			if (super.isWaitingResponse()) return;
			makeRequest(0);
		}

	}

}
