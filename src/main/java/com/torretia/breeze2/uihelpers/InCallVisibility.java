package com.torretia.breeze2.uihelpers;

/**
 * Tracks whether the call window exists: PhoneLoopService marks it STARTING when it launches the
 * window, InCall marks it ACTIVE once created, and it is FINISHED when InCall is destroyed or its
 * task is swiped away.
 */
public class InCallVisibility {
	public enum Liveness {
		ACTIVE,
		FINISHED,
		STARTING
	}

	private static final InCallVisibility instance = new InCallVisibility();

	/**
	 * Starts FINISHED, since there is no call window until onStarting. The setters don't check the
	 * current state, so the last call wins, e.g. onFinished straight after onStarting.
	 */
	private volatile Liveness liveness = Liveness.FINISHED;

	private InCallVisibility() {
	}

	public static InCallVisibility getInstance() {
		return instance;
	}

	public Liveness getLiveness() {
		return liveness;
	}

	public void onStarting() {
		liveness = Liveness.STARTING;
	}

	public void onActive() {
		liveness = Liveness.ACTIVE;
	}

	public void onFinished() {
		liveness = Liveness.FINISHED;
	}
}
