package com.torretia.breeze2;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Play Store's part in the in-app review: the served library can't reach the store here,
 * so where the app asks ReviewManagerFactory it gets play core's own FakeReviewManager, whose flow
 * is granted and launched at once. Registered for every test in robolectric.properties.
 */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
	/** The review managers handed to the app, oldest first. */
	public static final List<ReviewManager> made = new ArrayList<>();

	/**
	 * Has the same signature as the library's static create, which is how Robolectric matches it.
	 * Every call makes a new manager.
	 */
	@Implementation
	protected static ReviewManager create(Context context) {
		ReviewManager manager = new FakeReviewManager(context);
		// Never cleared here, so the list holds every manager made since the class was loaded.
		made.add(manager);
		return manager;
	}
}
