package com.torretia.breeze2.uihelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers the instances created under one tag, 1 for the first, so log lines from different
 * instances of the same class can be told apart.
 */
public class LoggingCounter {
	private static final Map<String, Integer> counts = new HashMap<>();

	private final int instance;

	public LoggingCounter(String tag) {
		// The read and the put must be one step, or two instances made at once could get the same
		// number. Tags are never removed.
		synchronized (counts) {
			Integer last = counts.get(tag);
			instance = (last == null) ? 1 : last + 1;
			counts.put(tag, instance);
		}
	}

	public int get() {
		return instance;
	}

	@Override
	public String toString() {
		return Integer.toString(instance);
	}
}
