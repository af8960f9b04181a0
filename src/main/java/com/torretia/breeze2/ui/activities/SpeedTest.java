package com.torretia.breeze2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIResponse;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

/**
 * Runs the engine's network bandwidth test ("bandwidth_test") and shows the measured receive and
 * send bandwidths. The test runs in the engine; its progress and results come back in the
 * options.network part of the phone state.
 */
public class SpeedTest extends BaseInner implements View.OnClickListener, SimpleECAPIResponseHandler.Callback<ECAPIResponse> {

	private View startButton;
	private View progress;
	private TextView status;
	private TextView download;
	private TextView upload;

	/**
	 * True from the request until its reply; the state's test_running takes over from there.
	 */
	private boolean requesting;

	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.SPEED_TEST;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_test);
		setTitle(R.string.speed_test_title);

		status = (TextView) findViewById(R.id.speed_test_status);
		download = (TextView) findViewById(R.id.speed_test_download);
		upload = (TextView) findViewById(R.id.speed_test_upload);
		progress = findViewById(R.id.speed_test_progress);
		startButton = findViewById(R.id.speed_test_start);
		startButton.setOnClickListener(this);

		updateViews();
	}

	@Override
	public void updateState(StateDecorator newPhoneState) {
		super.updateState(newPhoneState);
		updateViews();
	}

	@Override
	public void onClick(View view) {
		logClick(view.getId());
		if (view.getId() == R.id.speed_test_start) {
			startTest();
		}
	}

	private void startTest() {
		log("Starting bandwidth test");
		// Set before the request so the button disables at once.
		requesting = true;
		updateViews();
		ECAPIcommands.requestBandwidthTest(new SimpleECAPIResponseHandler<>(this));
	}

	@Override
	public void onSuccess(ECAPIResponse response) {
		requesting = false;
		updateViews();
	}

	@Override
	public void onError(ECAPIResponse response) {
		requesting = false;
		updateViews();
		showError(response, null);
	}

	private void updateViews() {
		// Views are not bound yet when a state update arrives before onCreate has set the layout.
		if (status == null) {
			return;
		}
		ECAPIPhoneState.Options.Network network = phoneState.options.network;
		// requesting covers the gap between the request and the engine setting test_running, so
		// the button cannot start a second test.
		boolean running = requesting || network.test_running;
		// Zero for both bandwidths means no test result yet.
		boolean hasResult = network.receive_bandwidth > 0 || network.send_bandwidth > 0;

		progress.setVisibility(running ? View.VISIBLE : View.GONE);
		startButton.setEnabled(!running);
		if (running) {
			status.setText(R.string.speed_test_running);
		} else if (hasResult) {
			status.setText(R.string.speed_test_done);
		} else {
			status.setText(R.string.speed_test_description);
		}

		// Results of an earlier test stay up until the new one finishes.
		if (hasResult && !running) {
			download.setText(formatBandwidth(network.receive_bandwidth, network.receive_bandwidth_max_display));
			upload.setText(formatBandwidth(network.send_bandwidth, network.send_bandwidth_max_display));
		} else if (!hasResult) {
			download.setText(R.string.speed_test_no_result);
			upload.setText(R.string.speed_test_no_result);
		}
	}

	/**
	 * Bandwidths are taken to be in kbit/s. At or beyond the engine's display maximum only "over
	 * the maximum" is shown, as the test cannot measure above it.
	 */
	private static String formatBandwidth(long kbps, long maxDisplay) {
		// A maxDisplay of zero or less means there is no cap. For example, 25000 kbit/s is passed
		// to the string as 25.0 Mbit/s.
		if (maxDisplay > 0 && kbps >= maxDisplay) {
			return ApplicationBreeze2.getStr(R.string.speed_test_over_max, maxDisplay / 1000f);
		}
		return ApplicationBreeze2.getStr(R.string.speed_test_mbps, kbps / 1000f);
	}
}
