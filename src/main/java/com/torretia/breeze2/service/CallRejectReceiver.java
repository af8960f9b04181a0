/*
 * Handles the reject action from the incoming-call notification by rejecting whichever call is
 * ringing at that moment.
 */
package com.torretia.breeze2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;

public class CallRejectReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		StateDecorator state = StateTracker.get().getPhoneState();
		// Returns without acting if there is no state, or if the call stopped ringing before the
		// tap.
		if (state == null) return;

		ECAPIPhoneState.Calls.Call ringingCall = state.getCallRinging();
		if (ringingCall == null) return; //No ringing call left to reject
		ECAPICommands.get().actionReject(ringingCall.id);
	}
}
