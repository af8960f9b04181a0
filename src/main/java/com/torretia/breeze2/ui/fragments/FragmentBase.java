/*
 * Base fragment that follows phone state. onStart registers a listener with StateTracker, takes a
 * snapshot of the current state and posts a deferred updateState on a lazily made Handler. onStop
 * cancels that Handler, stops the subscription lock and unregisters. updateState keeps the latest
 * valid state and calls onEcapiReady only when the state turns ready, and onEcapiReady passes the
 * call on to child fragments that implement IFragment. Logging helpers prefix each message with
 * the instance counter, and forResultAcquire and forResultRelease pair ownership of cached
 * for-result objects.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIRequestCache;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.forresult.ForResultType;
import com.torretia.breeze2.forresult.IForResultBase;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.SubscriptionManager;
import com.torretia.breeze2.ui.activities.BaseInner;
import com.torretia.breeze2.ui.activities.IECAPIListener;
import com.torretia.breeze2.uihelpers.LoggingCounter;

public abstract class FragmentBase extends Fragment implements IFragment
{
   protected ECAPICommands ecapiCommands;
   
   /**
    * Simple name of the runtime subclass, so logs and the instance counter are labelled per
    * concrete fragment.
    */
   final String TAG = this.getClass().getSimpleName();
   /**
    * Set in onStart and cleared in onStop; isStarted() also requires the fragment to be added.
    */
   private boolean isStarted;
   /**
    * Made by getTempHandler and dropped in onStop after its pending work is removed, so anything
    * posted through it is cancelled on stop.
    */
   private Handler tempHandler;
   /**
    * Whether the last valid state met the ready conditions, so onEcapiReady fires only on the
    * change into ready.
    */
   private boolean ecapiReady;
   /**
    * Latest state seen, replaced by updateState and by the snapshot taken in onStart.
    */
   protected StateDecorator phoneState = new StateDecorator();
   private LoggingCounter instCount = new LoggingCounter(TAG);
   /**
    * Started in onStart, stopped in onStop and destroyed in onDestroy, following the fragment
    * lifecycle.
    */
   protected final SubscriptionManager.SubscriptionLock subscriptionLock = SubscriptionManager.get().newLock(false);
   private StateTracker.Registration stateRegistration;
   
   /**
    * Listener handed to StateTracker; it ignores updates that arrive while the fragment is not
    * added.
    */
   private final StateListener subscription = new StateListener() {
      @Override
      public void updateState(final StateDecorator state)
      {
         if (!isAdded())
            return;
         FragmentBase.this.updateState(state);
      }
   };
   
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // Casts the host to IECAPIListener, so any other host throws ClassCastException here.
      StateDecorator phoneState = ((IECAPIListener) getActivity()).getPhoneState();

      // Applies an already valid state at once, so new views are filled without waiting for the
      // next update.
      if (phoneState != null && phoneState.isValid()) {
         updateState(phoneState);
      }
   }

   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      // ecapiCommands stays null when the host is not an IECAPIListener, so getECAPICommands can
      // return null.
      if (context instanceof IECAPIListener)
         ecapiCommands = ECAPICommands.get();
   }
   
   public void log(int level, String msg)
   {
      Logger.get().log(level, TAG, "[" + instCount.get() + "] " + msg);
   }
   
   public void log(String msg)
   {
      Logger.get().log(Log.DEBUG, TAG, "[" + instCount.get() + "] " + msg);
   }
   
   public void logv(String msg)
   {
      Logger.get().log(Log.INFO, TAG, "[" + instCount.get() + "] " + msg);
   }
   
   public void loge(String msg)
   {
      Logger.get().log(1, TAG, "[" + instCount.get() + "] " + msg);
   }
   
   public void loge(String msg, Exception e)
   {
      // Appends the exception's string form to the message and also passes the exception itself to
      // Logger.
      Logger.get().log(TAG, "[" + instCount + "] " + msg + " || " + e, e);
   }
   
   public void logAction(Class<?> c, Logger.USER_ACTION action, int widgetID)
   {
      Logger.get().logAction(c, action, widgetID);
   }
   
   public void logFragmentAction(Logger.USER_ACTION action, int widgetID)
   {
      logAction(this.getClass(), action, widgetID);
   }
   
   /**
    * As logAction, but assumes the class is this one, and assumes the action is
    * USER_ACTION.PRESSED
    *
    * @param widgetID
    */
   public void logClick(int widgetID)
   {
      logFragmentAction(Logger.USER_ACTION.PRESSED, widgetID);
   }
   
   /**
    * Change visibility of view elements. Will get the view for the fragment
    * associated with this helper
    *
    * @param elements
    * @param visible
    * View.VISIBLE if true, otherwise View.INVISIBLE
    */
   public final void changeVisibility(int[] elements, boolean visible)
   {
      final int v = visible ? View.VISIBLE : View.INVISIBLE;
      // Does nothing when the fragment has no view, for example before onCreateView or after the
      // view is destroyed.
      if (getView() == null)
         return;
      for (int e : elements)
         getView().findViewById(e).setVisibility(v);
   }

   /**
    * Change visibility of the given views.
    *
    * @param elements
    * @param visible
    * View.VISIBLE if true, otherwise View.INVISIBLE
    */
   public final void changeVisibility(View[] elements, boolean visible)
   {
      final int v = visible ? View.VISIBLE : View.INVISIBLE;
      for (View e : elements)
         e.setVisibility(v);
   }
   
   protected IForResultBase forResultAcquire(ForResultType type)
   {
      // Tries to claim the cached result for this type as owned by this fragment; null means
      // ownerSet refused, so callers must check for null and later hand the result to
      // forResultRelease.
      final IForResultBase result = ECAPIRequestCache.get().getResult(type);
      if (!result.ownerSet(this))
         return null;
      return result;
   }
   
   protected void forResultRelease(IForResultBase result)
   {
      // Accepts null, so the result of a failed acquire can be released without a check.
      if (result == null)
         return;
      result.ownerReset(this);
   }
   
   protected final <T extends ECAPIResponse> void cleanup(ECAPIRespCache.CommandBase<T> command, ECAPIRespCache.OnECAPICacheListener<T> listener)
   {
      if (command == null)
         return;
      // The listener is detached before the command is destroyed; a null command is ignored.
      command.listenerUnregister(listener);
      command.onDestroy();
   }
   
   @Override
   public void updateState(StateDecorator newPhoneState)
   {
      // Null or invalid states are ignored, leaving phoneState and ecapiReady unchanged.
      if (newPhoneState != null && newPhoneState.isValid())
      {
         phoneState = newPhoneState;
         // Ready means EVSIP connected, provisioned and a non-empty account display name; a ready
         // state after one missing any of these calls onEcapiReady once, and later ready states do
         // not call it again.
         if (newPhoneState.setup.evsip_connected &&
                 phoneState.setup.provisioned &&
                 !phoneState.account.display_name.isEmpty())
         {
            if (!ecapiReady) {
               onEcapiReady();
            }
            ecapiReady = true;
         }
         else
         {
            // Leaving ready clears the flag, so the next ready state fires onEcapiReady again.
            ecapiReady = false;
         }
      }
   }
   
   @Override
   public void onEcapiReady() {
      if (!isAdded()) {
         return;
      }

      if (getChildFragmentManager().getFragments() == null)
         return;

      // Passes readiness to each non-null child that implements IFragment, so nested fragments get
      // the same notice.
      for (Fragment fragment : getChildFragmentManager().getFragments()) {
         if (fragment == null)
            continue;
         if (fragment instanceof IFragment) {
            ((IFragment) fragment).onEcapiReady();
         }
      }
   }
   
   public Handler getTempHandler()
   {
      // The no-argument Handler binds to the current thread's Looper; when first called from
      // onStart that is the main thread.
      if (tempHandler == null)
         tempHandler = new Handler();
      return tempHandler;
   }
   
   @Override
   public void onStop()
   {
      super.onStop();
      log("onStop");
      if (tempHandler != null)
      {
         // A null token removes every pending callback and message, including the deferred
         // updateState posted in onStart.
         tempHandler.removeCallbacksAndMessages(null);
         tempHandler = null;
      }
      isStarted = false;
      subscriptionLock.stop();
      StateTracker.get().unregisterFragment(stateRegistration);
   }
   
   @Override
   public void onStart()
   {
      super.onStart();
      log("onStart");
      isStarted = true;
      subscriptionLock.start();
      stateRegistration = StateTracker.get().registerFragment(subscription, getClass().getName());
      // The snapshot is taken after registering, so an update arriving in between reaches the
      // fragment through the listener and is not lost.
      final StateDecorator current = phoneState = StateTracker.get().getPhoneState();
      log("Registered fragment listener with phone state counter " + phoneState.counter);
      // If the counter increases whilst fetching the phone state below, we
      // can assume the updateState will be posted
      getTempHandler().post(new Runnable() {
         @Override
         public void run()
         {
            // Example: the snapshot has counter 5; if the listener has already applied a state
            // with counter 6, then 6 > 5 and this call is skipped, otherwise the snapshot itself
            // is applied.
            if (phoneState.counter > current.counter)
                  return;
            updateState(phoneState);
         }
      });
   }
   
   @Override
   public void onPause()
   {
      log("onPause");
      super.onPause();
   }
   
   @Override
   public void onResume()
   {
      log("onResume");
      super.onResume();
   }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();
      subscriptionLock.destroy();
   }
   
   public boolean isStarted()
   {
      // A started fragment that is no longer added reports false.
      return isStarted && isAdded();
   }

   public ECAPICommands getECAPICommands() {
      return ecapiCommands;
   }

   public BaseInner getBaseInner() {
      final FragmentActivity activity = getActivity();
      if (activity == null)
         return null;
      // Returns null with no activity, but a host that is not a BaseInner throws.
      if (!(activity instanceof BaseInner))
         throw new IllegalStateException("Attached to " + activity + " which is not a BaseInner");
      return (BaseInner)activity;
   }
}
