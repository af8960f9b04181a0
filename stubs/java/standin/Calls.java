/*
 * Part of the engine stand-in (see Engine): stands in for the maker's call and meeting servers,
 * which are not rebuilt. Calls move dialling -> in call -> ended, meetings (from the "meetings"
 * list of stubs/data/standin-people.json) go through the pre-meeting screen and, where the
 * servers would hold them, the lobby; the recent-calls list and participants follow. No media
 * flows.
 */
package standin;

import static standin.Engine.o;
import static standin.Engine.put;

import com.torretia.breeze2.ecapi.decor.StateDecorator;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class Calls {
	// ECAPICallState ordinals, and the ECAPICallEndedReason ones used here
	static final int DIALLING = 1, RINGING = 3, IN_CALL = 4, ON_HOLD = 5, ENDED = 6, PRE_MEETING = 8, JOINING = 9, LOBBY = 12;
	// ECAPICallLobby values: why the servers hold a joining meeting call in the lobby
	static final int NO_LOBBY = 0, WAIT_ORGANISER = 2, LOCKED = 4, OVERAGE_HOST = 5, OVERAGE_USER = 7, RECOUPING_HOST_LICENCE = 8;
	static final int LOCAL_DISCONNECT = 2, REMOTE_DISCONNECT = 3, UNAVAILABLE = 5, REJECTED = 7, NO_ANSWER = 8, MEETING_ENDED = 16;
	// how long a meeting made by Meet now is booked for
	private static final int MEET_NOW_MINUTES = 60;

	static final class Meeting {
		final long id = ++nextMeeting;
		final String uid = "m" + id, title, description, dn;
		final Engine.Person organiser;
		final List<Engine.Person> people = new ArrayList<>();
		final Map<Engine.Person, String> replies = new HashMap<>(); // the invitees' answers; "none" until given
		long start, end, mod = 1;
		String chat;
		boolean meetNow, group, requireOwner, organiserIn, locked, lapsed; // group: a Meet now from a chat (im_meet_now)

		Meeting(String title, String description, String dn, Engine.Person organiser) {
			this.title = title;
			this.description = description;
			this.dn = dn;
			this.organiser = organiser;
		}

		String formattedDn() {
			return dn.length() > 3 ? dn.substring(0, 3) + " " + dn.substring(3) : dn;
		}
	}

	static final class Part {
		final long id;
		final Engine.Person p;
		final boolean self;
		boolean audioMuted, videoMuted, remoteMuted, removed;
		long raised, seq;

		Part(Engine.Person p, boolean self, long id) {
			this.p = p;
			this.self = self;
			this.id = id;
		}
	}

	static final class Call {
		final long id = ++nextCall, created = Engine.now();
		final boolean incoming;
		int state, reason = -1, layout, lobby;
		boolean audioOnly, answered, recording, mom;
		long connectedAt, startUptime, partSeq;
		String title, number = "", dtmf = "";
		Engine.Person who, guest;
		Meeting meeting;
		final List<Part> parts = new ArrayList<>();

		Call(boolean incoming, int state) {
			this.incoming = incoming;
			this.state = state;
		}
	}

	static final List<Call> calls = new ArrayList<>();
	static final List<Meeting> meetings = new ArrayList<>();
	static final List<JSONObject> history = new ArrayList<>();
	static int missed, missedBadge;
	private static long nextCall, nextPart, nextMeeting, historyId, confCounter = 1, confShown, listStatus, listSeq, subStart, subEnd;

	private Calls() {
	}

	static void fresh() {
		calls.clear();
		history.clear();
		meetings.clear();
		missed = missedBadge = 0;
		listStatus = subStart = subEnd = 0;
		confCounter++;
		nextMeeting = 0;
		JSONArray list = Engine.data.optJSONArray("meetings");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject j = list.optJSONObject(i);
			Meeting m = new Meeting(j.optString("title"), j.optString("description"), j.optString("dn"),
					Engine.person(j.optString("organiser")));
			JSONArray uids = j.optJSONArray("participants");
			for (int k = 0; uids != null && k < uids.length(); k++)
				m.people.add(Engine.person(uids.optString(k)));
			m.start = ZonedDateTime.of(LocalDate.now().plusDays(j.optInt("day")), LocalTime.parse(j.optString("time")),
					ZoneId.systemDefault()).toEpochSecond();
			m.end = m.start + 60L * j.optInt("minutes", 30);
			m.requireOwner = j.optBoolean("require_owner");
			meetings.add(m);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// State

	static Call ongoing() {
		for (Call c : calls)
			if (c.state == IN_CALL)
				return c;
		return null;
	}

	private static Call first(int state) {
		for (Call c : calls)
			if (c.state == state)
				return c;
		return null;
	}

	private static Call byId(long id) {
		for (Call c : calls)
			if (c.id == id)
				return c;
		return null;
	}

	private static boolean organiser(Call c) {
		return c.meeting != null && (c.meeting.organiser == null || c.meeting.organiser == Engine.self);
	}

	static JSONArray list() {
		JSONArray list = new JSONArray();
		for (Call c : calls)
			list.put(call(c));
		return list;
	}

	private static JSONObject call(Call c) {
		boolean meet = c.meeting != null, org = organiser(c);
		int active = 0, hands = 0;
		Part self = null;
		for (Part p : c.parts) {
			active += p.removed ? 0 : 1;
			hands += !p.removed && p.raised > 0 ? 1 : 0;
			self = p.self ? p : self;
		}
		if (self == null && Engine.self != null)
			self = new Part(Engine.self, true, 0);
		JSONObject j = o("id", c.id, "state", c.state, "evsip_state", evsip(c.state), "classification", meet ? 1 : 0,
				"call_time", c.connectedAt > 0 ? Engine.now() - c.connectedAt : 0,
				"evsip_permitted_actions", meet ? 0x458 | (org ? 0x980 : 0) : 0x22,
				"evsip_video_availability", c.audioOnly ? 1 : 2, "evsip_pc_availability", meet ? 2 : 1,
				"local_rendering_mask", 3, // MUTE | RECORDING (CALL_LOCAL_RENDERING): nothing is drawn into the video, so the app draws both
				"is_mom_call", c.mom, "show_quality_indicator", false,
				"can_start_content_sharing", meet, "recording_active", c.recording, "can_raise_and_lower_hand", meet,
				"title", c.title, "number", c.number, "label", "", "start_time", c.created,
				"start_time_local", c.startUptime / 1000, // on the device's uptime clock, which the call timer counts on: connected, or a meeting's joining
				"conf_state", meet ? 2 : 1, "conference_control_set", meet ? 1 : 0, "lobby_state", c.lobby,
				"hangup_policy", org ? 1 : 0, "participants_change_seq", c.partSeq, "participant_count", active,
				"supports_chat", meet && c.meeting.chat != null, "can_mute_all", org, "can_unmute_all", org,
				"can_lock_unlock_conference", org, "conference_lock", meet && c.meeting.locked ? 1 : 0, "user_is_organiser", org,
				"can_invite_participant", meet, "raised_hand_seq", self != null ? self.raised : 0,
				"participant_raised_hand_count", hands, "is_ad_hoc_meet_now", meet && c.meeting.meetNow,
				"avatar", avatar(c));
		if (self != null)
			put(j, "self_participant", part(c, self));
		if (c.reason >= 0)
			put(j, "ended_reason", c.reason);
		if (meet) {
			put(j, "conference_id", c.meeting.id);
			put(j, "conference_dn", c.meeting.dn);
			put(j, "conference_dn_formatted", c.meeting.formattedDn());
			put(j, "conference_layout", c.layout);
			put(j, "recording", c.recording ? 2 : 1);
			put(j, "has_dial_info", true);
			if (c.meeting.chat != null)
				put(j, "conversation", o("conversation_id", c.meeting.chat, "type", 1, "unread_messages", Chats.unread(Chats.convs.get(c.meeting.chat))));
		}
		return j;
	}

	/** The person's own avatar, else one with the initials of the name the app shows for the title ("\u00a7VVM" reads as Voicemail). */
	private static JSONObject avatar(Call c) {
		return c.who != null ? c.who.avatar() : Engine.avatar(c.title, StateDecorator.localizeName(c.title), c.meeting != null ? 10 : 1);
	}

	private static int evsip(int state) {
		switch (state) {
		case DIALLING:
			return 2;
		case RINGING:
			return 6;
		case IN_CALL:
			return 4;
		case ON_HOLD:
			return 5;
		default:
			return 0;
		}
	}

	private static JSONObject part(Call c, Part p) {
		boolean muted = p.audioMuted || p.self && Engine.audioMute;
		return o("id", p.id, "state", IN_CALL, "evsip_state", 4, "name", p.p.name(), "number", p.p.number(), "label", "",
				"is_self", p.self, "call_role", 1, "conf_state", muted ? 3 : c.meeting != null ? 2 : 1, "user_uid", p.p.uid,
				"audio_muted", muted, "video_muted", p.self ? Engine.videoMute : p.videoMuted, "raised_hand_seq", p.raised,
				"can_toggle_audio_mute", p.self || organiser(c), "local_muted", p.self && Engine.audioMute,
				"remote_muted", p.remoteMuted, "storage_index", p.id, "join_order", p.id, "avatar", p.p.avatar());
	}

	static JSONObject conferences() {
		JSONArray list = new JSONArray();
		long shown = 0;
		for (Meeting m : byStart())
			if (m.end > Engine.now() && Engine.self != null) {
				shown = shown * 31 + m.id * 7 + confState(m);
				list.put(o("id", m.id, "state", confState(m), "name", m.title, "start_time", m.start, "end_time", m.end,
						"visible", true, "dn", m.dn, "dn_formatted", m.formattedDn(), "uid", m.uid, "occur_id", m.id,
						"detail_change_sequence", m.mod, "type", 2, "flags", 0, "mode", 0, "can_edit", m.organiser == Engine.self));
			}
		if (shown != confShown) { // a meeting came up, started or ended: the Meetings tab redraws
			confShown = shown;
			confCounter = Engine.counter;
		}
		return o("counter", confCounter, "list", list, "conference_list", o("status", listStatus, "change_seq", listSeq,
				"subscription", o("start", subStart, "end", subEnd), "supports_non_sl_video_meetings", false,
				"supports_non_video_meetings", false));
	}

	/** A chat's live group meeting (from im_meet_now), as its detail's "conference", or null. */
	static JSONObject groupMeeting(String chat) {
		for (Meeting m : meetings)
			if (m.group && m.chat.equals(chat) && confState(m) == 3)
				return o("id", m.id, "name", m.title, "start_time", m.start, "end_time", m.end, "dn", m.dn,
						"dn_formatted", m.formattedDn(), "uid", m.uid);
		return null;
	}

	private static List<Meeting> byStart() {
		List<Meeting> list = new ArrayList<>(meetings);
		list.sort(Comparator.comparingLong(m -> m.start));
		return list;
	}

	/** ScheduledConfState from the clock: NORMAL, SOON (15 minutes ahead), NOW, ENDED. */
	private static int confState(Meeting m) {
		long now = Engine.now();
		return m.end <= now ? 5 : m.start <= now ? 3 : m.start - now <= 900 ? 2 : 1;
	}

	private static void confChanged() {
		confCounter = Engine.counter + 1;
		listSeq++;
		Engine.changed();
	}

	// ---------------------------------------------------------------------------------------------
	// Actions

	static String handle(String name, JSONObject a) {
		Call c = byId(a.optLong("callid", -1));
		if (c == null && a.has("callid") && !name.equals("conference_invite_options"))
			return Engine.error(8, "call_not_found");
		Call on = c != null ? c : ongoing();
		switch (name) {
		case "dial":
			return dial(a);
		case "dial_member": {
			Chats.Conv conv = Chats.convs.get(a.optString("convid"));
			int i = a.optInt("member_index", -1);
			if (conv == null || i < 0 || i >= conv.members.size())
				return Engine.error(8, "member_not_found");
			Engine.Person p = conv.members.get(i).p;
			return place(p, p.name(), p.number(), a.optInt("call_type") == 1);
		}
		case "dial_uri": {
			String uri = a.optString("uri"), address = android.net.Uri.decode(uri.replaceFirst("^[a-zA-Z]+:", ""));
			Meeting m = meetingIn(uri);
			if (m != null)
				return join(m);
			// a known address is that person's call
			Engine.Person p = address.contains("@") ? Engine.personByEmail(address) : Engine.personByNumber(address);
			return place(p, p != null ? p.name() : uri, uri, false);
		}
		case "dial_lookup_meeting": {
			Meeting m = meetingIn(a.optString("blob"));
			return m != null ? join(m) : Engine.error(8, "target_not_found");
		}
		case "dial_vvm":
		case "change_mailbox_greeting": {
			String reply = place(null, "\u00a7VVM", "", true);
			Call vvm = calls.get(calls.size() - 1);
			if (vvm.state == DIALLING)
				connect(vvm);
			return reply;
		}
		case "conference_meet_now":
		case "im_meet_now": {
			if (Engine.self == null)
				return Engine.error(7, "not_signed_in");
			Chats.Conv conv = Chats.convs.get(a.optString("convid"));
			Meeting m = new Meeting(conv != null ? Engine.self.first + "'s meeting: " + conv.title : Engine.self.first + "'s meeting", "",
					String.valueOf(4200000 + nextMeeting + 1), Engine.self);
			m.meetNow = true;
			m.start = Engine.now();
			m.end = m.start + 60L * MEET_NOW_MINUTES;
			if (conv != null) {
				for (Chats.Member mem : conv.members)
					if (mem.p != Engine.self && (mem.flags & Chats.ACTIVE) != 0)
						m.people.add(mem.p);
				m.chat = conv.id;
				m.group = true;
				Chats.touch(conv); // the chat's detail now carries the meeting
			}
			meetings.add(m);
			confChanged();
			return join(m);
		}
		case "answer":
			c = c != null ? c : first(RINGING);
			if (c == null || c.state != RINGING)
				return Engine.error(7, "no_ringing_call");
			answer(c);
			return Engine.OK;
		case "hangup_and_answer":
			end(byId(a.optLong("hangup")), LOCAL_DISCONNECT);
			if (byId(a.optLong("answer")) != null)
				answer(byId(a.optLong("answer")));
			return Engine.OK;
		case "reject":
		case "ignore":
			c = c != null ? c : first(RINGING);
			end(c, name.equals("reject") ? REJECTED : NO_ANSWER);
			return Engine.OK;
		case "hangup":
			if (c.state == ENDED) {
				calls.remove(c);
				Engine.changed();
			} else
				end(c, c.state == RINGING ? REJECTED : LOCAL_DISCONNECT);
			return Engine.OK;
		case "end_conference":
			if (c != null && c.meeting != null) { // ended for everyone: it is over
				c.meeting.end = Engine.now();
				c.meeting.mod++;
				confChanged();
				if (c.meeting.group)
					Chats.touch(Chats.convs.get(c.meeting.chat));
			}
			end(c, MEETING_ENDED);
			return Engine.OK;
		case "pre_meeting_join": {
			Call joining = c != null ? c : first(PRE_MEETING);
			if (joining == null || joining.state != PRE_MEETING)
				return Engine.error(7, "not_in_pre_meeting");
			joining.state = JOINING;
			joining.startUptime = android.os.SystemClock.uptimeMillis(); // the lobby's clock counts from here
			if (joining.mom && !a.optString("display_name").isEmpty()) // the guest is known in the meeting by the name given
				joining.guest = new Engine.Person("guest-" + joining.id, a.optString("display_name"), "", "", "", null);
			Engine.changed();
			Engine.exec.execute(() -> {
				if (joining.state == JOINING)
					admit(joining);
			});
			return Engine.OK;
		}
		case "keypad":
			if (on != null)
				on.dtmf += a.optString("digits");
			return Engine.OK;
		case "audio_mute":
			Engine.audioMute = a.has("on") || !a.has("off") && !Engine.audioMute;
			partsChanged(on);
			return Engine.OK;
		case "video_mute":
			Engine.videoMute = a.has("on") || !a.has("off") && !Engine.videoMute;
			partsChanged(on);
			return Engine.OK;
		case "share_pc":
			Engine.pcShare = a.has("on") && on != null ? 1 : 0;
			Engine.changed();
			return Engine.OK;
		case "raise_hand":
		case "lower_hand":
		case "mute_participant":
		case "unmute_participant":
		case "kick_participant": {
			Part p = on == null ? null : a.has("partid") ? partById(on, a.optLong("partid")) : selfPart(on);
			if (p == null)
				return Engine.error(8, "participant_not_found");
			if (name.endsWith("hand"))
				p.raised = name.startsWith("raise") ? on.partSeq + 1 : 0;
			else if (name.startsWith("kick"))
				p.removed = true;
			else
				p.audioMuted = p.remoteMuted = name.startsWith("mute");
			p.seq = on.partSeq + 1;
			partsChanged(on);
			return Engine.OK;
		}
		case "mute_all":
		case "unmute_all":
			for (Part p : on != null ? on.parts : new ArrayList<Part>())
				if (!p.self && !p.removed) {
					p.audioMuted = p.remoteMuted = name.equals("mute_all");
					p.seq = on.partSeq + 1;
				}
			partsChanged(on);
			return Engine.OK;
		case "lock_conference":
		case "unlock_conference":
		case "start_recording":
		case "stop_recording":
		case "change_layout":
			if (on == null)
				return Engine.error(7, "not_in_a_call");
			if (name.endsWith("lock_conference")) {
				if (on.meeting == null)
					return Engine.error(7, "not_a_meeting");
				on.meeting.locked = name.startsWith("lock");
			} else if (name.endsWith("recording"))
				on.recording = name.startsWith("start");
			else
				on.layout = a.optInt("layout");
			Engine.changed();
			return Engine.OK;
		case "participant_changes": {
			JSONArray results = new JSONArray();
			for (Part p : c.parts)
				if (!p.self && p.seq > a.optLong("change_seq"))
					results.put(o("removed", p.removed, "storage_index", p.id, "participant", part(c, p)));
			return o("change_seq", c.partSeq, "results", results).toString();
		}
		case "conference_invite_options": {
			Meeting m = c != null ? c.meeting : null;
			String dn = m != null ? m.dn : "";
			return o("app_url", Engine.url("/app"), "dial_torretia", dn, "in_app_invite_email_link", Engine.url("/invite/" + dn),
					"custom_invite_plain_text", "Join " + (m != null ? m.title : "the meeting") + ": " + Engine.url("/join/" + dn)).toString();
		}
		case "conference_list_subscribe":
			subStart = a.optLong("start");
			subEnd = a.optLong("end");
			listStatus = 4; // ACTIVE
			confChanged();
			return Engine.OK;
		case "conference_list_unsubscribe":
			listStatus = 0;
			confChanged();
			return Engine.OK;
		case "conference_list": {
			JSONArray list = new JSONArray();
			for (Meeting m : byStart())
				if (m.start < subEnd && m.end > subStart)
					list.put(o("id", m.uid, "title", m.title, "start", m.start, "end", m.end, "state", confState(m),
							"is_spotlight", false, "can_edit", m.organiser == Engine.self, "is_group_meet_now", m.group,
							"is_repeating", false, "is_overridden_occurrence", false, "is_all_day", false, "variety", 0,
							"modification_seq", m.mod, "dn", m.dn, "formatted_dn", m.formattedDn()));
			return o("conferences", list).toString();
		}
		case "conference_list_details":
		case "conference_detail_occurrence": {
			Meeting m = a.has("conf_id") ? meeting(a.optLong("conf_id")) : meetingIn(a.optString("id"));
			return m != null ? details(m).toString() : Engine.error(8, "conference_not_found");
		}
		case "conference_dial_info":
			return o("meeting_pstn_numbers", new JSONArray()
					.put(o("country_code", "GB", "e164", "+442079460000", "string", "+44 20 7946 0000"))
					.put(o("country_code", "US", "e164", "+15550100100", "string", "+1 555 010 0100"))).toString();
		case "lookup_meeting": {
			if (!Engine.reachable())
				return Engine.offline();
			Meeting m = meetingIn(a.optString("target"));
			return m != null ? JSONObject.quote("meeting:" + m.id) : Engine.error(8, "target_not_found");
		}
		case "add_conference_url":
			return Engine.link("/meetings/new");
		case "edit_conference_url": {
			if (!Engine.reachable())
				return Engine.offline();
			Meeting m = a.has("conf_id") ? meeting(a.optLong("conf_id")) : meetingIn(a.optString("id"));
			return m != null ? JSONObject.quote(Engine.url("/meetings/" + m.uid + "/edit")) : Engine.error(8, "conference_not_found");
		}
		case "manage_conferences":
			return Engine.link("/meetings");
		case "im_search_clear_calls_count":
			missed = missedBadge = 0;
			Chats.searchChanged();
			Engine.changed();
			return Engine.OK;
		case "recoup_host_licence":
			// Billing: the host licence stays unpaid, recouping, until paid for (Engine.hostLicence).
			if (c != null && c.state == LOBBY && c.lobby == OVERAGE_HOST) {
				c.lobby = RECOUPING_HOST_LICENCE;
				Engine.changed();
			}
			return Engine.OK;
		case "ringer_mute":
		case "call_quality_feedback":
		case "conference_unsubscribe_details":
		case "conference_ensure_dial_info":
			return Engine.OK;
		default:
			return null;
		}
	}

	private static String dial(JSONObject a) {
		Meeting m = a.has("scheduled_conference") ? meeting(a.optLong("scheduled_conference"))
				: a.has("scheduled_conference_dn") ? meetingIn(a.optString("scheduled_conference_dn")) : null;
		if (m != null)
			return join(m);
		if (a.has("scheduled_conference") || a.has("scheduled_conference_dn"))
			return Engine.error(8, "conference_not_found");
		boolean audio = a.optInt("call_type") == 1;
		if (a.has("user_uid")) {
			Engine.Person p = Engine.person(a.optString("user_uid"));
			return p != null ? place(p, p.name(), p.number(), audio) : Engine.error(8, "user_not_found");
		}
		JSONObject n = a.optJSONObject("number");
		String number = n != null ? n.optString("number") : a.optString("number");
		m = meetingIn(number);
		if (m != null)
			return join(m);
		Engine.Person p = Engine.personByNumber(number);
		return place(p, p != null ? p.name() : n != null ? n.optString("display_number", number) : number, number, audio);
	}

	private static String place(Engine.Person who, String title, String number, boolean audioOnly) {
		Call c = new Call(false, DIALLING);
		c.who = who;
		c.title = title;
		c.number = number;
		c.audioOnly = audioOnly;
		calls.add(c);
		if (!Engine.connected())
			end(c, UNAVAILABLE);
		else
			Engine.changed();
		return Engine.OK;
	}

	private static String join(Meeting m) {
		Call c = new Call(false, PRE_MEETING);
		c.meeting = m;
		c.title = m.title;
		c.number = m.dn;
		calls.add(c);
		if (!Engine.reachable())
			end(c, UNAVAILABLE);
		else
			Engine.changed();
		return Engine.OK;
	}

	/** Meeting-only mode: the signed-out user's guest call into the meeting. */
	static void joinAsGuest(Meeting m) {
		join(m);
		calls.get(calls.size() - 1).mom = true;
	}

	/** Why the servers hold the joining meeting call in the lobby (ECAPICallLobby), NO_LOBBY when it may go in. */
	private static int lobby(Call c) {
		Meeting m = c.meeting;
		if (m == null)
			return NO_LOBBY;
		if (m.lapsed) // the organiser's own minutes are used; the others wait for the host, whom they can ask to recoup
			return organiser(c) ? OVERAGE_USER : c.lobby == RECOUPING_HOST_LICENCE ? RECOUPING_HOST_LICENCE : OVERAGE_HOST;
		if (organiser(c))
			return NO_LOBBY;
		return m.requireOwner && !m.organiserIn ? WAIT_ORGANISER : m.locked ? LOCKED : NO_LOBBY;
	}

	/** The joining meeting call goes in, or waits in the lobby. */
	private static void admit(Call c) {
		c.lobby = lobby(c);
		if (c.lobby != NO_LOBBY) {
			c.state = LOBBY;
			Engine.changed();
		} else
			connect(c);
	}

	/** The meeting changed (see Engine.meetingLocked, organiserJoins, hostLicence): the calls in its lobby are looked at again. */
	static void lobbyChanged(Meeting m) {
		for (Call c : new ArrayList<>(calls))
			if (c.meeting == m && c.state == LOBBY)
				admit(c);
		Engine.changed();
	}

	private static void connect(Call c) {
		c.state = IN_CALL;
		c.connectedAt = Engine.now();
		if (c.startUptime == 0)
			c.startUptime = android.os.SystemClock.uptimeMillis();
		if (c.meeting != null) {
			Engine.Person me = c.guest != null ? c.guest : Engine.self;
			List<Engine.Person> in = new ArrayList<>();
			in.add(me);
			if (c.meeting.organiser != null)
				in.add(c.meeting.organiser);
			in.addAll(c.meeting.people);
			for (Engine.Person p : in)
				if (p != null && partOf(c, p) == null)
					c.parts.add(new Part(p, p == me, ++nextPart));
			if (c.meeting.chat == null && Engine.self != null)
				c.meeting.chat = Chats.group(c.meeting.title, in, Chats.VISIBLE | Chats.MEETING_CHAT).id;
			for (Part p : c.parts)
				p.seq = 1;
			c.partSeq = 1;
		}
		Engine.changed();
	}

	private static void answer(Call c) {
		for (Call other : calls)
			if (other.state == IN_CALL)
				other.state = ON_HOLD;
		c.answered = true;
		connect(c);
	}

	private static void end(Call c, int reason) {
		if (c == null || c.state == ENDED)
			return;
		boolean missedIt = c.incoming && !c.answered && (reason == NO_ANSWER || reason == REMOTE_DISCONNECT);
		c.state = ENDED;
		c.reason = reason;
		if (c.mom)
			Engine.momCallEnded();
		if (ongoing() == null)
			Engine.pcShare = 0;
		if (missedIt) {
			missed++;
			missedBadge++;
		}
		int outcome = c.incoming ? (c.answered ? 2 : 1) : c.connectedAt > 0 ? 6 : reason == REJECTED || reason == NO_ANSWER ? 5 : 4;
		Chats.Conv d = c.who != null ? Chats.findDuologue(c.who) : null;
		history.add(0, o("id", ++historyId, "result_type", c.who != null ? 1 : 15, "display_name", c.title,
				"user_uid", c.who != null ? c.who.uid : "", "time", c.created, "outcome", outcome,
				"duration", c.connectedAt > 0 ? Engine.now() - c.connectedAt : 0, "media_status", c.audioOnly ? 0 : 1, "count", 1,
				"duologue_id", d != null ? d.id : "", "number", numberOf(c),
				"avatar", avatar(c)));
		Chats.searchChanged();
		Engine.changed();
		Engine.exec.schedule(() -> {
			if (calls.remove(c))
				Engine.changed();
		}, 3, TimeUnit.SECONDS);
	}

	/** The number the call was on: the person's own entry (type, label) when it is one of theirs. */
	private static JSONObject numberOf(Call c) {
		for (int i = 0; c.who != null && i < c.who.numbers.length(); i++)
			if (c.who.numbers.optJSONObject(i).optString("number").equals(c.number))
				return Engine.copy(c.who.numbers.optJSONObject(i));
		return o("type", 0, "number", c.number, "display_number", c.number, "label", "");
	}

	private static void partsChanged(Call c) {
		if (c != null && !c.parts.isEmpty())
			c.partSeq++;
		Engine.changed();
	}

	private static Part partById(Call c, long id) {
		for (Part p : c.parts)
			if (p.id == id && !p.removed)
				return p;
		return null;
	}

	private static Part partOf(Call c, Engine.Person person) {
		for (Part p : c.parts)
			if (p.p.uid.equals(person.uid))
				return p;
		return null;
	}

	private static Part selfPart(Call c) {
		return Engine.self != null ? partOf(c, Engine.self) : null;
	}

	static Meeting meeting(long id) {
		for (Meeting m : meetings)
			if (m.id == id)
				return m;
		return null;
	}

	static Meeting meetingByDn(String text) {
		String digits = text.replaceAll("[^0-9]", "");
		for (Meeting m : meetings)
			if (m.dn.equals(digits))
				return m;
		return null;
	}

	/** The meeting a dial string, link, token or id names. */
	static Meeting meetingIn(String text) {
		for (Meeting m : meetings)
			if (text.equals("meeting:" + m.id) || text.equals(m.uid) || text.replaceAll("[^0-9]", "").equals(m.dn)
					|| text.contains("/join/" + m.dn) || text.contains("/" + m.uid + "/"))
				return m;
		return null;
	}

	private static JSONObject details(Meeting m) {
		JSONArray people = new JSONArray();
		for (Engine.Person p : m.people)
			if (p != null)
				people.put(o("email", p.email, "firstname", p.first, "lastname", p.last, "meeting_room", false,
						"reply", m.replies.getOrDefault(p, "none"), "display_name", p.name()));
		Engine.Person owner = m.organiser != null ? m.organiser : Engine.self;
		String zone = TimeZone.getDefault().getID();
		return o("conf_in_org", owner == null || Engine.self == null || owner.org.equals(Engine.self.org),
				"owner", o("email", owner.email, "firstname", owner.first, "lastname", owner.last, "meeting_room", false,
						"reply", "accepted", "display_name", owner.name()),
				"settings", o("description", m.description, "start", iso(m.start), "end", iso(m.end), "layout", "speaker",
						"permanent", false, "private", false, "require_owner", m.requireOwner, "timezone", zone, "title", m.title,
						"externally_managed", false, "conf_provider", "", "uri", Engine.url("/join/" + m.dn), "participants", people));
	}

	private static String iso(long seconds) {
		return java.time.Instant.ofEpochSecond(seconds).toString();
	}

	// ---------------------------------------------------------------------------------------------
	// The other side (see Engine)

	static long incoming(Engine.Person from, String name) {
		if (Engine.self == null)
			throw new IllegalStateException("not signed in");
		Call c = new Call(true, RINGING);
		c.who = from;
		c.title = from != null ? from.name() : name;
		c.number = from != null ? from.number() : name;
		if (Engine.dndOn()) // not rung: the servers only record it as a missed call
			end(c, NO_ANSWER);
		else {
			calls.add(c);
			Engine.changed();
		}
		return c.id;
	}

	static void remoteAnswer() {
		for (Call c : new ArrayList<>(calls))
			if (c.state == DIALLING && !c.incoming)
				connect(c);
	}

	static void remoteHangup() {
		for (Call c : new ArrayList<>(calls))
			if (c.state != ENDED)
				end(c, c.state == RINGING ? NO_ANSWER : REMOTE_DISCONNECT);
	}

	static long starting(String title) {
		Meeting m = titled(title);
		long length = m.end - m.start;
		m.start = Engine.now();
		m.end = m.start + length;
		m.mod++;
		confChanged();
		return m.id;
	}

	static void reply(String title, Engine.Person p, String reply) {
		Meeting m = titled(title);
		m.replies.put(p, reply);
		m.mod++;
		confChanged();
	}

	static Meeting titled(String title) {
		for (Meeting m : meetings)
			if (m.title.equalsIgnoreCase(title))
				return m;
		throw new IllegalArgumentException("no meeting " + title);
	}
}
