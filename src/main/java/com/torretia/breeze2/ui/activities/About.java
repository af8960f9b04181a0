/*
 * Shows the app version and links to the terms and privacy pages, and counts quick taps on the
 * logo to run a hidden action. The tap count and the time of the last tap are kept in two fields
 * for the life of the screen.
 */
package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.R;

/** About screen */
public class About extends BaseInner implements View.OnClickListener {

	private int easter_egg_counter = 0;
	/**
	 * -1 means there has been no earlier logo tap.
	 */
	private long easter_egg_last_click = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView about_version = (TextView)findViewById(R.id.about_version);
		about_version.setText(phoneState.uiVersionString());
		findViewById(R.id.about_terms_and_conditions).setOnClickListener(this);
		findViewById(R.id.about_privacy_policy).setOnClickListener(this);
		findViewById(R.id.about_logo).setOnClickListener(this);	// Easter eggs
	}

	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.ABOUT;
	}

	@Override
	public void onClick(View view) {
		logClick(view.getId());
		switch (view.getId()) {
		case R.id.about_logo:
			// Logo taps are ignored until a valid phone state has arrived.
			if (phoneState == null || !phoneState.isValid())
				return;
			
			long now = SystemClock.uptimeMillis();
			// A tap within 1000 ms of the previous one raises the count, and a slower tap resets
			// it to 0. So easter_egg() first runs on the twelfth tap of an unbroken quick run
			// (count 11 > 10), and again on every quick tap after that.
			boolean quick_enough = (now - easter_egg_last_click < 1000);
			if (quick_enough)
				easter_egg_counter++;
			else
				easter_egg_counter = 0;
			easter_egg_last_click = now;
			
			if (easter_egg_counter > 10)
				easter_egg();
			break;
		case R.id.about_privacy_policy:
			linkToPrivacyPolicy();
			break;
		case R.id.about_terms_and_conditions:
			linkToTermsAndConditions();
			break;
		}
	}
}
