/*
 * Decodes the phone's state from one JSON object into a tree of public fields. parse first hands
 * the root to the counter base class, then to each section in a fixed sequence. Each section looks
 * up its own named sub-object in that root and fills its fields. Nested classes repeat this one
 * level down; for example, account passes its object on to org, plan, links, dnd and integrations.
 * Fields are overwritten in place on each call, so one instance is reused across updates. Several
 * sections return early when their key is absent, which leaves their earlier values in place.
 */
package com.torretia.breeze2.ecapi;

import com.torretia.breeze2.ecapi.exports.Ecapi;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

public class ECAPIPhoneState extends ECAPIStateBase_Counter
{
	public static final int COUNTER_UNSET = -1;
	/**
	 * Each section object is created once along with the state, and parse refills it rather than
	 * replacing it. A reference taken to a section therefore keeps showing the values from the
	 * latest parse.
	 */
	public Audio audio = new Audio();
	public Calls calls = new Calls();
	public DeviceSelection device_selection = new DeviceSelection();
	public Endpoint endpoint = new Endpoint();
	public IM im = new IM();
	public CloudContacts cloud_contacts = new CloudContacts();
	public Line line = new Line();
	public Provisioning provisioning = new Provisioning();
	public ScheduledConferences scheduled_conferences = new ScheduledConferences();
	public Setup setup = new Setup();
	public Version version = new Version();
	public Video video = new Video();
	public Account account = new Account();
	public Time time = new Time();
	public Notifications notifications = new Notifications();
	public Options options = new Options();
	public Debug debug = new Debug();

	public void parse(JSONObject root) {
		// The counter base class receives the whole root before any section is read.
		super.parse(root);

		// Every section gets the full root and extracts its own key. None of these calls reads
		// another section's fields, so their sequence does not change the decoded values.
		audio.parse(root);
		calls.parse(root);
		device_selection.parse(root);
		endpoint.parse(root);
		im.parse(root);
		cloud_contacts.parse(root);
		line.parse(root);
		provisioning.parse(root);
		scheduled_conferences.parse(root);
		setup.parse(root);
		version.parse(root);
		video.parse(root);
		account.parse(root);
		time.parse(root);
		notifications.parse(root);
		options.parse(root);
		debug.parse(root);
	}

	/**
	 * Top-level debug section. Its base class is given the whole root, and only
	 * audio_recording_state is read from the "debug" sub-object.
	 */
	static public class Debug extends ECAPIResponse {
		public long audio_recording_state;

		public void parse(JSONObject root) {
			super.parse(root);

			JSONObject debug = getObj(root, "debug");
			audio_recording_state = getLongNoDebug(debug, "audio_recording_state");
		}

	}

	/**
	 * The options section's base class gets the whole root. network and debug then each receive
	 * the "options" object and look up their own child key inside it.
	 */
	static public class Options extends ECAPIStateBase_Counter {
		public final Network network = new Network();
		/**
		 * Inside Options the name Debug means Options.Debug, which hides the outer
		 * ECAPIPhoneState.Debug. This field therefore reads options.debug and not the top-level
		 * debug key.
		 */
		public final Debug debug = new Debug();

		public void parse(JSONObject root) {
			super.parse(root);

			JSONObject options = getObj(root, "options");
			network.parse(options);
			debug.parse(options);
		}

		/**
		 * Reads bandwidth and test flags from options.network. Its base class is handed the
		 * options object, not the network child.
		 */
		static public class Network extends ECAPIResponse {
			public boolean test_running;
			public long receive_bandwidth;
			public long send_bandwidth;
			public long media_availability;
			public long receive_bandwidth_max_display;
			public long send_bandwidth_max_display;

			public void parse(JSONObject root) {
				super.parse(root);

				JSONObject network = getObj(root, "network");
				test_running = getBoolean(network, "test_running");
				receive_bandwidth = getLong(network, "receive_bandwidth");
				send_bandwidth = getLong(network, "send_bandwidth");
				media_availability = getLong(network, "media_availability");
				receive_bandwidth_max_display = getLong(network, "receive_bandwidth_max_display");
				send_bandwidth_max_display = getLong(network, "send_bandwidth_max_display");
			}
		}

		/**
		 * Reads the nested options.debug values. Its base class sees the options object that
		 * encloses them.
		 */
		static public class Debug extends ECAPIResponse {
			public String config_server_fqdn;
			public boolean tls_verification;
			public long tunnel_implementation;

			public void parse(JSONObject root) {
				super.parse(root);

				JSONObject debug = getObj(root, "debug");
				config_server_fqdn = getStrNoDebug(debug, "config_server_fqdn");
				tls_verification = getBooleanNoDebug(debug, "tls_verification");
				tunnel_implementation = getLongNoDebug(debug, "tunnel_implementation");
			}
		}
	}

	static public class Notifications extends ECAPIStateBase_Counter {
		public long change_seq;

		public void parse(JSONObject root) {
			// The sub-object is looked up before the base parse runs, but the base class still
			// receives the whole root. Only change_seq comes from the notifications object.
			JSONObject notifications = getObj(root, "notifications");
			super.parse(root);
			change_seq = getLong(notifications, "change_seq");
		}
	}

	static public class Time extends ECAPIStateBase_Counter {
		/**
		 * A non-static inner class, so each DateTime belongs to a Time instance. It is built by
		 * Time's field initializer. Its base class gets the time object, and day_of_year is read
		 * from the date_time child.
		 */
		public class DateTime extends ECAPIResponse {
			public long day_of_year;

			public void parse(JSONObject root) {
				JSONObject date_time = getObj(root, "date_time");
				super.parse(root);
				day_of_year = getLong(date_time, "day_of_year");
			}
		}

		public DateTime date_time = new DateTime();

		public void parse(JSONObject root) {
			JSONObject time = getObj(root, "time");

			// Unlike Notifications, the base class here is given the time sub-object rather than
			// the root.
			super.parse(time);

			date_time.parse(time);
		}
	}

	static public class Video extends ECAPIStateBase_Counter {
		public boolean mute;
		public long pc_share_status;
		public boolean adjunct_attached;

		public void parse(JSONObject root) {
			JSONObject videoState = getObj(root, "video");

			// The base class receives the video object, and mute, share status and adjunct flag
			// are read from that same object.
			super.parse(videoState);

			mute = getBoolean(videoState,"mute");
			pc_share_status = getLongNoDebug(videoState,"pc_share_status");
			adjunct_attached = getBoolean(videoState,"adjunct_attached");
		}
	}

	static public class Version extends ECAPIStateBase_Counter {
		/**
		 * These defaults ("" and -1) are what readers see until the first parse of a version
		 * object.
		 */
		public String build_stamp = "";
		public String version_string = "";
		public long revision = -1;

		public void parse(JSONObject root) {
			JSONObject versionState = getObj(root, "version");

			super.parse(versionState);

			build_stamp = getStr(versionState, "build_stamp");
			version_string = getStr(versionState, "version_string");
			revision = getLong(versionState, "revision");
		}
	}

	static public class Setup extends ECAPIStateBase_Counter {
		public boolean network_up;
		public boolean provisioned;
		public boolean upgraded;
		public boolean evsip_connected;
		public long status;
		public boolean out_of_date;
		public String upgrade_error = "";

		public void parse(JSONObject root) {
			JSONObject setupState = getObj(root, "setup");

			// The base class gets the setup object, and the status flags below are all read from
			// it.
			super.parse(setupState);

			network_up = getBoolean(setupState, "network_up");
			provisioned = getBoolean(setupState, "provisioned");
			upgraded = getBoolean(setupState, "upgraded");
			evsip_connected = getBoolean(setupState, "evsip_connected");
			status = getLong(setupState, "status");

			// The assignment inside the condition stores out_of_date and tests it in one step.
			// upgrade_error is refreshed only when the flag is true. After a parse with true and
			// an error text, a later parse with false keeps that text.
			if( (out_of_date = getBoolean(setupState, "out_of_date")) ) {
				upgrade_error = getStr(setupState, "upgrade_error");
			}
		}
	}

	static public class ScheduledConferences extends ECAPIStateBase_Counter {
		/**
		 * Both this class and its Subscription return early when their key is missing. In that
		 * case the base parse is skipped and earlier values stay in place.
		 */
		public static class ConferenceList extends ECAPIStateBase {
			static public class Subscription extends ECAPIStateBase {
				public long start;
				public long end;

				public void parse(JSONObject root) {
					JSONObject subscription = getObjNoDebug(root, "subscription");

					if (subscription == null) return;

					// The base class is given the subscription object itself. start and end come
					// from it as well.
					super.parse(subscription);

					start = getLong(subscription, "start");
					end = getLong(subscription, "end");
				}
			}

			public long status;
			public long change_seq;
			/**
			 * Parsed from inside the conference_list object, so a subscription is only read when
			 * conference_list exists.
			 */
			public Subscription subscription = new Subscription();
			public boolean supports_non_sl_video_meetings;
			public boolean supports_non_video_meetings;

			public void parse(JSONObject root) {
				JSONObject conference_list = getObjNoDebug(root, "conference_list");

				if (conference_list == null) return;

				super.parse(conference_list);
				status = getLong(conference_list, "status");
				change_seq = getLong(conference_list, "change_seq");
				subscription.parse(conference_list);
				supports_non_sl_video_meetings = getBooleanNoDebug(conference_list, "supports_non_sl_video_meetings");
				supports_non_video_meetings = getBooleanNoDebug(conference_list, "supports_non_video_meetings");
			}
		}

		/**
		 * One scheduled conference. It can be built empty and then parsed, or copied from another
		 * instance through the copy constructor.
		 */
		static public class Conference extends ECAPIStateBase {
			public long id;
			public long state;
			public String name;
			public long start_time, end_time;
			public boolean visible;
			public String dn;

			public long conversation_id;
			public String uid;
			public long occur_id;
			public long detail_change_sequence;
			public long type;
			public long flags, mode;
			public String dn_formatted;
			public boolean can_edit;

			public Conference() {
			}

			/**
			 * Copies every field of conf through clone. Strings are shared by reference, and since
			 * Java strings are immutable this does not tie the two objects together.
			 */
			public Conference(Conference conf) {
				clone(conf);
			}

			/**
			 * An overload taking a Conference, not an override of Object.clone. It copies the
			 * sixteen declared fields one by one. A field added to this class must be added here
			 * as well as in parse, or copies will miss it.
			 */
			public void clone(Conference conf) {
				this.id = conf.id;
				this.state = conf.state;
				this.name = conf.name;
				this.start_time = conf.start_time;
				this.end_time = conf.end_time;
				this.visible = conf.visible;
				this.dn = conf.dn;
				this.conversation_id = conf.conversation_id;
				this.uid = conf.uid;
				this.occur_id = conf.occur_id;
				this.detail_change_sequence = conf.detail_change_sequence;
				this.type = conf.type;
				this.flags = conf.flags;
				this.mode = conf.mode;
				this.dn_formatted = conf.dn_formatted;
				this.can_edit = conf.can_edit;
			}

			/**
			 * The base class receives the conference's own object. id, state and the two times use
			 * getLong; every other field uses a NoDebug getter.
			 */
			public void parse(JSONObject conf) {
				super.parse(conf);
				this.id = getLong(conf, "id");
				this.state = getLong(conf, "state");
				this.name = getStrNoDebug(conf, "name");
				this.start_time = getLong(conf, "start_time");
				this.end_time = getLong(conf, "end_time");
				this.visible = getBooleanNoDebug(conf, "visible");
				this.dn = getStrNoDebug(conf, "dn");
				this.dn_formatted = getStrNoDebug(conf, "dn_formatted");
				this.conversation_id = getLongNoDebug(conf, "conversation_id");
				this.uid = getStrNoDebug(conf, "uid");
				this.occur_id = getLongNoDebug(conf, "occur_id");
				this.detail_change_sequence = getLongNoDebug(conf, "detail_change_sequence");
				this.type = getLongNoDebug(conf, "type");
				this.flags = getLongNoDebug(conf, "flags");
				this.mode = getLongNoDebug(conf, "mode");
				this.can_edit = getBooleanNoDebug(conf, "can_edit");
			}
		}

		/**
		 * Initial capacity two; a Vector grows as entries are added. populateList fills it from
		 * the "list" key, using Conference as the element type.
		 */
		public Vector<Conference> list = new Vector<>(2);
		public ConferenceList conference_list = new ConferenceList();

		public void parse(JSONObject root) {
			JSONObject conferences = getObj(root, "scheduled_conferences");

			// The base class gets the scheduled_conferences object. The list and conference_list
			// are then both read from that same object.
			super.parse(conferences);

			populateList("list", conferences, list, Conference.class);

			conference_list.parse(conferences);
		}
	}

	static public class Provisioning extends ECAPIStateBase_Counter {
		/**
		 * The base classes of Pasta and of UserError receive the enclosing object (provisioning
		 * and pasta respectively), not their own key. Their fields are read from the child object
		 * they look up.
		 */
		static public class Pasta extends ECAPIResponse {
			static public class UserError extends ECAPIResponse {
				public long error;
				public long counter;

				@Override
				public void parse(JSONObject root) {

					JSONObject user_error = getObj(root, "user_error");

					super.parse(root);

					error = getLong(user_error, "error");
					counter = getLong(user_error, "counter");
				}
			}

			public long page;
			public long network_status;
			public boolean phone_number_required;
			public String old_display_name = "";
			public String old_first_name = "";
			public String old_second_name = "";
			public String old_phone_number = "";
			public String old_org_name = "";
			public boolean can_rejoin_mom = false;
			public boolean old_display_name_still_loading = false;
			public long launch_status;
			/**
			 * Parsed from inside the pasta object after pasta's own fields, so its error and
			 * counter come from pasta.user_error.
			 */
			public UserError user_error =  new UserError();

			public void parse(JSONObject root) {
				JSONObject pasta = getObj(root, "pasta");

				super.parse(root);

				page = getLong(pasta, "page");
				network_status = getLong(pasta, "network_status");
				phone_number_required = getBooleanNoDebug(pasta, "phone_number_required");
				old_first_name = getStrNoDebug(pasta, "old_first_name");
				old_second_name = getStrNoDebug(pasta, "old_second_name");
				old_phone_number = getStrNoDebug(pasta, "old_phone_number");
				old_org_name = getStrNoDebug(pasta, "old_org_name");
				can_rejoin_mom = getBooleanNoDebug(pasta, "can_rejoin_mom");
				old_display_name_still_loading = getBooleanNoDebug(pasta, "old_display_name_still_loading");
				// old_display_name is read after old_display_name_still_loading, and the field
				// order here does not affect the values stored.
				old_display_name = getStrNoDebug(pasta, "old_display_name");
				launch_status = getLong(pasta, "launch_status");

				user_error.parse(pasta);
			}
		}
		public String password_reset_link = "";
		public String username = "";
		public String org_name = "";
		public long type;
		public long status;
		public long error;
		public long active_reason;
		public Pasta pasta = new Pasta();

		public void parse(JSONObject root) {
			JSONObject provisioning = getObj(root, "provisioning");

			// The provisioning object feeds the base class, the fields below, and pasta, which
			// looks up its own child inside it.
			super.parse(provisioning);

			password_reset_link = getStr(provisioning, "password_reset_link");
			org_name = getStrNoDebug(provisioning, "org_name");
			status = getLong(provisioning, "status");
			type = getLong(provisioning, "type");
			error = getLongNoDebug(provisioning, "error");
			active_reason = getLongNoDebug(provisioning, "active_reason");
			username = getStrNoDebug(provisioning, "username");

			pasta.parse(provisioning);
		}
	}

	public static class Line extends ECAPIStateBase_Counter {
		public long id;
		public String legacy_uri = "";
		public String name = "";
		public String number = "";
		public String uri = "";
		public String initials = "";
		public long colour;
		public ECAPIRespAvatar avatar = new ECAPIRespAvatar();

		/**
		 * Clears the identity fields to 0 or "". avatar is not touched, so it keeps whatever it
		 * last parsed.
		 */
		void reset() {
			id = 0;
			legacy_uri = "";
			name = "";
			number = "";
			uri = "";
			initials = "";
			colour = 0;
		}

		public void parse(JSONObject root) {
			JSONObject line = getObj(root, "line");

			super.parse(line);

			// A line object with fewer than four keys clears the fields through reset and stops.
			// With three keys the fields are cleared; with four or more every field and the avatar
			// are read. A null line skips this branch, and the getters below receive null.
			if( line != null && line.length() < 4 ) {
				reset();
				return;
			}

			id = getLong(line, "id");
			legacy_uri = getStr(line, "legacy_uri");
			name = getStr(line, "name");
			number = getStr(line, "number");
			uri = getStr(line, "uri");
			initials = getStrNoDebug(line, "initials");
			colour = getLongNoDebug(line, "colour");
			avatar.parse(line);
		}

	}

	public static class CloudContacts extends ECAPIStateBase_Counter {
		/**
		 * Stays -1 until a cloud_contacts object has been seen at least once.
		 */
		public long change_sequence = -1;

		public void parse(JSONObject root) {
			JSONObject cloud_contacts = getObjNoDebug(root, "cloud_contacts");

			// Missing key: return before the base parse, so both the counter state and
			// change_sequence keep their previous values.
			if (cloud_contacts == null) {
				return;
			}

			super.parse(cloud_contacts);

			change_sequence = getLong(cloud_contacts, "change_sequence");
		}
	}

	public static class IM extends ECAPIStateBase_Counter {
		/**
		 * One conversation entry. Its id is read as a string, and change_seq as a number.
		 */
		public static class Conversation extends ECAPIStateBase {
			public String id;
			public long change_seq;

			public void parse(JSONObject conv) {
				super.parse(conv);
				id = getStr(conv, "id");
				change_seq = getLong(conv, "change_seq");
			}
		}

		public long search_sequence;
		public long attachment_copy_actions;

		/**
		 * One class serves all five search buckets. The constructor's key picks which child of the
		 * searches object an instance reads, so five instances cover five keys.
		 */
		public static class IMSearch extends ECAPIStateBase {
			public final String parsingStr;
			IMSearch(String parse) { parsingStr = parse; }

			public long badge_count;
			public long total_entries;
			public long search_sequence;

			public void parse(JSONObject root) {
				// A missing bucket returns early, keeping that bucket's earlier counts and
				// skipping its base parse.
				JSONObject searches = getObjNoDebug(root, parsingStr);

				if (searches == null) {
					return;
				}

				super.parse(searches);
				search_sequence = getLong(searches, "search_sequence");
				badge_count = getLong(searches, "badge_count");
				total_entries = getLongNoDebug(searches, "total_entries");
			}
		}

		/**
		 * Unlike IMSearch, this class does not look up its own key. The caller passes the avatars
		 * object itself.
		 */
		public static class IMAvatars extends ECAPIStateBase {
			public long change_sequence;
			public void parse(JSONObject root) {
				super.parse(root);
				change_sequence = getLong(root, "change_sequence");
			}
		}

		/**
		 * Initial capacity twenty. populateList fills it from the "conversations" key of the im
		 * object.
		 */
		public Vector<Conversation> conversations = new Vector<>(20);
		public IMSearch all = new IMSearch("all");
		public IMSearch favourites = new IMSearch("favourites");
		public IMSearch archived = new IMSearch("archived");
		public IMSearch calls = new IMSearch("calls");
		public IMSearch blocked = new IMSearch("blocked");
		public IMAvatars avatars = new IMAvatars();

		public void parse(JSONObject root) {
			JSONObject im = getObjNoDebug(root, "im");
			// No im object: the whole section, including the base parse, keeps its previous state.
			if (im == null) {
				return;
			}
			super.parse(im);

			search_sequence = getLong(im, "search_sequence");
			attachment_copy_actions = getLongNoDebug(im, "attachment_copy_actions");
			populateList("conversations", im, conversations, Conversation.class);

			// parse the searches
			JSONObject searches = getObj(im, "searches");
			// When searches is missing the method returns here. The counters and conversations
			// above are already updated, but the five buckets and avatars keep their earlier
			// values.
			if (searches == null) {
				return;
			}
			all.parse(searches);
			favourites.parse(searches);
			archived.parse(searches);
			calls.parse(searches);
			blocked.parse(searches);
			JSONObject avatars = getObj(im, "avatars");
			// The local variable avatars hides the field, so this. is needed to reach the
			// IMAvatars field.
			this.avatars.parse(avatars);
		}
	}

	public static class Endpoint extends ECAPIStateBase_Counter {
		/**
		 * Returns at once if the endpoint has no capabilities object, leaving every flag as
		 * before. Its base class is given the endpoint object, not capabilities.
		 */
		public static class Capabilities extends ECAPIStateBase {
			public boolean im;
			public boolean attachments;
			public boolean manage_conferences;
			public boolean mobile_app_participant_management;
			public boolean message_replies;
			public boolean message_forwarding;
			public boolean enable_connect_calendar_v1;
			public boolean enable_app_connect_calendar_v2_google;
			public boolean enable_cross_org_invites_v1;
			public boolean app_show_future_meetings_v1;
			public boolean enable_support_archiving_of_chats;
			public boolean enable_support_mark_chats_unread;
			public boolean enable_app_mobile_device_rotate_hint_v1;
			public boolean enable_cross_org_groups_v1;
			public boolean enable_display_suggested_contacts_v1;
			public boolean enable_block_individual_user_ims_v1;
			public boolean enable_app_display_upgrade_license_message_v1;
			public boolean enable_talking_whilst_muted_warning_v1;

			public void parse(JSONObject root) {
				JSONObject capabilities = getObjNoDebug(root, "capabilities");
				if (capabilities == null) return;
				super.parse(root);

				// Capability keys are numbers: "" + getVal() turns the enum's value into its
				// decimal text. A value of 7, for example, looks up key "7".
				im = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.IM.getVal());
				attachments = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ATTACHMENTS.getVal());
				manage_conferences = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.MANAGE_CONFERENCES.getVal());
				mobile_app_participant_management = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.MOBILE_APP_PARTICIPANT_MANAGEMENT.getVal());
				message_replies = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.MESSAGE_REPLIES.getVal());
				message_forwarding = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.MESSAGE_FORWARDING.getVal());
				app_show_future_meetings_v1 = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.APP_SHOW_FUTURE_MEETINGS_V1.getVal());
				enable_connect_calendar_v1 = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_CONNECT_CALENDAR_V1.getVal());
				enable_app_connect_calendar_v2_google = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_APP_CONNECT_CALENDAR_V2_GOOGLE.getVal());
				enable_support_archiving_of_chats = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_SUPPORT_ARCHIVING_OF_CHATS.getVal());
				// This field is read from the APP_MARK_CHAT_UNREAD_V1 constant, whose name differs
				// from the field's.
				enable_support_mark_chats_unread = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.APP_MARK_CHAT_UNREAD_V1.getVal());
				enable_cross_org_invites_v1 = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_CROSS_ORG_INVITES_V1.getVal());
				enable_app_mobile_device_rotate_hint_v1 = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_APP_MOBILE_DEVICE_ROTATE_HINT_V1.getVal());
				enable_cross_org_groups_v1 = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_CROSS_ORG_GROUPS_V1.getVal());
				// This field reads ENABLE_DISPLAY_SUGGESTED_CONTACTS_ON_TODAY_TAB_V1, and the next
				// field but one reads the LICENCE spelling of its constant.
				enable_display_suggested_contacts_v1 = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_DISPLAY_SUGGESTED_CONTACTS_ON_TODAY_TAB_V1.getVal());
				enable_block_individual_user_ims_v1 = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_BLOCK_INDIVIDUAL_USER_IMS_V1.getVal());
				enable_app_display_upgrade_license_message_v1 = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_APP_DISPLAY_UPGRADE_LICENCE_MESSAGE_V1.getVal());
				enable_talking_whilst_muted_warning_v1 = getBoolean(capabilities, "" + Ecapi.ECAPIEndpointCapability.ENABLE_TALKING_WHILST_MUTED_WARNING_V1.getVal());
			}
		}

		public long missed_calls;
		public long message_count;

		public boolean dnd;
		public Capabilities capabilities = new Capabilities();
		public String user_uid;

		public void parse(JSONObject root) {
			JSONObject endpoint = getObj(root, "endpoint");
			// The base class gets the endpoint object. capabilities is parsed last from that same
			// object and looks up its own child.
			super.parse(endpoint);

			missed_calls = getLong(endpoint, "missed_calls");
			message_count = getLong(endpoint, "message_count");
			dnd = getBoolean(endpoint, "dnd");
			user_uid = getStrNoDebug(endpoint, "user_uid");

			capabilities.parse(endpoint);
		}
	}

	public static class DeviceSelection extends ECAPIStateBase_Counter {
		/**
		 * One kind of device (camera, microphone or speaker). Its parse never calls the base class
		 * parse and reads current, preferred and active straight from the object it is given.
		 */
		public static class DeviceSet extends ECAPIStateBase_Counter {
			public static class Device extends ECAPIStateBase {
				public String model_id = "";
				public String name = "";
				public String unique_id = "";

				/**
				 * Each device's base class receives the device object, and all three strings are
				 * read with getStr.
				 */
				public void parse(JSONObject root) {
					super.parse(root);
					model_id = getStr(root, "model_id");
					name = getStr(root, "name");
					unique_id = getStr(root, "unique_id");
				}
			}

			public long current;
			public long preferred;
			public long active;
			public Vector<Device> devices = new Vector<Device>(2);

			public void parse(JSONObject root) {
				current = getLong(root, "current");
				preferred = getLong(root, "preferred");
				active = getLongNoDebug(root, "active");

				// Fills devices from the "devices" array, using Device as the element type. The
				// vector starts with capacity two.
				populateList("devices", root, devices, Device.class );
			}
		}

		public void parse(JSONObject root) {
			JSONObject device_selection = getObj(root, "device_selection");
			super.parse(device_selection);
			// Each set is handed its own child of device_selection, so the three sets never read
			// one another's keys.
			cameras.parse(getObj(device_selection, "cameras"));
			microphones.parse(getObj(device_selection, "microphones"));
			speakers.parse(getObj(device_selection, "speakers"));
		}

		/**
		 * Declared below parse but initialised when the object is built, so they exist before
		 * parse can run.
		 */
		public DeviceSet cameras = new DeviceSet();
		public DeviceSet microphones = new DeviceSet();
		public DeviceSet speakers = new DeviceSet();
	}

	public static class Calls extends ECAPIStateBase_Counter {
		/**
		 * Fields common to every call. Call extends this class and calls this parse first, so id,
		 * state, evsip_state and ended_reason are set before the call-specific fields.
		 */
		public static class Call_Base extends ECAPIStateBase {
			public long id;
			public long evsip_state;
			public long ended_reason;
			public long state;

			public void parse(JSONObject call) {
				super.parse(call);
				evsip_state = getLong(call, "evsip_state");
				ended_reason = getLongNoDebug(call, "ended_reason");
				id = getLong(call, "id");
				state = getLong(call, "state");
			}
		}

		public static class Call extends Call_Base {
			public String number;
			public long evsip_video_availability;
			public long evsip_pc_availability;
			public long classification;
			public String title;
			public String conference_dn_formatted;
			public String conference_dn;
			public long conference_id;
			public long start_time;
			public long start_time_local;
			public boolean is_mom_rejoin;
			public boolean is_mom_call;
			public boolean is_ad_hoc_meet_now;
			public long call_time;
			public long feedback_stars;
			public long conf_state;
			public long recording;
			public long local_rendering_mask;
			public long evsip_permitted_actions;
			public boolean can_start_content_sharing;
			public boolean has_dial_info;

			/**
			 * A single Call with default values, reached through the class. Its fields are public
			 * and non-final, so any value written to it is seen by every user of empty.
			 */
			public static Call empty = new Call();

			public boolean recording_active;
			public boolean can_raise_and_lower_hand;
			public long raised_hand_seq;
			public long participant_raised_hand_count;
			public long conference_layout;
			public long conference_control_set;
			public long lobby_state;
			public long hangup_policy;
			public boolean supports_chat;
			public boolean can_mute_all;
			public boolean can_unmute_all;
			public long participants_change_seq;
			public long participant_count;
			public String label;
			public boolean can_lock_unlock_conference;
			public boolean conference_lock;
			public boolean user_is_organiser;
			public ECAPIParticipantChanges.Participant self_participant = new ECAPIParticipantChanges.Participant();

			public boolean can_invite_participant;
			public boolean show_quality_indicator;

			/**
			 * A non-static inner class, so each Conversation belongs to a Call. Its fields hold ""
			 * and -1 until a conversation object is read.
			 */
			public class Conversation extends ECAPIStateBase {
				public String conversation_id = "";
				public long type = -1;
				public long unread_messages = -1;

				/**
				 * The base class receives the call object, and the three fields come from its
				 * "conversation" child.
				 */
				public void parse(JSONObject call) {
					super.parse(call);

					JSONObject conversation = getObjNoDebug(call, "conversation");

					conversation_id = getStrNoDebug(conversation, "conversation_id");
					type = getLongNoDebug(conversation, "type");
					unread_messages = getLongNoDebug(conversation, "unread_messages");
				}
			}

			public Conversation conversation = new Conversation();
			public ECAPIRespAvatar avatar = new ECAPIRespAvatar();

			/**
			 * Call_Base.parse fills the shared fields first, then the call-specific values below
			 * are read from the same call object.
			 */
			public void parse(JSONObject call) {
				super.parse(call);

				call_time = getLong(call,"call_time");
				evsip_permitted_actions = getLong(call,"evsip_permitted_actions");
				evsip_video_availability = getLong(call, "evsip_video_availability");
				evsip_pc_availability = getLong(call, "evsip_pc_availability");
				conference_id = getLongNoDebug(call, "conference_id");
				classification = getLong(call, "classification");
				start_time = getLongNoDebug(call, "start_time");
				start_time_local = getLongNoDebug(call, "start_time_local");
				title = getStrNoDebug(call, "title");
				has_dial_info = getBooleanNoDebug(call,"has_dial_info");
				conference_dn_formatted = getStrNoDebug(call, "conference_dn_formatted");
				conference_dn = getStrNoDebug(call, "conference_dn");
				is_mom_call = getBoolean(call, "is_mom_call");
				is_mom_rejoin = getBooleanNoDebug(call, "is_mom_rejoin");
				is_ad_hoc_meet_now = getBooleanNoDebug(call, "is_ad_hoc_meet_now");
				show_quality_indicator = getBoolean(call, "show_quality_indicator");
				feedback_stars = getLongNoDebug(call, "feedback_stars");
				conf_state = getLongNoDebug(call, "conf_state");
				recording = getLongNoDebug(call, "recording");
				local_rendering_mask = getLong(call, "local_rendering_mask");
				can_start_content_sharing = getBoolean(call, "can_start_content_sharing");

				recording_active = getBoolean(call, "recording_active");

				can_raise_and_lower_hand = getBoolean(call, "can_raise_and_lower_hand");
				raised_hand_seq = getLongNoDebug(call, "raised_hand_seq");
				conference_layout = getLongNoDebug(call, "conference_layout");
				conference_control_set = getLongNoDebug(call, "conference_control_set");
				lobby_state = getLongNoDebug(call, "lobby_state");
				hangup_policy = getLongNoDebug(call, "hangup_policy");

				// Receives the call object and extracts "conversation" itself, unlike
				// self_participant below, which is handed its sub-object.
				conversation.parse(call);
				supports_chat = getBooleanNoDebug(call, "supports_chat");
				can_mute_all = getBooleanNoDebug(call, "can_mute_all");
				can_unmute_all = getBooleanNoDebug(call, "can_unmute_all");
				can_lock_unlock_conference = getBooleanNoDebug(call, "can_lock_unlock_conference");
				// The wire value is a number reduced to a boolean: 1 or any positive value gives
				// true, while 0 or a negative value gives false.
				conference_lock = getLongNoDebug(call, "conference_lock") > 0;
				participants_change_seq = getLongNoDebug(call, "participants_change_seq");
				participant_count = getLongNoDebug(call, "participant_count");
				participant_raised_hand_count = getLongNoDebug(call, "participant_raised_hand_count");

				label = getStrNoDebug(call, "label");
				number = getStrNoDebug(call, "number");

				// The self_participant sub-object is looked up here and passed straight to the
				// participant's parse.
				self_participant.parse(getObjNoDebug(call, "self_participant"));
				can_invite_participant = getBooleanNoDebug(call, "can_invite_participant");
				user_is_organiser = getBooleanNoDebug(call, "user_is_organiser");

				// The avatar is read last, from the call object itself.
				avatar.parse(call);
			}
		}
		public Vector<Call> list = new Vector<>(2);

		/**
		 * The base class and populateList both work on the calls object. Entries are built as Call
		 * from its "list" array.
		 */
		public void parse(JSONObject root) {
			JSONObject calls = getObj(root, "calls");
			super.parse(calls);
			populateList("list", calls, list, Call.class);
		}
	}

	public static class Audio extends ECAPIStateBase_Counter {
		public boolean mute;
		public long audio_error;

		public void parse(JSONObject root) {
			JSONObject audio = getObj(root, "audio");
			// The base class gets the audio object, and mute and audio_error come from it.
			super.parse(audio);
			mute = getBoolean(audio, "mute");
			audio_error = getLongNoDebug(audio, "audio_error");
		}
	}

	static public class Account extends ECAPIStateBase_Counter {
		public String username;
		public String display_name;
		public String user_uid;
		public ECAPIRespAvatar avatar = new ECAPIRespAvatar();
		/**
		 * Initial capacity eight. It is filled at the end of parse from the "numbers" key through
		 * populateListNoDebug.
		 */
		public ArrayList<ECAPIRespContactBase.Number> numbers = new ArrayList<>(8);
		static public class Org extends ECAPIStateBase {
			public String name = "";
			public long user_count;
			public boolean guest;

			/**
			 * Org and Plan hand their base class the account object. Links and DND below hand
			 * theirs their own child object.
			 */
			public void parse(JSONObject root) {
				super.parse(root);

				JSONObject org = getObjNoDebug(root, "org");
				name = getStrNoDebug(org, "name");
				user_count = getLongNoDebug(org, "user_count");
				guest = getBooleanNoDebug(org, "guest");
			}
		}
		static public class Plan extends ECAPIStateBase {
			static public class Storage extends ECAPIStateBase {
				static public class StorageBox extends ECAPIStateBase {
					public long total = -1;
					public long available = -1;

					public void parse(JSONObject box) {
						super.parse(box);
						total = getLongNoDebug(box, "total");
						available = getLongNoDebug(box, "available");
					}
				}
				/**
				 * -1 marks sizes not yet read. A StorageBox only changes them when parse runs on
				 * it.
				 */
				public long user_used = -1;
				public StorageBox org = new StorageBox();
				public StorageBox user = new StorageBox();


				/**
				 * Reads user_used, then gives the org and user boxes their own children of the
				 * storage object.
				 */
				public void parse(JSONObject root) {
					super.parse(root);

					JSONObject storage = getObjNoDebug(root, "storage");
					user_used = getLongNoDebug(storage, "user_used");
					org.parse(getObjNoDebug(storage, "org"));
					user.parse(getObjNoDebug(storage, "user"));
				}
			}
			static public class Host extends ECAPIStateBase {
				public long licence_type;
				public boolean has_management_email;
				public String management_email;

				public void parse(JSONObject root) {
					super.parse(root);

					JSONObject host = getObjNoDebug(root, "host");
					licence_type = getLongNoDebug(host, "licence_type");
					has_management_email = getBooleanNoDebug(host, "has_management_email");
					management_email = getStrNoDebug(host, "management_email");
				}
			}
			public String name = "";
			public boolean show_basic_lozenge;
			public Storage storage = new Storage();
			public boolean is_host;
			public boolean offer_upgrade;
			public String billing_name = "";
			public boolean can_manage_billing;
			public boolean can_upgrade_billing;
			public Host host = new Host();

			/**
			 * Storage and Host each receive the plan object and look up their own child, so a
			 * plan's nested values come only from plan.storage and plan.host.
			 */
			public void parse(JSONObject root) {
				super.parse(root);

				JSONObject plan = getObjNoDebug(root, "plan");
				name = getStrNoDebug(plan, "name");
				show_basic_lozenge = getBooleanNoDebug(plan, "show_basic_lozenge");
				storage.parse(plan);
				is_host = getBooleanNoDebug(plan, "is_host");
				offer_upgrade = getBooleanNoDebug(plan, "offer_upgrade");
				billing_name = getStrNoDebug(plan, "billing_name");
				can_manage_billing = getBooleanNoDebug(plan, "can_manage_billing");
				can_upgrade_billing = getBooleanNoDebug(plan, "can_upgrade_billing");
				host.parse(plan);
			}
		}
		static public class Links extends ECAPIStateBase {
			public String plans = "";
			public String upgrade = "";

			public void parse(JSONObject root) {
				JSONObject links = getObjNoDebug(root, "links");
				super.parse(links);
				plans = getStrNoDebug(links, "plans");
				upgrade = getStrNoDebug(links, "upgrade");
			}
		}
		static public class DND extends ECAPIStateBase {
			public boolean enabled = false;
			public boolean supported = false;
			/**
			 * end stays -1 until a dnd object supplies it.
			 */
			public long end = -1;

			public void parse(JSONObject root) {
				JSONObject dnd = getObjNoDebug(root, "dnd");
				super.parse(dnd);
				enabled = getBooleanNoDebug(dnd, "enabled");
				end = getLongNoDebug(dnd, "end");
				supported = getBooleanNoDebug(dnd, "supported");
			}
		}
		static public class Integrations extends ECAPIStateBase {
			static public class CalendarService extends ECAPIStateBase {
				/**
				 * Receives a provider's object directly rather than looking up a key. Both values
				 * stay -1 until that provider appears.
				 */
				public long status= -1;
				public long network_status = -1;

				public void parse(JSONObject root) {
					super.parse(root);

					status = getLongNoDebug(root, "status");
					network_status = getLongNoDebug(root, "network_status");
				}
			}
			public CalendarService google = new CalendarService();
			public CalendarService microsoft = new CalendarService();

			/**
			 * No integrations object: return before the base parse, leaving both providers as they
			 * were.
			 */
			public void parse(JSONObject root) {
				JSONObject integrations = getObjNoDebug(root, "integrations");
				if (integrations == null) {
					return;
				}
				super.parse(integrations);
				
				JSONObject googleCalendar = getObjNoDebug(integrations, "google");
				JSONObject microsoftCalendar = getObjNoDebug(integrations, "microsoft");

				// Each provider is parsed only when present. A missing microsoft object, for
				// instance, leaves microsoft's last status while google updates.
				if (googleCalendar != null) {
					google.parse(googleCalendar);
				}

				if (microsoftCalendar != null) {
					microsoft.parse(microsoftCalendar);
				}
			}
		}
		public long app_prompt;
		public boolean can_record_voicemail_greeting;
		public Org org = new Org();
		public Plan plan = new Plan();
		public Links links = new Links();
		public DND dnd = new DND();
		public Integrations integrations = new Integrations();
		/**
		 * -1 until an account supplies im_presence.
		 */
		public long im_presence = -1;

		public void parse(JSONObject root) {
			JSONObject account = getObj(root, "account");
			// The base class gets the account object. Every child section below is handed that
			// same object and extracts its own key.
			super.parse(account);
			username = getStrNoDebug(account,"username");
			display_name = getStrNoDebug(account, "display_name");
			user_uid = getStrNoDebug(account, "user_uid");
			avatar.parse(account);
			org.parse(account);
			plan.parse(account);
			links.parse(account);
			dnd.parse(account);
			integrations.parse(account);
			im_presence = getLongNoDebug(account, "im_presence");
			can_record_voicemail_greeting = getBooleanNoDebug(account, "can_record_voicemail_greeting");
			app_prompt = getLongNoDebug(account, "app_prompt");
			// Numbers are filled last, with ECAPIRespContactBase.Number as the element type.
			populateListNoDebug("numbers", account, numbers, ECAPIRespContactBase.Number.class);
		}
	}
}
