/*
 * Reference-counts conversation subscriptions. Each SubscriptionLock holds at most one
 * conversation id. One IM subscribe command goes out when the first started lock for an id is
 * registered, and one unsubscribe goes out when the last such lock is removed. A lock counts only
 * between start() and stop(): subscribe() before start just records the id, and stop() releases
 * the registration but keeps the id for the next start. All changes synchronize on the manager
 * instance. Locks created with ignoreMessages also add and remove their conversation in the
 * MessagesAggregator ignore list.
 */
package com.torretia.breeze2.service;

import android.util.Log;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.service.firebase.notifications.aggregators.MessagesAggregator;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SubscriptionManager
{
	private static final int DEBUG_MAX_SIZE = 10;
	private static final SubscriptionManager instance = new SubscriptionManager();
	// A map, because apparently WeakHashSet is not a thing...
	private final Map<String , WeakHashMap<SubscriptionLock, Object>> subscriptions = new HashMap<>();

	public SubscriptionLock newLock(boolean ignoreMessages)
	{
		return new SubscriptionLock(ignoreMessages);
	}

	private synchronized void addSubscription(SubscriptionLock subscriptionLock)
	{
		String convid = subscriptionLock.convid;
		WeakHashMap<SubscriptionLock, Object> locks = subscriptions.get(convid);
		if (locks == null)
		{
			locks = new WeakHashMap<>();
			locks.put(subscriptionLock, new Object());
			subscriptions.put(convid, locks);
			log("Subscribing to " + convid + " total subscriptions " + subscriptions.size());
			ECAPICommands.get().actionIMSubscribe(convid);

			// In developer builds, more than 10 distinct conversations throws, after the subscribe
			// command has already been sent.
			if (subscriptions.size() > DEBUG_MAX_SIZE && ApplicationBreeze2.isDeveloperOnlyVersion())
			{
				throw new IllegalStateException("Too many subscriptions after adding " + convid);
			}
		}
		else
		{
			// A non-null old value means the same lock was added twice; it is only logged, and the
			// set still holds that lock once.
			Object oldValue = locks.put(subscriptionLock, new Object());
			if (oldValue != null)
			{
				loge("Already subscribed to " + convid + " for " + subscriptionLock);
			}
			log("Additional subscription to " + convid + " total now " + locks.size()
					+ " total subscriptions " + subscriptions.size());
		}
	}


	private synchronized void removeSubscription(SubscriptionLock subscriptionLock)
	{
		String convid = subscriptionLock.convid;
		WeakHashMap<SubscriptionLock, Object> locks = subscriptions.get(convid);
		// Removing a lock that is not registered is an error: developer builds throw, other builds
		// only log it.
		if (locks == null || locks.remove(subscriptionLock) == null)
		{
			loge("Not subscribed to " + convid + " for " + subscriptionLock);
			if (ApplicationBreeze2.isDeveloperOnlyVersion())
			{
				throw new IllegalStateException("Not subscribed to " + convid + " for " + subscriptionLock);
			}
		}
		else if (locks.isEmpty())
		{
			subscriptions.remove(convid);
			log("Unsubscribing from " + convid + " total subscriptions " + subscriptions.size());
			ECAPICommands.get().actionIMUnsubscribe(convid);
		}
	}


	/**
	 * Used on the finalizer path, where the collector has already cleared the weak key, so the
	 * lock cannot be removed by identity. The id is unsubscribed only if its set is now empty, and
	 * left alone while other locks still hold it.
	 */
	private synchronized void removeCollectedSubscription(String convid)
	{
		WeakHashMap<SubscriptionLock, Object> locks = subscriptions.get(convid);
		if (locks != null && locks.isEmpty())
		{
			subscriptions.remove(convid);
			log("Unsubscribing from " + convid + " total subscriptions " + subscriptions.size());
			ECAPICommands.get().actionIMUnsubscribe(convid);
		}
	}

	public static SubscriptionManager get()
	{
		return instance;
	}

	public synchronized void clear()
	{
		log("PREFETCH: Clearing subscription list on "
		
				+ this + ":" + Thread.currentThread());
		// Each leftover conversation is unsubscribed, and each of its locks has its convid nulled.
		// This makes later stop, unsubscribe or destroy calls on those locks find nothing to
		// remove, instead of hitting the not-subscribed error.
		for (Map.Entry<String, WeakHashMap<SubscriptionLock, Object>> csn : subscriptions.entrySet())
		{
			String convid = csn.getKey();
			Map<SubscriptionLock, Object> v = csn.getValue();
			loge("Still subscribed on logout to " + convid + " - unsubscribing... (" + v.size() + " locks)");

			ECAPICommands.get().actionIMUnsubscribe(convid);

			for (SubscriptionLock s : v.keySet())
			{
				s.convid = null;
			}
		}
		subscriptions.clear();
	}


	private void log(String cat)
	{
		Logger.get().log(Log.DEBUG, getClass().getCanonicalName(), cat);
	}

	private void loge(String e)
	{
		Logger.get().log(Log.VERBOSE, getClass().getCanonicalName(), e);
	}

	public class SubscriptionLock
	{
		private final boolean ignoreMessages;
		private String convid;
		private boolean started;

		public SubscriptionLock(boolean ignoreMessages)
		{
			this.ignoreMessages = ignoreMessages;
		}

		public void subscribe(String id)
		{
			synchronized (SubscriptionManager.this)
			{
				// Re-subscribing to the current id is a no-op, so repeated calls do not churn
				// subscribe and unsubscribe commands.
				if (id.equals(convid))
				{
					// Already subscribed
					return;
				}

				if (!started)
				{
					log("Will subscribe to " + id + " after start");
					convid = id;
				}
				else
				{
					// Releases the old id before registering the new one. For example, a started
					// lock on "a" that subscribes to "b" drops "a", unsubscribing it if it was the
					// last lock, then adds "b". With no previous id, the inner removeSubscription
					// returns at once.
					removeSubscription();
					convid = id;
					addSubscription();
				}
			}
		}

		public void unsubscribe()
		{
			synchronized (SubscriptionManager.this)
			{
				if(convid == null) return;
                
                if(!started)
                {
                    log("Unsubscribed from "  + convid + " while stopped");
                    convid = null;
                }
                else
                {
                    removeSubscription();
                    convid = null;
                }
			}
		}

		public void start()
		{
			synchronized (SubscriptionManager.this)
			{
				if (started)
					return;

				started = true;

				if(convid != null)
				{
					log("Starting with subscription " + convid);
					addSubscription();
				}
			}
		}

		public void stop()
		{
			synchronized (SubscriptionManager.this)
			{
                // The id is kept, so a later start() registers it again.
                if (!started)
                    return;
				started = false;

				if(convid != null)
				{
					log("Stopping with subscription " + convid);
					removeSubscription();
				}
			}
		}

		public void destroy()
		{
			destroy(false);
		}

		/**
		 * A direct call releases the registration normally. A call from finalize cannot use the
		 * lock as a key, so it falls back to removeCollectedSubscription and undoes the ignore
		 * entry itself. Either way the lock ends unstarted with no id.
		 */
		private void destroy(boolean fromFinalizer)
		{
			synchronized (SubscriptionManager.this)
			{
				{
					if (started && convid != null)
					{
						if (fromFinalizer)
						{
							loge("Subscription was not closed for " + convid);
							// The weak entry for this lock is already cleared by the collector.
							removeCollectedSubscription(convid);
							if (ignoreMessages)
							{
								MessagesAggregator.removeIgnoreConversation(convid);
							}
						}
						else
						{
							removeSubscription();
						}
					}
				}
				convid = null;
				started = false;
			}
		}

		@Override
		protected void finalize() throws Throwable
		{
			destroy(true);
			super.finalize();
		}

		private void addSubscription()
		{
			SubscriptionManager.this.addSubscription(this);
			// Runs after registration and uses the convid that was just registered.
			if (ignoreMessages)
			{
				MessagesAggregator.addIgnoreConversation(convid);
			}
		}

		private void removeSubscription()
		{
			if(convid == null)
				return;

			// Needs the lock's current convid, so callers must null or replace convid only after
			// this returns.
			SubscriptionManager.this.removeSubscription(this);
			if (ignoreMessages)
			{
				MessagesAggregator.removeIgnoreConversation(convid);
			}
		}
	}
}
