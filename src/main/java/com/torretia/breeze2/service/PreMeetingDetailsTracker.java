/*
 * Caches the dial-in phone numbers of a pre-meeting call, grouped by country, along with a
 * preferred country for showing them. The single instance registers with StateTracker when the
 * class loads and asks ECAPI for the stored country setting. Each updateState() then either starts
 * one dial-info request while a pre-meeting call exists or clears the cache when none does. The
 * reply is grouped by parse(), and a forced state update follows, after which isValid(),
 * getNumbers(), getDefaultCountryLocale() and generateSortedCountries() read the grouped map.
 * setOverrideCountry() takes precedence over a setting reply that arrives later.
 */
package com.torretia.breeze2.service;

import android.util.Log;

import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRespConferenceDialInfo;
import com.torretia.breeze2.ecapi.ECAPIRespConferenceDialInfo.PSTNNumber;
import com.torretia.breeze2.ecapi.ECAPIRespSettingString;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PreMeetingDetailsTracker implements StateListener {
	/**
	 * Created eagerly, so the constructor's registration and setting request run when the class is
	 * first used.
	 */
	private final static PreMeetingDetailsTracker singleton = new PreMeetingDetailsTracker();

	// key is uppercase country code, value is list of numbers
	private Map<String, List<PSTNNumber>> numbers = new HashMap<>();
	/**
	 * Set by parse() and reset by clear(); while it is true, fetch() sends no request.
	 */
	private boolean valid;
	/**
	 * True from sending the request until either callback runs, so repeated state updates keep
	 * only one request outstanding.
	 */
	private boolean fetching;
	private String overrideCountry;
	private PreMeetingCountry[] sortedCountries;
	
	private SimpleECAPIResponseHandler.Callback<ECAPIRespConferenceDialInfo> conferenceDialInfoCallback =
			new SimpleECAPIResponseHandler.Callback<ECAPIRespConferenceDialInfo>() {
		@Override public void onSuccess(ECAPIRespConferenceDialInfo response) {
			log(Log.DEBUG, "Got dial info: " + response.meeting_pstn_numbers.size());
			// parse() fills the map before forceStateUpdate, so the refresh that follows already
			// sees the numbers.
			parse(response);
			StateTracker.get().forceStateUpdate(); // TODO: Move to a more targeted callback than forcing the whole state to reload?
			fetching = false;
		}

		@Override public void onError(ECAPIRespConferenceDialInfo response) {
			log(Log.DEBUG, "No dial info: " + response.error_code + " : " + response.error_message);
			// Only clears fetching, so the next updateState with a pre-meeting call that has dial
			// info retries the request.
			fetching = false;
		}
	};
	
	private SimpleECAPIResponseHandler.Callback<ECAPIRespSettingString> getSettingCallback =
			new SimpleECAPIResponseHandler.Callback<ECAPIRespSettingString>() {
		@Override public void onSuccess(ECAPIRespSettingString response) {
			// A value set through setOverrideCountry before this reply arrives wins over the
			// stored setting.
			if(overrideCountry!=null) {
				log(Log.VERBOSE, "Ignoring original setting for override country, user has already overridden it");
				return;
			}
			
			// Accepts exactly two ASCII letters such as "gb" or "GB"; an empty value is dropped
			// without a log line.
			if(!isISO2Country(response.stringValue)) {
				if(!response.stringValue.isEmpty())
					log(Log.VERBOSE, "Config value doesn't look like a 2-character ISO country code: \"" + response.stringValue + "\"");
				return;
			}
			overrideCountry = response.stringValue;
		}

		@Override public void onError(ECAPIRespSettingString response) {
			log(Log.VERBOSE, "Unable to fetch overridden country: " + response.error_code + " : " + response.error_message);
		}
	};

	private PreMeetingDetailsTracker() {
		StateTracker.get().registerSystem(this);

		ECAPICommands.get().requestSettingsGetString(
				Ecapi.ECAPISettingKey.PRE_MEETING_COUNTRY,
				new SimpleECAPIResponseHandler<>(getSettingCallback));
	}
	
	public void setOverrideCountry(String countryCode) {
		overrideCountry = countryCode;
		// The code is kept as given; lookups upper-case it, so "gb" still matches the map key
		// "GB".
		ECAPICommands.get().actionSettingsSet(Ecapi.ECAPISettingKey.PRE_MEETING_COUNTRY, countryCode, false);
	}

	public static PreMeetingDetailsTracker get() {
		return singleton;
	}
	
	private void fetch(ECAPIPhoneState.Calls.Call preMeetingCall) {
		// Three guards run in order: numbers already held, call not yet reporting dial info, a
		// request already pending.
		if(valid) {
			log(Log.DEBUG, "Already have details");
			return;
		}
		if(!preMeetingCall.has_dial_info) {
			log(Log.DEBUG, "Waiting for dial info");
			return;
		}
		if(fetching) {
			log(Log.DEBUG, "Already fetching");
			return;
		}
		fetching = true;
		ECAPICommands.get().requestConferenceDialInfo(
				new SimpleECAPIResponseHandler<>(conferenceDialInfoCallback));
	}

	/*
	 * Groups the dial-in numbers by their upper-cased country code.
	 */
	private void parse(ECAPIRespConferenceDialInfo response) {
		// Replaces any earlier grouping; e.g. numbers with codes "us", "US" and "gb" give key "US"
		// with two numbers and "GB" with one.
		numbers.clear();
		for(PSTNNumber number : response.meeting_pstn_numbers) {
			List<PSTNNumber> list = numbers.get(number.country_code.toUpperCase());
			if(list == null) {
				list = new LinkedList<>();
				numbers.put(number.country_code.toUpperCase(), list);
			}
			list.add(number);
		}
		// Set even when the reply holds no numbers, which isValid() still reports as not valid.
		valid = true;
	}

	public void clear() {
		valid = false;
		numbers.clear();
		sortedCountries = null;
	}

	private static void log(int priority, String message) {
		Logger.get().log(priority, PreMeetingDetailsTracker.class.getSimpleName(), message);
	}

	@Override public void updateState(StateDecorator state) {
		ECAPIPhoneState.Calls.Call preMeetingCall = state.getCallPreMeeting();
		if(preMeetingCall != null) {
			fetch(preMeetingCall);
		} else {
			// Leaving the pre-meeting call drops the cached numbers, so the next such call fetches
			// afresh.
			clear();
		}
	}

	public boolean isValid() {
		return valid && !numbers.isEmpty();
	}

	public PSTNNumber[] getNumbers(Locale locale) {
		// Looks up by the locale's country upper-cased; a locale without a country gives "", which
		// matches no key and returns null.
		return getNumbers(locale.getCountry().toUpperCase());
	}
	
	private PSTNNumber[] getNumbers(String locale) {
		if(locale == null) return null;
		List<PSTNNumber> list = numbers.get(locale);
		if(list == null) {
			log(Log.VERBOSE, "Could not find locale " + locale );
			return null;
		}
		// Returns a new array built from the stored list.
		return list.toArray(new PSTNNumber[0]);
	}

	public Locale getDefaultCountryLocale() {
		// Tries the override country if it has numbers and the JDK gives it a non-empty display
		// name, then the default locale's country, then US, else returns null.
		if(overrideCountry!=null && numbers.containsKey(overrideCountry.toUpperCase())) {
			Locale localeSpecificPre =  new Locale("", overrideCountry);
			String name = localeSpecificPre.getDisplayCountry(Locale.getDefault());
			if(name!=null && !name.isEmpty()) {
				return localeSpecificPre;
			}
		}
		Locale current = Locale.getDefault();
		if(numbers.containsKey(current.getCountry())) {
			return current;
		}
		if(numbers.containsKey("US")) {
			return Locale.US;
		}
		return null;
	}

	public PreMeetingCountry[] generateSortedCountries() {
		// Returns sortedCountries whenever it is non-null; clear() sets it back to null.
		if(sortedCountries!=null) return sortedCountries;
		
		if(numbers.isEmpty()) return null;
		ArrayList<PreMeetingCountry> list = new ArrayList<>();
		for(String country : numbers.keySet().toArray(new String[0])) {
			// Keys that are not two letters are skipped, as are codes whose getDisplayCountry
			// result is null.
			if(!isISO2Country(country)) {
				log(Log.VERBOSE, "Does not look like a country code: \"" + country + "\"");
				continue;
			}
			Locale locale = new Locale("", country);
			String name = locale.getDisplayCountry(Locale.getDefault());
			if(name == null) {
				log(Log.VERBOSE, "No country name found for " + country);
				continue;
			}
			list.add(new PreMeetingCountry(locale, country, name));
		}
		final Collator collator = Collator.getInstance();
		Collections.sort(list, new Comparator<PreMeetingCountry>() {
			@Override
			public int compare(PreMeetingCountry o1, PreMeetingCountry o2) {
				// Orders by locale-aware collation of the display name, with ties broken by ISO
				// code; e.g. in English "Germany" (DE) sorts before "United Kingdom" (GB).
				if(o1==o2) return 0;
				int compare = collator.compare(o1.localisedName, o2.localisedName);
				if(compare!=0) return compare;
				return o1.iso2code.compareTo(o2.iso2code);
			}
		});
		return list.toArray(new PreMeetingCountry[0]);
	}

	private boolean isISO2Country(String country) {
		// matches() needs the whole string to be two ASCII letters, so "USA" and "U1" fail.
		return country.matches("[a-zA-Z]{2}");
	}

	public class PreMeetingCountry {
		final Locale locale;
		final String iso2code;
		final String localisedName;
		final String firstChar;

		PreMeetingCountry(Locale locale, String iso2code, String name) {
			this.locale = locale;
			this.iso2code = iso2code;
			this.localisedName = name;
			// Takes the first code point rather than the first char, so a surrogate-pair letter
			// stays whole, then upper-cases it with the default locale, e.g. "österreich" gives
			// "Ö".
			firstChar = name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
		}

		public String getLocalisedName() {
			return localisedName;
		}

		public String getLocalisedFirstChar() { return firstChar; }

		public String getISO2Code() {
			return iso2code;
		}
	}
}
