/*
 * Keeps a singleton cache from target id to avatar path and type, in step with the avatar change
 * sequence carried by StateTracker updates. When that sequence changes and no fetch is running, it
 * requests avatars in pages of 50, starting from the last fully fetched sequence. Replies arrive
 * through a main-looper handler. Each reply fills the cache and then does one of three things:
 * asks for the next page, restarts if the sequence moved on meanwhile, or marks loading complete
 * and fires the one-shot OnLoadedListeners. Per-target AvatarListeners are held weakly, gathered
 * while a reply is processed, and called after the fetch state is updated. Signing out clears the
 * cache and the fetch state.
 */
package com.torretia.breeze2.ecapi.decor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIRespIMAvatars;
import com.torretia.breeze2.service.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class AvatarRegistry implements StateListener
{
	/**
	 * Created eagerly, so the constructor registers with StateTracker when the class is
	 * initialised.
	 */
	private static AvatarRegistry instance = new AvatarRegistry();

	public boolean isLoaded()
	{
		// Becomes true only after a fetch completes with a target sequence above 0. If the
		// reported sequence stays 0, updateState returns at its equality check, no fetch starts,
		// and this stays false.
		return fetchedChangeSequence > 0;
	}

	public static interface AvatarListener
	{
		void onUpdate(String target_id);
	}

	public static interface OnLoadedListener
	{
		void onLoaded();
	}

	/**
	 * getAvatarPicturePath treats type 1 as a picture.
	 */
	public class AvatarDetails
	{
		public final long type;
		public final String path;

		public AvatarDetails(String path, long type)
		{
			this.type = type;
			this.path = path;
		}
	}


	/**
	 * Set to null once onLoaded runs, until reset() after sign-out; listeners are only added while
	 * !isLoaded(), and removal checks for the null.
	 */
	private LinkedList<WeakReference<OnLoadedListener>> onLoadedListeners = new LinkedList<WeakReference<OnLoadedListener>>();
	
	private AvatarRegistry()
	{
		StateTracker.get().registerSystem(this);
		handler = new MyHandler();
	}

	/**
	 * Appends a weak reference with no duplicate check, so a listener added twice is called twice.
	 */
	public void addOnLoadedListener(OnLoadedListener listener)
	{
		log(Log.DEBUG, "Adding on loaded listener");
		onLoadedListeners.add(new WeakReference<OnLoadedListener>(listener));
	}

	public void removeOnLoadedListener(OnLoadedListener listener)
	{
		// avoid a problem where the onLoadedListener gets removed in an onLoaded
		// call
		if (onLoadedListeners == null) return;

		// Removes only the first matching reference.
		ListIterator<WeakReference<OnLoadedListener>> iter = onLoadedListeners.listIterator();
		while (iter.hasNext())
			if (iter.next().get() == listener)
			{
				iter.remove();
				log(Log.DEBUG, "Removed on loaded listener " + listener);
				break;
			}
	}

	private void onLoaded()
	{
		// Returning early leaves the list non-null, so listeners added later are still called when
		// a later fetch completes.
		if (onLoadedListeners.isEmpty()) return;

		int count = 0;
		// The list is detached before callbacks run, so a listener that calls
		// removeOnLoadedListener inside onLoaded hits the null guard instead of modifying the list
		// being iterated. Leaving it null also makes the callbacks one-shot until reset().
		LinkedList<WeakReference<OnLoadedListener>> copy = onLoadedListeners;
		onLoadedListeners = null;

		for (WeakReference<OnLoadedListener> ref : copy)
		{
			OnLoadedListener listener = ref.get();
			// A collected listener is skipped.
			if (listener != null)
			{
				count += 1;
				listener.onLoaded();
			}
		}

		if (count > 0)
			log(Log.DEBUG, "Called " + count + " load callbacks");
	}

	public static AvatarRegistry getInstance()
	{
		return instance;
	}

	private long lastChangeSequence = 0;                           // The current avatar change sequence
	private long fetchingNextChangeSequence = -1;                   // The change sequence the current fetch brings us up to
	private long fetchingChangeSequence = -1;                      // The last sequence we started fetching
	private long fetchingStart = -1;                               // The current start being use for fetching
	private long fetchedChangeSequence = 0;                        // The last sequence we finished fetching
	private HashMap<String, AvatarDetails> avatars = new HashMap<String, AvatarDetails>();

	private HashMap<String, List<WeakReference<AvatarListener>>> listeners = new HashMap<String, List<WeakReference<AvatarListener>>>();
	private Handler handler;

	/**
	 * Recreates the OnLoadedListener list so listeners can wait for the next load; per-target
	 * AvatarListeners are kept across sign-out.
	 */
	private void reset()
	{
		lastChangeSequence = 0;
		fetchedChangeSequence = 0;
		fetchingChangeSequence = -1;
		fetchingNextChangeSequence = -1;
		fetchingStart = -1;
		avatars.clear();
		if (onLoadedListeners == null)
			onLoadedListeners = new LinkedList<WeakReference<OnLoadedListener>>();
	}

	/**
	 * While scanning, it prunes collected references and rejects a listener already present,
	 * comparing by identity.
	 */
	public void addListener(AvatarListener listener, String target_id)
	{
		List<WeakReference<AvatarListener>> weakList = listeners.get(target_id);
		if (weakList == null)
		{
			weakList = new LinkedList<WeakReference<AvatarListener>>();
			listeners.put(target_id, weakList);
		}
		else
		{
			ListIterator<WeakReference<AvatarListener>> iter = weakList.listIterator();
			while (iter.hasNext())
			{
				AvatarListener current = iter.next().get();

				// If we find this avatar listener in the list, we return immediately,
				// not allowing the same listener to be added twice.
				if (current == null)
					iter.remove();
				else if (current == listener)
					return;
			}
		}

		weakList.add(new WeakReference<AvatarListener>(listener));
	}

	/**
	 * Removes every matching or collected reference, then drops the target entry once it is empty.
	 */
	public void removeListener(AvatarListener listener, String target_id)
	{
		List<WeakReference<AvatarListener>> weakList = listeners.get(target_id);
		if (weakList == null)
			return;

		ListIterator<WeakReference<AvatarListener>> iter = weakList.listIterator();
		while (iter.hasNext())
		{
			AvatarListener current = iter.next().get();

			if (current == null || current == listener)
				iter.remove();
		}

		if (weakList.isEmpty())
		{
			log(Log.DEBUG, "Removed all listeners for " + target_id);
			listeners.remove(target_id);
		}
	}

	@Override
	public void updateState(StateDecorator state)
	{
		if (state.isNearlyProvisioned())
		{
			// Store the id for which we should track changes
			long change_sequence = state.im.avatars.change_sequence;

			// Skip processing if no change has happened.
			if (lastChangeSequence == change_sequence)
				return;

			lastChangeSequence = change_sequence;

			log(Log.DEBUG, "Avatar change sequence is now " + change_sequence);

			// Start fetching only if no fetch is already in progress; a running
			// fetch picks up the new sequence when it finishes.
			if (fetchingChangeSequence == -1)
				startFetching();
		} else
		{
			// lastChangeSequence becomes 0 after reset, so the registry is cleared once per
			// sign-out rather than on every update.
			if (lastChangeSequence != 0)
			{
				log(Log.DEBUG, "Signed out, clearing avatar registry");
				reset();
			}
		}
	}

	/**
	 * Asks for changes since the last completed sequence and records lastChangeSequence as the
	 * sequence reached when this fetch completes.
	 */
	private void startFetching()
	{
		log(Log.DEBUG, "Starting fetch for " + fetchedChangeSequence);

		fetchingChangeSequence = fetchedChangeSequence;
		fetchingNextChangeSequence = lastChangeSequence;
		fetchingStart = 0;
		ECAPICommands.get().requestIMAvatars(fetchingStart, MAX_RESULTS, fetchingChangeSequence, handler);
	}

	private void continueFetching()
	{
		log(Log.DEBUG, "Continue fetching for " + fetchingChangeSequence + " at " + fetchingStart);
		// Page offsets run 0, 50, 100 and so on for the same fetchingChangeSequence.
		fetchingStart += MAX_RESULTS;
		ECAPICommands.get().requestIMAvatars(fetchingStart, MAX_RESULTS, fetchingChangeSequence, handler);
	}

	static final int MAX_RESULTS = 50;

	/**
	 * Bound to the main looper, so onResponse and every listener callback run on the main thread.
	 * A message without an object is ignored.
	 */
	private class MyHandler extends Handler
	{
		MyHandler()
		{
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			if (msg.obj == null)
			{
				log(Log.VERBOSE, "No object on message (should carry result from im_avatars)");
				return;
			}

			onResponse((ECAPIRespIMAvatars) msg.obj);
		}
	}

	private void onResponse(ECAPIRespIMAvatars response)
	{
		log(Log.DEBUG, "Got response with " + response.results.size() + " avatars");

		Map<String, List<AvatarListener>> l = null;

		for (ECAPIRespIMAvatars.AvatarResult result : response.results)
		{
			log(Log.DEBUG, "Avatar: " + result.target + " -> " + Logger.redact(result.path) + ":" + result.type);
			avatars.put(result.target, new AvatarDetails(result.path, result.type));
			l = getCallbacks(result.target, l);
		}

		// A full page always triggers another request. Example: 120 avatars arrive as 50, 50 and
		// 20, and the third page ends the fetch; exactly 100 would need a final empty page.
		if (response.results.size() == MAX_RESULTS)
		{
			continueFetching();
		} else if (lastChangeSequence > fetchingNextChangeSequence)
		{
			log(Log.DEBUG, "Need to fetch avatars again, last seen " + lastChangeSequence
					+ " fetched up to " + fetchingNextChangeSequence + " from " + fetchingChangeSequence);
			// OnLoadedListeners are not fired on this path; they wait until a fetch finishes with
			// no newer sequence pending.
			fetchedChangeSequence = fetchingNextChangeSequence;
			fetchingChangeSequence = -1;
			startFetching();
		} else
		{
			log(Log.DEBUG, "Finished fetching avatars, " + avatars.size() + " cached");
			fetchingChangeSequence = -1;
			fetchedChangeSequence = fetchingNextChangeSequence;
			if (onLoadedListeners != null)
				onLoaded();
		}

		// Called after the cache and fetch state are updated, so a listener that queries the
		// registry sees the new entries.
		callCallbacks(l);
	}

	/**
	 * The map is created lazily, so a response that touches no listened-to target returns null and
	 * callCallbacks does nothing.
	 */
	private Map<String, List<AvatarListener>> getCallbacks(String target_id, Map<String, List<AvatarListener>> map)
	{
		List<WeakReference<AvatarListener>> weakList = listeners.get(target_id);
		if (weakList != null)
		{
			ListIterator<WeakReference<AvatarListener>> iter = weakList.listIterator();
			while (iter.hasNext())
			{
				AvatarListener current = iter.next().get();

				if (current == null)
					iter.remove();

				if (current != null)
				{
					if (map == null)
						map = new HashMap<String, List<AvatarListener>>();

					List<AvatarListener> targetList = map.get(target_id);
					if (targetList == null)
					{
						targetList = new LinkedList<AvatarListener>();
						map.put(target_id, targetList);
					}

					targetList.add(current);
				}
			}

			if (weakList.isEmpty())
				listeners.remove(target_id);
		}

		return map;
	}

	private void callCallbacks(Map<String, List<AvatarListener>> map)
	{
		if (map == null) return;

		for (Map.Entry<String, List<AvatarListener>> e : map.entrySet())
		{
			String target_id = e.getKey();
			for (AvatarListener current : e.getValue())
				current.onUpdate(target_id);
		}
	}

	/**
	 * Returns a path only for type 1 with a non-empty path; any other entry, or no entry, gives
	 * null.
	 */
	public String getAvatarPicturePath(String target_id)
	{
		AvatarDetails avatar = avatars.get(target_id);

		// type 1 is picture
		if (avatar != null && avatar.type == 1 && avatar.path != null && !avatar.path.isEmpty())
			return avatar.path;
		return null;
	}

	public void cleanup()
	{
		// Keys are collected and removed after the loop, because removing from the map while
		// iterating its entrySet would throw ConcurrentModificationException.
		LinkedList<String> removeKeys = null;
		for (Map.Entry<String, List<WeakReference<AvatarListener>>> e : listeners.entrySet())
		{
			String target_id = e.getKey();
			ListIterator<WeakReference<AvatarListener>> iter = e.getValue().listIterator();
			while (iter.hasNext())
				if (iter.next().get() == null)
					iter.remove();

			if (e.getValue().isEmpty())
			{
				log(Log.DEBUG, "Cleaned up " + target_id);
				if (removeKeys == null)
					removeKeys = new LinkedList<String>();
				removeKeys.add(target_id);
			}
		}

		if (removeKeys != null)
			for (String target_id : removeKeys)
				listeners.remove(target_id);
	}

	/**
	 * Unlike getAvatarPicturePath, this accepts any type as long as the path is non-empty.
	 */
	public boolean hasAvatar(String target_id)
	{
		if (target_id == null || target_id.isEmpty())
			return false;

		AvatarDetails avatar = avatars.get(target_id);
		if (avatar == null)
			return false;

		return avatar.path != null && !avatar.path.isEmpty();
	}

	private void log(int level, String msg)
	{
		Logger.get().log(level, this.getClass().getSimpleName(), msg);
	}

	/**
	 * Drops the cache entry so hasAvatar returns false at once, and reports the missing file
	 * through ECAPICommands.
	 */
	public void onFileNotFound(String target_id, String path)
	{
		log(Log.DEBUG, "File not found on \"" + Logger.redact(path) + "\" for \"" + target_id + "\"");
		avatars.remove(target_id);
		ECAPICommands.get().actionIMAvatarFileNotFound(target_id);
	}
}
