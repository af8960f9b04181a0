/*
 * Developer screen for editing the debug config server name and its TLS verification flag,
 * choosing whether debug options appear on the main menu, starting, uploading or discarding audio
 * recordings, picking a tunnel implementation, and deliberately crashing the app. Edits are sent
 * only as ECAPI commands. The screen shows their result when updateState delivers a new phone
 * state, which refreshes the config fields, the buttons, the recording controls and the tunnel
 * choice. The save button is enabled while the text field or TLS switch differs from the phone
 * state, and the clear button while a server name is configured. Two click handlers set
 * togglingButton around switch changes they make themselves, so onCheckedChanged skips those
 * callbacks.
 */
package com.torretia.breeze2.ui.activities;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.SLEnums;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.helpers.SettingsHelper;

public class DebugOptions extends BaseInner implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener, SettingsHelper.AlwaysShowDebugOptionsCallback {

    private MaterialButton configServerSaveButton;
    private MaterialButton configServerClearButton;
    private EditText configServerName;
    private Switch configServerVerificationSwitch;
    private TextView configServerVerificationText;
    private Switch debugOptionsSwitch;
    private TextView debugOptionsText;
    private TextView recordingStatusText;
    private MaterialButton recordingStartButton;
    private MaterialButton recordingUploadButton;
    private MaterialButton recordingDiscardButton;

    /**
     * hasChangedConfig drives the save button (editor differs from the phone state); hasConfig
     * drives the clear button (phone state has a non-empty server name).
     */
    private boolean hasChangedConfig;
    private boolean hasConfig;
    /**
     * Set after the editor is first filled from the phone state; later states then leave the
     * user's typing alone.
     */
    private boolean hasInitialisedConfig;
    private boolean hasInitialisedDebug;
    /**
     * Raised while a click handler changes a switch itself, so onCheckedChanged ignores the
     * resulting callback; a 1 ms delayed post clears it.
     */
    private boolean togglingButton;
    private RadioGroup tunnelGroup;

    @Override
    protected IECAPIListener.Choice getActivityChoice() {
        return IECAPIListener.Choice.DEBUG_OPTIONS;
    }

    @Override
    protected boolean isSignedInIrrelevant() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_options);
        findViewById(R.id.debug_back_text).setOnClickListener(this);
        findViewById(R.id.debug_crash_app).setOnClickListener(this);

        configServerSaveButton = findViewById(R.id.debug_config_save_changes);
        configServerSaveButton.setOnClickListener(this);
        configServerClearButton = findViewById(R.id.debug_config_clear);
        configServerClearButton.setOnClickListener(this);
        configServerName = findViewById(R.id.debug_config_server);
        configServerName.addTextChangedListener(this);
        configServerVerificationSwitch = findViewById(R.id.debug_config_tls_verification);
        configServerVerificationSwitch.setOnCheckedChangeListener(this);
        configServerVerificationText = findViewById(R.id.debug_config_tls_verification_text);
        // Both button flags start false, so save and clear start disabled until the first phone
        // state arrives.
        hasInitialisedConfig = false;
        hasChangedConfig = false;
        hasConfig = false;
        setConfigServerButton();
        setConfigServerClearButton();

        debugOptionsText = findViewById(R.id.debug_debug_options_text);
        debugOptionsSwitch = findViewById(R.id.debug_debug_options);
        debugOptionsSwitch.setOnCheckedChangeListener(this);

        recordingStatusText = findViewById(R.id.debug_recording_status);
        recordingStartButton = findViewById(R.id.debug_recording_start);
        recordingUploadButton = findViewById(R.id.debug_recording_stop_upload);
        recordingDiscardButton = findViewById(R.id.debug_recording_stop_discard);

        recordingStartButton.setOnClickListener(this);
        recordingDiscardButton.setOnClickListener(this);
        recordingUploadButton.setOnClickListener(this);
        // The activity passes itself as the AlwaysShowDebugOptions callback here and unregisters
        // in onDestroy; the click path below passes null and only reads the value.
        setDebugUI(SettingsHelper.getInstance().getAlwaysShowDebugOptions(this), false);

        tunnelGroup = (RadioGroup) findViewById(R.id.debug_tunnel_group);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SettingsHelper.getInstance().unregisterShowDebugOptions(this);
    }

    @Override
    public void onClick(View v) {
        logClick(v.getId());
        switch (v.getId()) {

            case R.id.debug_back_text:
                innerBackPressed();
                break;

            case R.id.debug_crash_app: {
                DialogBuilder builder = new DialogBuilder(this, "about_developer_crash_dialog");
                builder.setMessage("This will induce a crash, are you sure??");
                builder.setPositiveButton(ApplicationBreeze2.getStr(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        throw new RuntimeException("User requested a crash on the developer options page");
                    }
                });
                builder.setNegativeButton(ApplicationBreeze2.getStr(R.string.dialog_cancel), null);
                builder.show();
            }
            break;

            case R.id.debug_debug_options_text: {
                // Flips the stored setting rather than the switch; togglingButton makes
                // onCheckedChanged skip any switch change that comes back before the flag clears.
                boolean show = !SettingsHelper.getInstance().getAlwaysShowDebugOptions(null);
                SettingsHelper.getInstance().setShowDebugOptions(show);
                togglingButton = true;
                // The 1 ms post runs after the current synchronous work, so switch callbacks fired
                // during this click still see the flag set.
                getTempHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        togglingButton = false;
                    }
                }, 1);
            }
            break;

            case R.id.debug_config_save_changes: {
                // Sends the editor's current values; the buttons only settle once a phone state
                // with the new values comes back through updateState.
                ECAPICommands.get().actionDebugSetConfigServer(
                        configServerName.getText().toString(),
                        configServerVerificationSwitch.isChecked());
            }
            break;

            case R.id.debug_recording_start: {
                ECAPICommands.get().actionStartAudioRecordings();
                break;
            }

            case R.id.debug_recording_stop_discard: {
                ECAPICommands.get().actionDiscardAudioRecordings();
                break;
            }

            case R.id.debug_recording_stop_upload: {
                ECAPICommands.get().actionUploadAudioRecordings();
                break;
            }

            case R.id.debug_tunnel_default: {
                ECAPICommands.get().actionDebugSetTunnelImplementation(SLEnums.DEBUG_TUNNEL_IMPLEMENTATION.DEFAULT);
                break;
            }

            case R.id.debug_tunnel_new: {
                ECAPICommands.get().actionDebugSetTunnelImplementation(SLEnums.DEBUG_TUNNEL_IMPLEMENTATION.NEW);
                break;
            }

            case R.id.debug_tunnel_classic: {
                ECAPICommands.get().actionDebugSetTunnelImplementation(SLEnums.DEBUG_TUNNEL_IMPLEMENTATION.CLASSIC);
                break;
            }

            case R.id.debug_config_clear: {
                ECAPICommands.get().actionDebugClearConfigServer();
            }
            break;

            case R.id.debug_config_tls_verification_text: {
                boolean enabled = configServerVerificationSwitch.isChecked();
                togglingButton = true;
                // Flips the switch and its label to the opposite value, shown as "will be" because
                // it is not saved yet; the flag keeps onCheckedChanged from handling this change
                // again.
                setTLSVerificationUI(!enabled, true);
                // Recomputes hasChangedConfig from the new switch state and refreshes the save
                // button.
                updateSaveConfigButton();
                getTempHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        togglingButton = false;
                    }
                }, 1);
            }
            break;
        }
    }

    @Override
    public void updateState(StateDecorator newPhoneState) {
        super.updateState(newPhoneState);
        updateConfigOptions();
        updateConfigButtons();
        updateRecordingOptions();
        updateTunnelOptions();
    }

    private void updateTunnelOptions() {
        // The numeric option is used as an index into values(), so the value order in the phone
        // state must match the enum's declaration order.
        SLEnums.DEBUG_TUNNEL_IMPLEMENTATION implementation = SLEnums.DEBUG_TUNNEL_IMPLEMENTATION.values()[(int) phoneState.options.debug.tunnel_implementation];
        switch (implementation) {
            case DEFAULT:
                tunnelGroup.check(R.id.debug_tunnel_default);
                break;
            case CLASSIC:
                tunnelGroup.check(R.id.debug_tunnel_classic);
                break;
            case NEW:
                tunnelGroup.check(R.id.debug_tunnel_new);
                break;
        }
    }

    private void updateRecordingOptions() {
        boolean startEnabled = true;
        boolean stopEnabled = true;
        int statusColor;
        // Same ordinal lookup as for the tunnel option, so the state numbers must follow the
        // declaration order of ECAPIAudioRecordingState.
        Ecapi.ECAPIAudioRecordingState state = Ecapi.ECAPIAudioRecordingState.values()[(int) phoneState.debug.audio_recording_state];

        switch (state) {
            case RECORDING:
                startEnabled = false;
                statusColor = getResources().getColor(R.color.opaque_red);
                break;
            case DISABLED:
                startEnabled = false;
                stopEnabled = false;
                statusColor = getResources().getColor(R.color.black_87);
                break;
            case IDLE:
                stopEnabled = false;
                statusColor = getResources().getColor(R.color.black_87);
                break;
            // Any state other than RECORDING, DISABLED or IDLE disables both actions and shows the
            // status in green.
            default:
                startEnabled = false;
                stopEnabled = false;
                statusColor = getResources().getColor(R.color.opaque_green);
                break;
        }

        recordingStatusText.setTextColor(statusColor);
        recordingStatusText.setText("Recording status is " + state);

        setEnabledButton(recordingStartButton, startEnabled, R.color.opaque_red);
        // Upload and discard share stopEnabled; when enabled, start and upload are tinted red and
        // discard green.
        setEnabledButton(recordingUploadButton, stopEnabled, R.color.opaque_red);
        setEnabledButton(recordingDiscardButton, stopEnabled, R.color.opaque_green);
    }

    private void updateConfigOptions() {
        // Only the first phone state fills the editor. The setText here runs before the flag is
        // set, so afterTextChanged ignores it.
        if (hasInitialisedConfig) {
            return;
        }
        configServerName.setText(phoneState.options.debug.config_server_fqdn);
        setTLSVerificationUI(phoneState.options.debug.tls_verification, false);
        hasInitialisedConfig = true;
    }

    private void updateConfigButtons() {
        updateClearConfigButton();
        updateSaveConfigButton();
    }

    /**
     * speculative picks "will be" for an unsaved change and "is" for the phone's current value; a
     * disabled state is shown in red.
     */
    private void setTLSVerificationUI(boolean verification, boolean speculative) {
        configServerVerificationSwitch.setChecked(verification);
        configServerVerificationText.setTextColor(getResources().getColor(
                verification ? R.color.opaque_black : R.color.opaque_red));
        String arrow = speculative ? "will be" : "is";
        configServerVerificationText.setText(verification ? "Config server TLS verification " + arrow + " enabled" :
                "Config server TLS verification " + arrow + " DISABLED!");
    }

    /**
     * Disabled buttons get a faint grey tint and grey text whatever bgColor is passed.
     */
    private void setEnabledButton(MaterialButton button, boolean enabled, int bgColor) {
        button.setEnabled(enabled);
        ColorStateList bg = enabled ? ContextCompat.getColorStateList(this, bgColor) :
                ContextCompat.getColorStateList(this, R.color.black_12);
        int textColor = enabled ? getResources().getColor(R.color.opaque_bright_white) :
                getResources().getColor(R.color.black_26);
        button.setBackgroundTintList(bg);
        button.setTextColor(textColor);
    }

    private void setDebugUI(boolean debugOptions, boolean speculative) {
        debugOptionsSwitch.setChecked(debugOptions);
        debugOptionsText.setText(debugOptions ? "Debug options will appear on the main menu" : "Debug options are hidden");
    }

    @Override
    public void innerBackPressed() {
        // Unprovisioned phones go to email activation instead of taking the normal back
        // navigation.
        if (phoneState.isProvisioned()) {
            super.innerBackPressed();
        } else {
            switchActivity(IECAPIListener.Choice.ACTIVATE_EMAIL);
        }
    }

    @Override
    public void onAlwaysShowDebugOptions(boolean show) {
        setDebugUI(show, false);
        hasInitialisedDebug = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Ignores text changes before the editor has been filled from the phone state.
        if (!hasInitialisedConfig) {
            return;
        }
        updateSaveConfigButton();
    }

    private void updateSaveConfigButton() {
        // Before the first valid phone state there is nothing to compare against, so the button
        // keeps its current state.
        if (phoneState == null || !phoneState.isValid()) {
            return;
        }
        boolean changed;
        // Example: the phone state has an empty name with verification on; typing one character
        // makes changed true and enables save, and deleting it makes changed false and disables
        // save again.
        changed = !phoneState.options.debug.config_server_fqdn.equals(configServerName.getText().toString())
                || phoneState.options.debug.tls_verification != configServerVerificationSwitch.isChecked();
        // The button is only redrawn when the flag actually flips.
        if (changed == hasChangedConfig) {
            return;
        }
        hasChangedConfig = changed;
        setConfigServerButton();
    }

    private void updateClearConfigButton() {
        boolean original = hasConfig;
        // The earlier value of hasConfig is kept so that only a change between "configured" and
        // "not configured" does any work below.
        if (phoneState.options.debug.config_server_fqdn.length() > 0) {
            hasConfig = true;
        } else {
            hasConfig = false;
            if (original) {
                // When the phone drops its configured server, the editor is emptied too, but only
                // on that change, not on every empty state.
                configServerName.setText("");
            }
        }
        if (original == hasConfig) {
            return;
        }
        // On such a change the TLS switch is reset to the phone's value if it differs, shown as
        // current rather than speculative.
        if (phoneState.options.debug.tls_verification != configServerVerificationSwitch.isChecked()) {
            setTLSVerificationUI(phoneState.options.debug.tls_verification, false);
        }
        setConfigServerClearButton();
    }

    private void setConfigServerButton() {
        setEnabledButton(configServerSaveButton, hasChangedConfig, R.color.starleafblue);
    }

    private void setConfigServerClearButton() {
        setEnabledButton(configServerClearButton, hasConfig, R.color.starleafblue);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips callbacks caused by the click handlers' own switch changes.
        if (togglingButton) {
            return;
        }

        // Runs for both switches; only the TLS switch and text field affect the comparison, so a
        // debug-options toggle leaves the save button as it is.
        updateSaveConfigButton();

        if (buttonView == configServerVerificationSwitch) {
            setTLSVerificationUI(configServerVerificationSwitch.isChecked(), true);
        } else if (buttonView == debugOptionsSwitch) {
            SettingsHelper.getInstance().setShowDebugOptions(debugOptionsSwitch.isChecked());
        } else {
            // Any other CompoundButton wired to this listener throws, so each new switch needs its
            // own branch here.
            throw new IllegalArgumentException("Unknown button " + buttonView);
        }
    }
}
