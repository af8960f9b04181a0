/*
 * Shows one row for Outlook and one for Google calendar connection, lets the user start a
 * connection through a link opened in a Custom Tab, and offers a plugin page once a calendar is
 * connected. onCreate reads the required fromCalendarBanner extra and binds the views. Each
 * updateState call then turns capability flags and integration statuses into row visibility and,
 * through setState and setButtonState, into each row's label and button. A connect click goes
 * through requestLink, which sends analytics, arms a delayed spinner and asks for a link whose
 * callback clears the spinner and opens the URL.
 */
package com.torretia.breeze2.ui.activities

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent

import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.ECAPIRespIntegrationLink
import com.torretia.breeze2.ecapi.decor.StateDecorator
import com.torretia.breeze2.ecapi.exports.Ecapi
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler

/**
 * Activity to connect calendar integrations.
 */
class ConnectCalendar : BaseInner(), View.OnClickListener {
    /**
     * Outlook row views, assigned in onCreate only when the fromCalendarBanner extra is present,
     * so they must not be touched before that check passes.
     */
    private lateinit var outlookFrame: View;
    private lateinit var outlookTextView: TextView
    private lateinit var outlookConnectedText: TextView
    private lateinit var outlookButtonFrame: View
    private lateinit var outlookButton: TextView
    private lateinit var outlookPluginButton: View

    /**
     * Google row views, bound the same way and under the same condition as the Outlook ones.
     */
    private lateinit var googleFrame: View;
    private lateinit var googleTextView: TextView
    private lateinit var googleConnectedText: TextView
    private lateinit var googleButtonFrame: View
    private lateinit var googleButton: TextView
    private lateinit var googlePluginButton: View

    /**
     * Overlay shown while an integration link request is outstanding, but only if the request
     * takes longer than the 200 ms delay.
     */
    private lateinit var clickOverlaySpinner: ProgressBar
    /**
     * True while a spinner show is pending; clearForceSpinner sets it false so the pending
     * runnable does nothing.
     */
    private var delayedForceSpinner: Boolean = false
    /**
     * Selects the analytics source: true gives "meetings-tab", false gives "account-tab".
     */
    private var fromCalendarBanner: Boolean = false
    /**
     * Set by requestLink so that onDestroy does not report the screen as cancelled after a connect
     * attempt.
     */
    private var connectButtonClicked: Boolean = false

    override fun getActivityChoice(): IECAPIListener.Choice = IECAPIListener.Choice.CONNECT_CALENDAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra the activity closes before setContentView, so none of the lateinit
        // views get assigned.
        if (intent.extras == null || !intent.extras!!.containsKey("fromCalendarBanner")) {
            finish()
            return
        }
        fromCalendarBanner = intent.extras!!.getBoolean("fromCalendarBanner")

        setContentView(R.layout.activity_connect_calendar)

        // The description text depends on whether the conference list supports non-video meetings,
        // not on which integrations are enabled.
        val supportsNonVideoMeetings: Boolean =
            phoneState.scheduled_conferences.conference_list.supports_non_video_meetings
        val labelTextView = findViewById<TextView>(R.id.connect_calendar_text)
        labelTextView.text = if (supportsNonVideoMeetings) {
            ApplicationBreeze2.getStr(R.string.meeting_connectCalendar_description)
        } else {
            ApplicationBreeze2.getStr(R.string.meeting_connectPlugin_description)
        }

        outlookFrame = findViewById(R.id.connect_calendar_outlook_frame)
        outlookTextView = findViewById(R.id.connect_calendar_outlook_text)
        outlookConnectedText = findViewById(R.id.connect_calendar_outlook_connected)
        outlookButtonFrame = findViewById(R.id.connect_calendar_outlook_button_frame)
        outlookButton = findViewById(R.id.connect_calendar_outlook_button)
        outlookPluginButton = findViewById(R.id.connect_calendar_outlook_get_plugin)

        // INVISIBLE keeps the button's space in the layout; it only becomes visible when setState
        // sees NOT_AUTHORISED for this row.
        outlookButtonFrame.setVisibility(View.INVISIBLE)
        outlookButton.setOnClickListener(this)
        outlookPluginButton.setOnClickListener(this)

        // Initial row visibility comes from phoneState; updateState applies the same capability
        // flag again from each new state.
        outlookFrame.setVisibility(if (phoneState.endpoint.capabilities.enable_connect_calendar_v1) View.VISIBLE else View.GONE)

        googleFrame = findViewById(R.id.connect_calendar_google_frame)
        googleTextView = findViewById(R.id.connect_calendar_google_text)
        googleConnectedText = findViewById(R.id.connect_calendar_google_connected)
        googleButtonFrame = findViewById(R.id.connect_calendar_google_button_frame)
        googleButton = findViewById(R.id.connect_calendar_google_button)
        googlePluginButton = findViewById(R.id.connect_calendar_google_get_plugin)

        googleButtonFrame.setVisibility(View.INVISIBLE)
        googleButton.setOnClickListener(this)
        googlePluginButton.setOnClickListener(this)

        // The Google row uses its own capability flag, independent of the Outlook one.
        googleFrame.setVisibility(if (phoneState.endpoint.capabilities.enable_app_connect_calendar_v2_google) View.VISIBLE else View.GONE)
        clickOverlaySpinner = findViewById(R.id.connect_calendar_overlay_spinner)
        clickOverlaySpinner.setVisibility(View.GONE)
    }

    override fun onResume() {
        super.onResume()
        // Subscribes to integration updates each time the screen resumes; onStop removes the
        // subscription.
        ECAPIcommands.actionIntegrationSubscribe()
    }

    override fun onStop() {
        super.onStop()
        ECAPIcommands.actionIntegrationUnsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()

        // A cancel is reported only if no connect button was pressed and neither integration
        // reports AUTHORISED, e.g. Microsoft NOT_AUTHORISED and Google UNKNOWN with no click.
        if (!connectButtonClicked && phoneState.account.integrations.microsoft.status.toInt() != Ecapi.ECAPIIntegrationStatus.AUTHORISED.getVal() && phoneState.account.integrations.google.status.toInt() != Ecapi.ECAPIIntegrationStatus.AUTHORISED.getVal()) {
            val cameFrom: String = if (fromCalendarBanner) "meetings-tab" else "account-tab"
            ECAPIcommands.actionAnalyticsConnectCalendar(cameFrom, "cancelled")
        }
    }

    override fun updateState(newState: StateDecorator?) {
        super.updateState(newState)
        // onCreate returns before the views exist when the extra is missing.
        if (newState == null || !::outlookFrame.isInitialized) {
            return
        }

        val isMicrosoftCalendarSupported: Boolean =
            newState.endpoint.capabilities.enable_connect_calendar_v1
        val isGoogleCalendarSupported: Boolean =
            newState.endpoint.capabilities.enable_app_connect_calendar_v2_google

        // With neither capability the activity is finished, but the rest of this method still runs
        // for the current state.
        if (!isMicrosoftCalendarSupported && !isGoogleCalendarSupported) {
            finish()
        }

        // Raw status numbers; -1 means no row update, any other value is used as an index into the
        // status enum.
        val microsoftCalendarIntegrationState: Int =
            newState.account.integrations.microsoft.status.toInt()
        val googleCalendarIntegrationState: Int =
            newState.account.integrations.google.status.toInt()

        if (isMicrosoftCalendarSupported) {
            outlookFrame.setVisibility(View.VISIBLE)
            // A status of -1 leaves the Outlook row as it was.
            if (microsoftCalendarIntegrationState != -1) {
                // The status number is a position in ECAPIIntegrationStatus.values(), e.g. 2
                // selects the third constant; a number outside the array throws.
                setState(
                    Ecapi.ECAPIIntegration.MICROSOFT,
                    Ecapi.ECAPIIntegrationStatus.values()
                        .get(microsoftCalendarIntegrationState.toInt())
                )
            }
        } else {
            outlookFrame.setVisibility(View.GONE)
        }

        if (isGoogleCalendarSupported) {
            googleFrame.setVisibility(View.VISIBLE)
            // -1 leaves the Google row as it was; returning here ends the method, since nothing
            // follows this block.
            if (googleCalendarIntegrationState == -1) {
                return
            }

            setState(
                Ecapi.ECAPIIntegration.GOOGLE,
                Ecapi.ECAPIIntegrationStatus.values()[googleCalendarIntegrationState.toInt()]
            )
        } else {
            googleFrame.setVisibility(View.GONE)
        }
    }

    override fun onClick(view: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        val clickedId: Int? = view?.getId()
        if (clickedId == R.id.connect_calendar_outlook_button) {
            requestLink(Ecapi.ECAPIIntegration.MICROSOFT)
        } else if (clickedId == R.id.connect_calendar_google_button) {
            requestLink(Ecapi.ECAPIIntegration.GOOGLE)
        } else if (clickedId == R.id.connect_calendar_outlook_get_plugin) {
            // Plugin buttons open a fixed URL from string resources and send no analytics.
            val url: String = getString(R.string.account_calendarSettings_outlookPlugin_url)
            openCustomTab(url)
        } else if (clickedId == R.id.connect_calendar_google_get_plugin) {
            val url: String = getString(R.string.account_calendarSettings_chromeExtension_url)
            openCustomTab(url)
        }
    }

    /**
     * Both outcomes clear the spinner first, so a fast response cancels the pending delayed show.
     */
    private val integrationLinkHandler: SimpleECAPIResponseHandler.Callback<ECAPIRespIntegrationLink?> =
        object : SimpleECAPIResponseHandler.Callback<ECAPIRespIntegrationLink?> {
            override fun onSuccess(msg: ECAPIRespIntegrationLink?) {
                clearForceSpinner()
                log(msg?.stringValue)
                // A successful reply without a URL only logs; nothing is opened.
                if (msg?.stringValue == null) {
                    return
                }

                openCustomTab(msg.stringValue)
            }

            override fun onError(msg: ECAPIRespIntegrationLink?) {
                clearForceSpinner()
                showError(msg, null)
            }
        }

    /**
     * The flag is set before the request, so even a failed or unanswered request suppresses the
     * cancel analytics in onDestroy.
     */
    private fun requestLink(integration: Ecapi.ECAPIIntegration) {
        connectButtonClicked = true
        val cameFrom: String = if (fromCalendarBanner) "meetings-tab" else "account-tab"
        // Any integration other than GOOGLE is reported as "microsoft".
        val integrationString: String =
            if (integration == Ecapi.ECAPIIntegration.GOOGLE) "google" else "microsoft"
        ECAPIcommands.actionAnalyticsConnectCalendar(cameFrom, integrationString)

        // The spinner is armed before the request is sent, so a response always finds the pending
        // flag already set.
        delayedForceSpinner()
        ECAPIcommands.requestIntegrationLink(SimpleECAPIResponseHandler(integrationLinkHandler),
            integration
        )
    }

    /**
     * The URL is passed to Uri.parse without any check of its form.
     */
    private fun openCustomTab(url: String) {
        val customTabIntent: CustomTabsIntent = CustomTabsIntent.Builder().build()
        customTabIntent.launchUrl(this@ConnectCalendar, Uri.parse(url))
    }

    /**
     * Example: a reply at 120 ms clears the flag, so the 200 ms runnable returns and no spinner
     * appears; a reply at 500 ms shows the spinner at 200 ms and hides it at 500 ms.
     */
    private fun delayedForceSpinner() {
        delayedForceSpinner = true
        tempHandler.postDelayed(
            {
                if (!delayedForceSpinner) {
                    return@postDelayed
                }

                clickOverlaySpinner.setVisibility(View.VISIBLE)
                delayedForceSpinner = false
            },
            200L
        )
    }

    private fun clearForceSpinner() {
        delayedForceSpinner = false
        clickOverlaySpinner.setVisibility(View.GONE)
    }

    /**
     * Maps one status onto one row: UNKNOWN shows the service label with the button hidden,
     * NOT_AUTHORISED shows the label with the button enabled, AUTHORISED shows the username with
     * the connected text and plugin button. Any other status or integration leaves the row
     * unchanged.
     */
    private fun setState(
        integration: Ecapi.ECAPIIntegration,
        state: Ecapi.ECAPIIntegrationStatus
    ) {
        when (integration) {
            Ecapi.ECAPIIntegration.GOOGLE -> {
                when (state) {
                    Ecapi.ECAPIIntegrationStatus.UNKNOWN -> {
                        googleTextView.text =
                            ApplicationBreeze2.getStr(R.string.meeting_calendar_googleCalendar_label)
                        googleConnectedText.setVisibility(View.GONE)
                        googlePluginButton.setVisibility(View.GONE)

                        setButtonState(googleButtonFrame, googleButton, false)
                    }

                    Ecapi.ECAPIIntegrationStatus.NOT_AUTHORISED -> {
                        googleTextView.text =
                            ApplicationBreeze2.getStr(R.string.meeting_calendar_googleCalendar_label)
                        googleConnectedText.setVisibility(View.GONE)
                        googlePluginButton.setVisibility(View.GONE)

                        setButtonState(googleButtonFrame, googleButton, true)
                    }

                    Ecapi.ECAPIIntegrationStatus.AUTHORISED -> {
                        // The username comes from phoneState, not from the state passed to
                        // updateState.
                        googleTextView.text = phoneState.account.username
                        googleConnectedText.setVisibility(View.VISIBLE)
                        googlePluginButton.setVisibility(View.VISIBLE)

                        setButtonState(googleButtonFrame, googleButton, false)
                    }

                    else -> {}
                }
            }
            Ecapi.ECAPIIntegration.MICROSOFT -> {
                when (state) {
                    Ecapi.ECAPIIntegrationStatus.UNKNOWN -> {
                        outlookTextView.text =
                            ApplicationBreeze2.getStr(R.string.meeting_calendar_msOutlook365_label)
                        outlookConnectedText.setVisibility(View.GONE)
                        outlookPluginButton.setVisibility(View.GONE)

                        setButtonState(outlookButtonFrame, outlookButton, false)
                    }

                    Ecapi.ECAPIIntegrationStatus.NOT_AUTHORISED -> {
                        outlookTextView.text =
                            ApplicationBreeze2.getStr(R.string.meeting_calendar_msOutlook365_label)
                        outlookConnectedText.setVisibility(View.GONE)
                        outlookPluginButton.setVisibility(View.GONE)

                        setButtonState(outlookButtonFrame, outlookButton, true)
                    }

                    Ecapi.ECAPIIntegrationStatus.AUTHORISED -> {
                        outlookTextView.text = phoneState.account.username
                        outlookConnectedText.setVisibility(View.VISIBLE)
                        outlookPluginButton.setVisibility(View.VISIBLE)

                        setButtonState(outlookButtonFrame, outlookButton, false)
                    }

                    else -> {}
                }
            }

            else -> {}
        }
    }

    /**
     * A disabled button is made non-clickable and non-focusable as well as INVISIBLE, so it cannot
     * be triggered while hidden and its space in the row is kept.
     */
    private fun setButtonState(buttonFrame: View, button: TextView, state: Boolean) {
        button.setClickable(state)
        button.setFocusable(state)
        buttonFrame.setVisibility(if (state) View.VISIBLE else View.INVISIBLE)
    }
}
