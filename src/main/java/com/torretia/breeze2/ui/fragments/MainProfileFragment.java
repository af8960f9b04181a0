/*
 * Shows the user's own profile as a contact info screen in profile mode, with avatar, name,
 * presence and a menu of account actions. onCreateView links each menu row's clicks to this
 * fragment, and onClick forwards them by view id to the host FragmentListener set in onAttach.
 * Avatar data and a name that arrive before the views exist are kept in fields and applied when
 * the views are created. updateState shows or hides the plan, basic badge, voicemail greeting and
 * calendar rows from phone state. The debug options row follows a SettingsHelper setting, whose
 * callback is unregistered in onDestroy.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.PresenceIcon;
import com.torretia.breeze2.ui.helpers.SettingsHelper;

public class MainProfileFragment extends ContactInfoFragment
	implements SettingsHelper.AlwaysShowDebugOptionsCallback
{
	/**
	 * Set in onAttach when the host implements FragmentListener, and null after onDetach.
	 */
	MainProfileFragment.FragmentListener mainView;
	private AvatarViews avatarViews;
	private AvatarData avatarData;
	private String name;
	private PresenceIcon presenceIcon;
	private TextView nameView;
	private View basicIcon;
	private View speedTestButton;
	private View voicemailButton;
	private View changeAvatarButton;
	private View currentPlanOption;
	private View connectCalendarOption;
	private View debugOptions;

	/**
	 * Actions the host performs for menu rows and avatar taps. onClick dispatches to these by view
	 * id.
	 */
	public interface FragmentListener {
		void onAccountManagement();
		void onShowSetAvatar();
		void onSendFeedback();
		void onLogOut();
		void onSpeedTest();
		void onSupport();
		void onShowWallpaper();
		void onShowPlan();
		void onAbout();
		void onCallVoicemailChangeGreeting();
		void onDebugOptions();
        void onInviteGuest();
        void onCalendar(boolean out_of_meeting);

		void switchDisplayAvatar(String uuid, boolean isProfile);

		void onSetDND();
	}


	public MainProfileFragment() {
		super();
		// Profile mode is set in the constructor, before any view is created.
		setProfileMode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = super.onCreateView( inflater, container, savedInstanceState);
		View avatarHolder = v.findViewById(R.id.contact_detail_avatar);
		avatarHolder.setVisibility(View.VISIBLE);

		avatarViews = new AvatarViews(v, AvatarViews.Size.LARGE);
		basicIcon = v.findViewById(R.id.contact_upgrade_basic_background);
		// Applies avatar data that arrived before the view existed. Otherwise it creates an empty
		// object for onAvatarData to fill.
		if (avatarData!=null)
			avatarViews.set(avatarData);
		else
			avatarData = new AvatarData();

		// A profile can change the avatar.
		avatarViews.setOnClickListener(this);

		presenceIcon = new PresenceIcon( (ImageView) v.findViewById(R.id.avatar_online_status), true );

		nameView = (TextView) v.findViewById(R.id.contact_detail_name);
		// Shows a name stored by setName before the view existed, otherwise hides the row.
		if (name!=null)
		{
			nameView.setText(name);
			nameView.setVisibility(View.VISIBLE);
		}else{
			nameView.setVisibility(View.GONE);
		}


		LinearLayout menuDetail = (LinearLayout) v.findViewById(R.id.contact_detail_menu);


		menuDetail.setVisibility(View.VISIBLE);

		View accountSettings = v.findViewById(R.id.contact_layout_settings);
		accountSettings.setOnClickListener(this);

		View sendFeedback = v.findViewById(R.id.contact_layout_send_feedback);
		sendFeedback.setOnClickListener(this);

		View about = v.findViewById(R.id.contact_layout_about);
		about.setOnClickListener(this);


		View logOut = v.findViewById(R.id.contact_layout_log_out);
		logOut.setOnClickListener(this);

		View support = v.findViewById(R.id.contact_layout_support);
		support.setOnClickListener(this);

		View greeting = v.findViewById(R.id.contact_layout_change_greeting);
		greeting.setOnClickListener( this );

		View invite = v.findViewById(R.id.contact_layout_invite);
		invite.setOnClickListener( this );

		View wallpaper = v.findViewById(R.id.contact_layout_chat_wallpaper);
		wallpaper.setOnClickListener( this );

		// This local shares its name and id with the field set below. Only the field is used for
		// visibility.
		View debugOptions = v.findViewById(R.id.contact_layout_debug_options);
		debugOptions.setOnClickListener( this );


		speedTestButton = v.findViewById(R.id.contact_layout_speed_test);
		speedTestButton.setOnClickListener(this);


		changeAvatarButton = v.findViewById(R.id.contact_account_change_avatar);
		changeAvatarButton.setOnClickListener(this);

		currentPlanOption = v.findViewById(R.id.contact_layout_plan);
		currentPlanOption.setOnClickListener(this);

        connectCalendarOption = v.findViewById(R.id.contact_layout_calendar);
        connectCalendarOption.setOnClickListener(this);

		this.debugOptions = v.findViewById(R.id.contact_layout_debug_options);
		// Passes this fragment as the callback for the setting. onDestroy unregisters it.
		this.debugOptions.setVisibility(SettingsHelper.getInstance().getAlwaysShowDebugOptions(this) ? View.VISIBLE : View.GONE);

		// Same row as the greeting option, kept so updateState can hide it when greetings cannot
		// be recorded.
		voicemailButton = v.findViewById(R.id.contact_layout_change_greeting);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	public static MainFragment newInstance() {
		// Returns a MainProfileWrapperFragment rather than this class.
		return new MainProfileWrapperFragment();
	}


	@Override
	protected void onAvatarData(AvatarData newAvatarData) {
		log("onAvatarData(" + newAvatarData + ")");
		// Copies into the held object, so the data survives until views exist. The views are
		// updated only once created.
		if (avatarData==null) avatarData = new AvatarData();
		avatarData.set(newAvatarData);
		if(avatarViews!=null) {
		    avatarViews.set(avatarData);
        }

		log("End onAvatarData");
	}

	@Override
	protected void setName(String name) {
		log("Name: "+Logger.redact(name));
		// Null or empty names are ignored, keeping the previous name.
		if (name!=null&&!name.isEmpty()) {
			this.name=name;
			if (nameView != null)
			{
				nameView.setText(name);
				nameView.setVisibility(View.VISIBLE);
			}
		}
	}

    @Override
    public void onStop() {
        super.onStop();
    }


	@Override
	public void onAlwaysShowDebugOptions(boolean alwaysShowDebugOptions) {
		this.debugOptions.setVisibility(alwaysShowDebugOptions ? View.VISIBLE : View.GONE);
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener is only logged, and mainView stays null.
            mainView = (FragmentListener) context;
        } catch (ClassCastException e) {
            loge("ContactInfoFragment must be attached to a " + FragmentListener.class.getCanonicalName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainView = null;
    }

	@Override
	public void onClick( View v ) {
		final int id = v.getId();
		logClick( id );
		switch (id) {
            case R.id.contact_account_change_avatar:
                mainView.onShowSetAvatar();
                break;
			case R.id.contact_layout_settings:
				mainView.onAccountManagement();
				break;
            case R.id.contact_layout_calendar:
                mainView.onCalendar( false );
                break;
            case R.id.contact_layout_send_feedback:
				mainView.onSendFeedback();
				break;
			case R.id.contact_layout_log_out:
				mainView.onLogOut();
				break;
			case R.id.contact_layout_speed_test:
				mainView.onSpeedTest();
				break;
			case R.id.contact_layout_invite:
				mainView.onInviteGuest();
				break;
			case R.id.contact_layout_chat_wallpaper:
				mainView.onShowWallpaper();
				break;
			case R.id.contact_layout_about:
				mainView.onAbout();
				break;
			case R.id.contact_layout_change_greeting:
				mainView.onCallVoicemailChangeGreeting();
				break;
			case R.id.contact_layout_debug_options:
				mainView.onDebugOptions();
				break;

			case R.id.avatar_backdrop:
			case R.id.avatar_profile_picture:
			case R.id.avatar_icon:
			case R.id.avatar_text:
			case R.id.avatar_online_status: {
				// Any avatar part switches to the loaded avatar's uuid, if there is one, and then
				// passes the tap to the base class.
				String avatarUUID = this.avatarViews.getLoadedTarget();
				if (avatarUUID != null) mainView.switchDisplayAvatar(avatarUUID, false);
				super.onClick( v );
			} break;
			case R.id.contact_layout_plan:
				mainView.onShowPlan();
				break;
			case R.id.contact_layout_support:
				mainView.onSupport();
				break;
			default:
				super.onClick( v );
				break;
		}

	}

	@Override
	public void updateState(StateDecorator newPhoneState)
	{
		super.updateState( newPhoneState);
		// The plan row shows when the plan has a name or the organisation is a guest one. An empty
		// name with guest false hides it.
		boolean showPlan = !phoneState.account.plan.name.isEmpty() || phoneState.account.org.guest;
		currentPlanOption.setVisibility( (showPlan) ? View.VISIBLE : View.GONE);
		// Depends on views created in onCreateView.
		basicIcon.setVisibility(phoneState.account.plan.show_basic_lozenge ? View.VISIBLE : View.GONE);
		presenceIcon.set(newPhoneState.getSelfPresence());
		voicemailButton.setVisibility( phoneState.account.can_record_voicemail_greeting ? View.VISIBLE : View.GONE );
        // Needs the future meetings capability plus either the v1 or the Google v2 calendar
        // connection.
        boolean connectCalendar = phoneState.endpoint.capabilities.app_show_future_meetings_v1
                && (phoneState.endpoint.capabilities.enable_connect_calendar_v1 || phoneState.endpoint.capabilities.enable_app_connect_calendar_v2_google);
        connectCalendarOption.setVisibility( (connectCalendar) ? View.VISIBLE : View.GONE);
	}

    @Override
	public String getContactUserUID() {
		// In profile mode the contact is the signed-in account's own user.
		return phoneState.account.user_uid;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// avatarViews is null if no view was ever created.
		if (avatarViews!=null) avatarViews.cleanup();
		SettingsHelper.getInstance().unregisterShowDebugOptions(this);
	}
}
