/*
 * Part of the engine stand-in (see Engine): stands in for the maker's chat servers and directory,
 * which are not rebuilt. Conversations, members, messages, attachments, avatars and the directory
 * search over stubs/data/standin-people.json, all kept in memory and run on the engine's thread.
 */
package standin;

import static standin.Engine.o;
import static standin.Engine.put;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class Chats {
	// ImConversationFlags, ImMemberFlags, ImMessageType
	static final int PROVISIONAL = 1, VISIBLE = 2, PUBLIC = 4, MUTED = 8, FAVOURITE = 16, HIDDEN = 64, MEETING_CHAT = 256, SENT_INVITE = 2048;
	static final int CREATOR = 1, ADMIN = 2, ACTIVE = 4, SELF = 8, ACTIVE_AT_COMMIT = 32, ARCHIVED = 1 << 13, UNREAD = 1 << 14, BLOCKED = 1 << 16;
	static final int STRING = 0, MEMBER_ADDED = 1, MEMBER_REMOVED = 2, MEMBER_JOINED = 3, MEMBER_LEFT = 4, CALL = 7, COMMITTED = 9,
			TITLE_CHANGED = 10, MAKING_PUBLIC = 11, MAKING_PRIVATE = 12, ATTACHMENT = 14, MEETING_CHAT_COMMITTED = 20;
	static final int DUOLOGUE = 0, GROUP = 1;
	static final int VVM_MSG = 5; // ImCallOutcome: a voicemail left
	// ECAPIMessageState
	static final int SENT = 1, READ = 3;
	// ECAPIImPresence
	static final int UNKNOWN = 0, AWAY = 1, ONLINE = 2, DND = 4;
	// ECAPIAttachmentState
	static final int UPLOAD_PENDING = 0, UPLOAD_CANCELLED = 2, UPLOAD_COMPLETED = 3, UPLOAD_QUOTA_EXCEEDED = 4, UPLOAD_FILE_TOO_LARGE = 6,
			UPLOAD_FILE_NOT_FOUND = 7, DOWNLOAD_AVAILABLE = 8, DOWNLOAD_IN_PROGRESS = 10, DOWNLOAD_COMPLETED = 11;
	static final long MAX_FILE_SIZE = 1L << 29; // the servers take no single file over 512 MiB
	static final long LINK_BYTES_PER_SECOND = 1L << 20; // how fast a download comes down

	static final class Member {
		final Engine.Person p;
		int flags;
		long readIndex;

		Member(Engine.Person p, int flags) {
			this.p = p;
			this.flags = flags;
		}
	}

	static final class Msg {
		long index, time, dirty;
		int type, origin, state = SENT;
		JSONObject payload, reply;
		boolean forwarded;
	}

	static final class Conv {
		final String id;
		final long num;
		final int type;
		String title = "", description = "";
		int flags;
		long changeSeq, lastActivity, dirtySeq;
		JSONObject draft = new JSONObject();
		final List<Member> members = new ArrayList<>();
		final List<Msg> msgs = new ArrayList<>();
		final List<Engine.Person> typing = new ArrayList<>();

		Conv(int type, int flags) {
			this.num = ++nextConv;
			this.id = Long.toString(num); // the app takes a push's numeric conversation id as the convid (EVSIPUgly)
			this.type = type;
			this.flags = flags;
			this.lastActivity = Engine.now();
		}
	}

	static final Map<String, Conv> convs = new LinkedHashMap<>();
	private static final Map<String, JSONObject> avatars = new LinkedHashMap<>();
	private static final List<JSONObject> notes = new ArrayList<>();
	private static final Map<Msg, byte[]> server = new LinkedHashMap<>(); // received files not yet downloaded
	private static final Map<Msg, ScheduledFuture<?>> downloads = new LinkedHashMap<>(); // downloads under way
	private static final Map<String, long[]> presences = new LinkedHashMap<>(); // others' {im_presence, time} by uid, online if not set
	private static long nextConv, searchSeq = 1, imSeq, avatarSeq, nextFile;
	static long noteSeq, storageUsed;

	private Chats() {
	}

	static void fresh() {
		convs.clear();
		avatars.clear();
		notes.clear();
		server.clear();
		for (ScheduledFuture<?> f : downloads.values())
			f.cancel(false);
		downloads.clear();
		presences.clear();
		storageUsed = 0;
		searchSeq++;
	}

	/** The user's existing chats, from the "chats" list of the people file. */
	static void seed() {
		JSONArray chats = Engine.data.optJSONArray("chats");
		for (int i = 0; chats != null && i < chats.length(); i++) {
			JSONObject chat = chats.optJSONObject(i);
			Conv c;
			if (chat.has("with")) {
				Engine.Person p = Engine.person(chat.optString("with"));
				if (p == null || p == Engine.self)
					continue;
				c = duologue(p);
				if (chat.optBoolean("favourite"))
					c.flags |= FAVOURITE;
			} else {
				c = new Conv(GROUP, VISIBLE | (chat.optBoolean("public") ? PUBLIC : 0));
				c.title = chat.optString("title");
				if (chat.optBoolean("joined", true)) // a public group the user is not in can be joined
					c.members.add(new Member(Engine.self, ACTIVE | SELF | CREATOR | ADMIN));
				JSONArray uids = chat.optJSONArray("members");
				for (int k = 0; k < uids.length(); k++) {
					Engine.Person p = Engine.person(uids.optString(k));
					if (p != null && p != Engine.self)
						c.members.add(new Member(p, ACTIVE));
				}
				event(c, COMMITTED, 0, -1, c.title);
				convs.put(c.id, c);
			}
			JSONArray msgs = chat.optJSONArray("messages");
			for (int k = 0; k < msgs.length(); k++) {
				JSONArray m = msgs.optJSONArray(k);
				String from = m.optString(0);
				int origin = from.equals("self") ? selfIndex(c) : indexOf(c, Engine.person(from));
				if (origin >= 0)
					add(c, origin, STRING, o("string", m.optString(1))).time = Engine.now() - 60L * (msgs.length() - k) * (i + 1);
			}
			c.lastActivity = c.msgs.isEmpty() ? c.lastActivity : c.msgs.get(c.msgs.size() - 1).time;
			c.changeSeq = ++imSeq;
		}
		searchSeq++;
	}

	// ---------------------------------------------------------------------------------------------
	// Model

	static int selfIndex(Conv c) {
		return indexOf(c, Engine.self);
	}

	static int indexOf(Conv c, Engine.Person p) {
		for (int i = 0; i < c.members.size(); i++)
			if (p != null && c.members.get(i).p.uid.equals(p.uid))
				return i;
		return -1;
	}

	static Member me(Conv c) {
		int i = selfIndex(c);
		return i >= 0 ? c.members.get(i) : null;
	}

	private static boolean has(Member m, int flag) {
		return m != null && (m.flags & flag) != 0;
	}

	static Engine.Person other(Conv c) {
		for (Member m : c.members)
			if (m.p != Engine.self && !m.p.uid.equals(Engine.uid()))
				return m.p;
		return null;
	}

	/** The conversation by id, or the duologue with the user of that uid. */
	private static Conv conv(String id) {
		Conv c = convs.get(id);
		Engine.Person p = c == null ? Engine.person(id) : null;
		return p != null ? findDuologue(p) : c;
	}

	static Conv findDuologue(Engine.Person p) {
		for (Conv c : convs.values())
			if (c.type == DUOLOGUE && indexOf(c, p) >= 0)
				return c;
		return null;
	}

	static Conv duologue(Engine.Person p) {
		Conv c = findDuologue(p);
		if (c == null) {
			c = new Conv(DUOLOGUE, VISIBLE);
			c.members.add(new Member(Engine.self, ACTIVE | SELF));
			c.members.add(new Member(p, ACTIVE));
			c.changeSeq = ++imSeq;
			convs.put(c.id, c);
		}
		return c;
	}

	static Conv group(String title, List<Engine.Person> people, int flags) {
		Conv c = new Conv(GROUP, flags);
		c.title = title;
		c.members.add(new Member(Engine.self, ACTIVE | SELF | CREATOR | ADMIN));
		for (Engine.Person p : people)
			if (p != Engine.self && indexOf(c, p) < 0)
				c.members.add(new Member(p, ACTIVE));
		// a group opens with its creation, a provisional one too (the app lists from the one after)
		add(c, 0, (flags & MEETING_CHAT) != 0 ? MEETING_CHAT_COMMITTED : COMMITTED, o("subject_index", 0, "object_index", -1, "title", title));
		c.changeSeq = ++imSeq;
		convs.put(c.id, c);
		return c;
	}

	static Msg add(Conv c, int origin, int type, JSONObject payload) {
		Msg m = new Msg();
		m.index = c.msgs.size() + 1;
		m.time = Engine.now();
		m.origin = origin;
		m.type = type;
		m.payload = payload;
		c.msgs.add(m);
		c.lastActivity = m.time;
		c.flags &= ~HIDDEN;
		if (origin >= 0) { // a member who sends has read up to it: the user's messages that turn READ are redrawn
			long before = c.members.get(origin).readIndex;
			c.members.get(origin).readIndex = m.index;
			for (Msg own : c.msgs)
				if (own.index > before && own != m && state(c, own) == READ)
					own.dirty = ++c.dirtySeq;
		}
		return m;
	}

	/** A message's ECAPIMessageState: the user's own is READ once each other member still in the chat has read up to it. */
	private static int state(Conv c, Msg m) {
		if (m.origin != selfIndex(c) || c.members.size() < 2)
			return m.state;
		for (Member other : c.members)
			if (other != me(c) && has(other, ACTIVE) && other.readIndex < m.index)
				return m.state;
		return READ;
	}

	private static void event(Conv c, int type, int subject, int object, String title) {
		if ((c.flags & PROVISIONAL) == 0)
			add(c, subject, type, o("subject_index", subject, "object_index", object, "title", title));
	}

	/** A conversation changed: its change_seq and the lists' search_sequence move on. */
	static void touch(Conv c) {
		c.changeSeq = ++imSeq;
		searchSeq++;
		Engine.changed();
	}

	static void dirty(Conv c, Msg m) {
		m.dirty = ++c.dirtySeq;
		touch(c);
	}

	static int unread(Conv c) {
		Member me = me(c);
		if (me == null)
			return 0;
		int n = 0;
		for (Msg m : c.msgs)
			if (m.index > me.readIndex && m.origin != selfIndex(c)
					&& (m.type == STRING || m.type == ATTACHMENT || m.type == CALL && m.payload.optInt("outcome") == VVM_MSG))
				n++;
		return n;
	}

	static long unreadTotal() {
		long n = 0;
		for (Conv c : convs.values())
			n += unread(c);
		return n;
	}

	private static String title(Conv c) {
		if (c.type == DUOLOGUE) {
			Engine.Person p = other(c);
			return p != null ? p.name() : "";
		}
		if (!c.title.isEmpty())
			return c.title;
		StringBuilder sb = new StringBuilder();
		for (Member m : c.members)
			if (m.p != Engine.self && has(m, ACTIVE))
				sb.append(sb.length() > 0 ? ", " : "").append(m.p.first);
		return sb.toString();
	}

	private static List<Conv> list(String type) {
		List<Conv> out = new ArrayList<>();
		for (Conv c : convs.values()) {
			Member me = me(c);
			boolean shown = me != null && (c.flags & (PROVISIONAL | HIDDEN | MEETING_CHAT)) == 0;
			boolean archived = has(me, ARCHIVED), blocked = has(me, BLOCKED);
			if (shown && (type.equals("all") && !archived && !blocked
					|| type.equals("favourites") && (c.flags & FAVOURITE) != 0 && !archived && !blocked
					|| type.equals("archived") && archived && !blocked
					|| type.equals("blocked") && blocked))
				out.add(c);
		}
		out.sort(Comparator.comparingLong((Conv c) -> -c.lastActivity).thenComparingLong(c -> -c.num));
		return out;
	}

	private static int badge(String type) {
		if (type.equals("calls"))
			return Calls.missedBadge;
		int n = 0;
		for (Conv c : list(type))
			if (unread(c) > 0 || has(me(c), UNREAD))
				n++;
		return n;
	}

	static JSONObject state() {
		JSONArray known = new JSONArray();
		for (Conv c : convs.values())
			known.put(o("id", c.id, "change_seq", c.changeSeq));
		JSONObject searches = new JSONObject();
		for (String t : new String[] {"all", "favourites", "archived", "calls", "blocked"})
			put(searches, t, o("search_sequence", searchSeq, "badge_count", badge(t),
					"total_entries", t.equals("calls") ? Calls.history.size() : list(t).size()));
		return o("counter", Engine.counter, "search_sequence", searchSeq, "attachment_copy_actions", 0,
				"conversations", known, "searches", searches, "avatars", o("change_sequence", avatarSeq));
	}

	static void searchChanged() {
		searchSeq++;
	}

	// ---------------------------------------------------------------------------------------------
	// JSON shapes

	private static JSONObject avatar(Conv c) {
		Engine.Person p = c.type == DUOLOGUE ? other(c) : null;
		return p != null ? p.avatar() : Engine.avatar(c.id, title(c), 3);
	}

	private static JSONObject base(Conv c) {
		Member me = me(c);
		int active = 0;
		JSONArray names = new JSONArray();
		for (int i = 0; i < c.members.size(); i++) {
			Member m = c.members.get(i);
			active += has(m, ACTIVE) ? 1 : 0;
			names.put(o("index", i, "flags", m.flags, "name", m.p.name(), "first_name", m.p.first, "last_name", m.p.last));
		}
		Engine.Person p = c.type == DUOLOGUE ? other(c) : null;
		JSONObject j = o("conversation_id", c.id, "title", title(c), "type", c.type, "flags", c.flags,
				"member_flags", me != null ? me.flags : 0, "unread_messages", unread(c), "last_activity", c.lastActivity,
				"description", c.description, "avatar", avatar(c), "active_member_count", active,
				"user_uid", p != null ? p.uid : "", "im_presence", p != null ? presence(p) : UNKNOWN);
		if (!c.msgs.isEmpty())
			put(j, "message_preview", o("message", msg(c, c.msgs.get(c.msgs.size() - 1)), "member_list", names));
		return j;
	}

	private static JSONObject detail(Conv c) {
		Member me = me(c);
		JSONObject d = put(base(c), "change_seq", c.changeSeq);
		put(d, "member_count", c.members.size()); // every row of im_members, removed members included
		put(d, "self_index", selfIndex(c));
		put(d, "permitted_actions", permitted(c, me));
		put(d, "disabled_reason", has(me, BLOCKED) ? 7 : me != null && !has(me, ACTIVE) ? 5 : 0);
		JSONArray typing = new JSONArray();
		for (Engine.Person p : c.typing)
			typing.put(indexOf(c, p));
		put(d, "typing", typing);
		if (me != null)
			put(d, "self", member(c, selfIndex(c)));
		Engine.Person p = c.type == DUOLOGUE ? other(c) : null;
		if (p != null)
			put(d, "other", member(c, indexOf(c, p)));
		put(d, "messages", o("start", 1, "count", c.msgs.size(), "dirty_sequence", c.dirtySeq,
				"fetching_older", false, "fetching_newer", false));
		put(d, "draft", c.draft);
		put(d, "can_forward_to", me != null && has(me, ACTIVE));
		put(d, "has_cross_org_members", crossOrg(c));
		put(d, "hosted_in_another_org", false);
		put(d, "conference", Calls.groupMeeting(c.id));
		return d;
	}

	private static boolean crossOrg(Conv c) {
		for (Member m : c.members)
			if (!m.p.org.equals(Engine.self != null ? Engine.self.org : ""))
				return true;
		return false;
	}

	private static long permitted(Conv c, Member me) {
		long p = 1 | 2; // SUBSCRIBE, UNSUBSCRIBE
		if (!has(me, ACTIVE))
			return p | ((c.flags & PUBLIC) != 0 ? 1 << 18 : 0); // JOIN_CONVERSATION
		p |= 1 << 14 | 1 << 15 | 1 << 19 | 1 << 26 | 1 << 27; // MUTE, UNMUTE, MEET_NOW, ARCHIVE, UNARCHIVE
		if (!has(me, BLOCKED))
			p |= 1 << 8 | 1 << 9 | 1 << 12 | 1 << 20; // receipts, SEND_MESSAGE, ATTACHMENT_UPLOAD
		if (c.type == DUOLOGUE)
			return p | 1 << 23 | (other(c) != null && Engine.person(other(c).uid) == null ? 1 << 22 : 0); // BLOCK, INVITE
		p |= 8 | 16 | 32 | 64 | 128 | 1 << 10 | 1 << 11 | 1 << 13 | 1 << 16 | 1 << 17 | 1 << 21; // members, title, privacy, avatar
		return (c.flags & PROVISIONAL) != 0 ? p | 4 : p; // COMMIT_CONVERSATION
	}

	private static JSONObject member(Conv c, int i) {
		Member m = c.members.get(i);
		Engine.Person p = m.p;
		return o("index", i, "name", p.name(), "first_name", p.first, "last_name", p.last, "flags", m.flags,
				"user_uid", p.uid, "read_index", m.readIndex, "im_presence", presence(p), "email", p.email, "display_address", p.email,
				"last_active_im", presence(p) == AWAY ? presences.get(p.uid)[1] : Engine.now(), "dnd_end_time", presence(p) == DND ? presences.get(p.uid)[1] : 0,
				"from_another_org", Engine.self != null && !p.org.equals(Engine.self.org), "org_name", p.org,
				"federation", 3, "avatar", p.avatar(), "numbers", p.numbers);
	}

	private static JSONObject msg(Conv c, Msg m) {
		JSONObject meta = o("forwarded", m.forwarded);
		if (m.reply != null)
			put(meta, "reply", m.reply);
		return o("index", m.index, "type", m.type, "timestamp", m.time, "origin", m.origin, "state", state(c, m),
				"sequence_number", m.index, "payload", m.payload, "metadata", meta);
	}

	// ---------------------------------------------------------------------------------------------
	// Actions

	static String handle(String name, JSONObject a) {
		Conv c = conv(a.optString("convid"));
		Engine.Person byUid = Engine.person(a.optString("convid"));
		if (c == null && name.endsWith("block_conversation") && byUid != null && byUid != Engine.self)
			c = duologue(byUid);
		Member me = c != null ? me(c) : null;
		if (c == null && (name.startsWith("im_") && a.has("convid") || name.equals("im_detail")))
			return Engine.error(8, "conversation_not_found");
		switch (name) {
		case "im_search":
			return search(a);
		case "im_detail":
			return detail(c).toString();
		case "im_members": {
			JSONArray rows = new JSONArray();
			long start = a.optLong("start"), end = start + a.optLong("count", 20);
			for (int i = (int) start; i < c.members.size() && i < end; i++)
				rows.put(member(c, i));
			return o("results", rows).toString();
		}
		case "im_messages": {
			int count = a.optInt("count", 20);
			long start = a.has("start") ? a.optLong("start") : Math.max(1, c.msgs.size() - count + 1);
			JSONArray rows = new JSONArray();
			for (Msg m : c.msgs)
				if (m.index >= start && m.index < start + count)
					rows.put(msg(c, m));
			return o("results", rows).toString();
		}
		case "im_messages_dirty": {
			JSONArray rows = new JSONArray();
			for (Msg m : c.msgs)
				if (m.index >= a.optLong("start") && m.dirty > a.optLong("dirty_sequence") && rows.length() < a.optInt("count", 20))
					rows.put(msg(c, m));
			return o("results", rows).toString();
		}
		case "im_send_message":
			send(c, a, STRING, o("string", a.optString("message")));
			return Engine.OK;
		case "im_send_attachment":
		case "im_copy_then_send_attachment":
			attachment(c, a, name.startsWith("im_copy"));
			return Engine.OK;
		case "im_forward_message": {
			Conv src = convs.get(a.optString("src_convid")), dst = convs.get(a.optString("dst_convid"));
			long index = a.optLong("index");
			if (src == null || dst == null || selfIndex(dst) < 0 || index < 1 || index > src.msgs.size())
				return Engine.error(8, "cannot_forward");
			Msg from = src.msgs.get((int) index - 1);
			add(dst, selfIndex(dst), from.type, Engine.copy(from.payload)).forwarded = true;
			touch(dst);
			return Engine.OK;
		}
		case "im_set_properties":
			if (a.has("read_index"))
				read(c, a.optLong("read_index"));
			if (a.has("title")) {
				c.title = a.optString("title");
				event(c, TITLE_CHANGED, selfIndex(c), -1, c.title);
			}
			if (a.has("description"))
				c.description = a.optString("description");
			if (a.has("mute"))
				c.flags = a.optBoolean("mute") ? c.flags | MUTED : c.flags & ~MUTED;
			touch(c);
			return Engine.OK;
		case "im_conversation_read":
			read(c, c.msgs.size());
			touch(c);
			return Engine.OK;
		case "im_conversation_unread":
			return flag(c, me, UNREAD, true);
		case "im_archive_conversation":
		case "im_unarchive_conversation":
			return flag(c, me, ARCHIVED, name.equals("im_archive_conversation"));
		case "im_block_conversation":
		case "im_unblock_conversation":
			return flag(c, me, BLOCKED, name.equals("im_block_conversation"));
		case "im_add_favourite":
		case "im_remove_favourite":
			c.flags = name.equals("im_add_favourite") ? c.flags | FAVOURITE : c.flags & ~FAVOURITE;
			touch(c);
			return Engine.OK;
		case "im_unhide_conversation":
			c.flags &= ~HIDDEN;
			touch(c);
			return Engine.OK;
		case "im_save_draft":
			c.draft = o("message", a.optString("message"), "attachment_path", a.optString("attachment_path"));
			if (a.optLong("reply_to") > 0 && a.optLong("reply_to") <= c.msgs.size())
				put(c.draft, "reply", reply(c.msgs.get((int) a.optLong("reply_to") - 1)));
			touch(c);
			return Engine.OK;
		case "im_clear_draft":
			c.draft = new JSONObject();
			touch(c);
			return Engine.OK;
		case "im_duologue_invite":
			c.flags |= SENT_INVITE;
			touch(c);
			return Engine.OK;
		case "im_join_conversation":
			if (me == null) {
				c.members.add(me = new Member(Engine.self, SELF));
			}
			me.flags |= ACTIVE;
			event(c, MEMBER_JOINED, selfIndex(c), -1, "");
			touch(c);
			return Engine.OK;
		case "im_accept_addition":
			return Engine.OK;
		case "im_reject_addition":
		case "im_leave_conversation":
			if (me != null) {
				event(c, MEMBER_LEFT, selfIndex(c), -1, "");
				me.flags &= ~(ACTIVE | ADMIN);
			}
			touch(c);
			return Engine.OK;
		case "im_create_duologue": {
			Engine.Person p = Engine.person(a.optString("user_uid"));
			if (p == null)
				return Engine.error(8, "user_not_found");
			Conv d = findDuologue(p);
			if (d == null && a.optBoolean("start_hidden"))
				duologue(p).flags |= HIDDEN;
			d = duologue(p);
			touch(d);
			return JSONObject.quote(d.id);
		}
		case "im_create_duologue_by_address": {
			JSONObject n = a.optJSONObject("number");
			String address = n != null ? n.optString("number") : a.optString("email");
			Engine.Person p = n != null ? Engine.personByNumber(address) : Engine.personByEmail(address);
			if (p == null)
				p = new Engine.Person("addr:" + address, address, "", n != null ? "" : address, "",
						n != null ? new JSONArray().put(n) : new JSONArray());
			Conv d = duologue(p);
			touch(d);
			return JSONObject.quote(d.id);
		}
		case "im_create_group": {
			Conv g = group("", new ArrayList<>(), PROVISIONAL);
			touch(g);
			return JSONObject.quote(g.id);
		}
		case "im_commit_conversation":
			c.flags = (c.flags & ~PROVISIONAL) | VISIBLE;
			for (Member m : c.members)
				m.flags |= has(m, ACTIVE) ? ACTIVE_AT_COMMIT : 0;
			event(c, COMMITTED, selfIndex(c), -1, c.title);
			touch(c);
			return Engine.OK;
		case "im_add_member": {
			Engine.Person p = Engine.person(a.optString("user_uid"));
			if (p == null)
				return o("im_error_code", 4).toString();
			int i = indexOf(c, p);
			if (i < 0) {
				c.members.add(new Member(p, 0));
				i = c.members.size() - 1;
			}
			if (!has(c.members.get(i), ACTIVE)) {
				c.members.get(i).flags |= ACTIVE;
				event(c, MEMBER_ADDED, selfIndex(c), i, "");
			}
			touch(c);
			return o("im_error_code", 0).toString();
		}
		case "im_remove_member":
		case "im_promote_member":
		case "im_demote_member": {
			int i = a.optInt("member", -1);
			if (i < 0 || i >= c.members.size())
				return Engine.error(8, "member_not_found");
			Member m = c.members.get(i);
			if (name.equals("im_remove_member")) {
				m.flags &= ~(ACTIVE | ADMIN);
				event(c, MEMBER_REMOVED, selfIndex(c), i, "");
			} else
				m.flags = name.equals("im_promote_member") ? m.flags | ADMIN : m.flags & ~ADMIN;
			touch(c);
			return Engine.OK;
		}
		case "im_make_public":
		case "im_make_private":
			boolean pub = name.equals("im_make_public");
			c.flags = pub ? c.flags | PUBLIC : c.flags & ~PUBLIC;
			event(c, pub ? MAKING_PUBLIC : MAKING_PRIVATE, selfIndex(c), -1, "");
			touch(c);
			return Engine.OK;
		case "im_store_reserve_path":
			return JSONObject.quote(storeFile(a.optString("filename", "file")).getPath());
		case "im_attachment_download":
		case "im_attachment_download_cancel":
		case "im_attachment_upload_cancel":
		case "im_attachment_upload_retry": {
			long index = a.optLong("message_index");
			if (index < 1 || index > c.msgs.size() || c.msgs.get((int) index - 1).type != ATTACHMENT)
				return Engine.error(8, "not_an_attachment");
			Msg m = c.msgs.get((int) index - 1);
			int st = m.payload.optInt("state");
			if (name.equals("im_attachment_download") && st == DOWNLOAD_AVAILABLE && server.containsKey(m)) {
				// The file comes down at the link's rate, its bytes told as they arrive; until it is down it can be cancelled.
				Conv in = c;
				downloads.put(m, Engine.exec.scheduleAtFixedRate(() -> arrived(in, m), 100, 100, TimeUnit.MILLISECONDS));
				put(put(m.payload, "state", DOWNLOAD_IN_PROGRESS), "progress", 0);
				dirty(c, m);
			} else if (name.equals("im_attachment_download_cancel") && downloads.containsKey(m)) {
				downloads.remove(m).cancel(false);
				put(m.payload, "state", DOWNLOAD_AVAILABLE);
				dirty(c, m);
			} else if (name.equals("im_attachment_upload_cancel") && st < DOWNLOAD_AVAILABLE) {
				put(m.payload, "state", UPLOAD_CANCELLED);
				dirty(c, m);
			} else if (name.equals("im_attachment_upload_retry") && st >= UPLOAD_QUOTA_EXCEEDED && st <= UPLOAD_FILE_NOT_FOUND)
				upload(c, m);
			return Engine.OK;
		}
		case "account_set_avatar":
		case "im_set_avatar":
		case "account_unset_avatar":
		case "im_unset_avatar": {
			String target = name.startsWith("account") ? Engine.uid() : c.id;
			String path = name.endsWith("unset_avatar") ? "" : cropped(a.optString("path"), a.optJSONObject("crop"));
			avatars.put(target, o("target", target, "path", path, "type", path.isEmpty() ? 0 : 1, "seq", ++avatarSeq));
			Engine.changed();
			return Engine.OK;
		}
		case "im_avatars": {
			List<JSONObject> changes = new ArrayList<>();
			for (JSONObject av : avatars.values())
				if (av.optLong("seq") > a.optLong("change_sequence"))
					changes.add(av);
			changes.sort(Comparator.comparingLong(av -> av.optLong("seq")));
			JSONArray rows = new JSONArray();
			for (int i = a.optInt("start"); i < changes.size() && rows.length() < a.optInt("count", 50); i++)
				rows.put(o("target", changes.get(i).optString("target"), "path", changes.get(i).optString("path"), "type", changes.get(i).optLong("type")));
			return o("results", rows).toString();
		}
		case "im_avatar_download_high_res": {
			JSONObject av = avatars.get(a.optString("target"));
			return JSONObject.quote(av != null ? av.optString("path") : "");
		}
		case "im_avatar_file_not_found":
			return Engine.OK;
		case "notifications": {
			JSONArray rows = new JSONArray();
			for (JSONObject n : notes)
				if (!a.has("change_seq") || n.optLong("change_seq") > a.optLong("change_seq"))
					rows.put(n);
			return o("change_seq", noteSeq, "missed_calls", Calls.missed, "message_count", unreadTotal(),
					"unread_im", unreadTotal(), "results", rows).toString();
		}
		case "search_omni":
		case "search_callable":
		case "search_imable_contacts":
		case "search_imable_contacts_and_xorg_hint":
		case "search_attachment_sendable":
		case "search_groups":
		case "search_imable_contacts_directory":
			return directory(name, a, c);
		case "suggested_contacts": {
			JSONArray rows = new JSONArray();
			for (Engine.Person p : Engine.people)
				if (p != Engine.self && findDuologue(p) == null && rows.length() < 5)
					rows.put(o("first_name", p.first, "last_name", p.last, "email", p.email, "avatar", p.avatar()));
			return o("algorithm", "no-chat-yet", "contacts", rows).toString();
		}
		case "im_subscribe":
			Engine.changed(); // the subscribed conversation is loaded: the state moves on
			return Engine.OK;
		case "im_unsubscribe":
		case "im_set_typing":
		case "im_messages_older":
			return Engine.OK;
		default:
			return null;
		}
	}

	private static String flag(Conv c, Member me, int flag, boolean on) {
		if (me == null)
			return Engine.error(7, "not_a_member");
		me.flags = on ? me.flags | flag : me.flags & ~flag;
		touch(c);
		return Engine.OK;
	}

	private static void read(Conv c, long index) {
		Member me = me(c);
		if (me != null) {
			me.readIndex = Math.max(me.readIndex, Math.min(index, c.msgs.size()));
			me.flags &= ~UNREAD;
		}
	}

	private static JSONObject reply(Msg m) {
		return o("origin", m.origin, "index", m.index, "type", m.type, "timestamp", m.time,
				"payload", o("string", m.payload.optString("string"), "preview_path", m.payload.optString("preview_path"),
						"metadata", m.payload.optJSONObject("metadata")));
	}

	private static Msg send(Conv c, JSONObject a, int type, JSONObject payload) {
		if (!has(me(c), ACTIVE))
			return null;
		Msg m = add(c, selfIndex(c), type, payload);
		long to = a.optLong("reply_to");
		if (to > 0 && to < m.index)
			m.reply = reply(c.msgs.get((int) to - 1));
		c.draft = new JSONObject();
		touch(c);
		return m;
	}

	private static void attachment(Conv c, JSONObject a, boolean copy) {
		JSONObject meta = a.optJSONObject("attachment_meta");
		if (meta == null)
			meta = new JSONObject();
		String filename = meta.optString("filename", new File(a.optString("path")).getName());
		String path = copy ? keep(a.optString("path"), filename, a.optBoolean("move_file")) : a.optString("path");
		JSONObject image = meta.optJSONObject("image");
		JSONObject payload = o("string", a.optString("message"), "path", path, "preview_path", image != null ? path : "",
				"state", UPLOAD_PENDING, "progress", 0, "metadata", o("mimetype", meta.optString("mimetype"),
						"filesize", meta.optLong("filesize"), "filename", filename,
						"image", image == null ? new JSONObject() : o("cropped_width", image.optLong("width"), "cropped_height", image.optLong("height"))));
		Msg m = send(c, a, ATTACHMENT, payload);
		if (m != null)
			upload(c, m);
	}

	/**
	 * The user's file goes up to the servers, which take it or refuse it: missing, over their
	 * size limit, or over the user's storage quota. Offline it waits (UPLOAD_PENDING). The
	 * outcome is notified (ATTACHMENT_COMPLETE).
	 */
	private static void upload(Conv c, Msg m) {
		File f = new File(m.payload.optString("path"));
		int st = !f.isFile() ? UPLOAD_FILE_NOT_FOUND : !Engine.connected() ? UPLOAD_PENDING : f.length() > MAX_FILE_SIZE ? UPLOAD_FILE_TOO_LARGE
				: storageUsed + f.length() > Engine.QUOTA ? UPLOAD_QUOTA_EXCEEDED : UPLOAD_COMPLETED;
		storageUsed += st == UPLOAD_COMPLETED ? f.length() : 0;
		put(put(put(m.payload, "state", st), "progress", st == UPLOAD_COMPLETED ? 100 : 0), "max_file_size", MAX_FILE_SIZE);
		if (st != UPLOAD_PENDING)
			notes.add(o("type", 9003, "change_seq", ++noteSeq, "attachment",
					o("message", put(Engine.copy(m.payload), "index", m.index), "conversation", base(c))));
		dirty(c, m);
	}

	/** A tenth of a second's bytes of a download arrive (progress); all of them, it has come down. */
	private static void arrived(Conv c, Msg m) {
		long got = Math.min(server.get(m).length, m.payload.optLong("progress") + LINK_BYTES_PER_SECOND / 10);
		put(m.payload, "progress", got);
		if (got == server.get(m).length)
			downloaded(c, m);
		else
			dirty(c, m);
	}

	/** A download has come down: the file is at its path (DOWNLOAD_COMPLETED). */
	private static void downloaded(Conv c, Msg m) {
		downloads.remove(m).cancel(false);
		File f = storeFile(m.payload.optJSONObject("metadata").optString("filename", "file"));
		try {
			Files.write(f.toPath(), server.get(m));
			server.remove(m);
			put(put(put(m.payload, "state", DOWNLOAD_COMPLETED), "progress", f.length()), "path", f.getPath());
		} catch (IOException e) {
			put(m.payload, "state", DOWNLOAD_AVAILABLE);
		}
		dirty(c, m);
	}

	/** Back online: the uploads that waited (UPLOAD_PENDING, not cancelled) go up. */
	static void uploadPending() {
		for (Conv c : convs.values())
			for (Msg m : c.msgs)
				if (m.type == ATTACHMENT && m.payload.optInt("state") == UPLOAD_PENDING)
					upload(c, m);
	}

	/** Copies (or moves) a file into the engine's store; returns the stored path, or the given one if absent. */
	private static String keep(String path, String filename, boolean move) {
		File src = new File(path);
		if (!src.isFile())
			return path;
		File dst = storeFile(filename);
		try {
			if (move)
				Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return dst.getPath();
		} catch (IOException e) {
			return path;
		}
	}

	/** The part of the picture the user cropped (crop {x, y, w, h} of it upright), stored as a JPEG; returns its path. */
	private static String cropped(String path, JSONObject crop) {
		Bitmap b = BitmapFactory.decodeFile(path);
		File dst = storeFile("avatar.jpg");
		try (FileOutputStream out = new FileOutputStream(dst)) {
			Matrix upright = new Matrix();
			upright.postRotate(new ExifInterface(path).getRotationDegrees());
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), upright, true);
			Bitmap.createBitmap(b, crop.optInt("x"), crop.optInt("y"), crop.optInt("w"), crop.optInt("h")).compress(Bitmap.CompressFormat.JPEG, 90, out);
			return dst.getPath();
		} catch (IOException e) {
			return path;
		}
	}

	private static File storeFile(String filename) {
		File dir = new File(Engine.filesDir, ".TorreTia/Breeze/store/" + (++nextFile)); // a folder a file, which keeps its name
		dir.mkdirs();
		return new File(dir, filename.replaceAll("[/\\\\]", "_"));
	}

	/** Someone else posts in a conversation (see Engine.receiveMessage). */
	static String receive(String convId, Engine.Person from, String text) {
		return receive(convId, from, STRING, o("string", text));
	}

	/** Someone else posts a file: it stays on the "server" (DOWNLOAD_AVAILABLE, no path yet) until downloaded. */
	static String receiveFile(String convId, Engine.Person from, String filename, String mimetype, byte[] content) {
		JSONObject payload = o("string", "", "path", "", "preview_path", "", "state", DOWNLOAD_AVAILABLE, "progress", 0,
				"metadata", o("mimetype", mimetype, "filesize", content.length, "filename", filename, "image", new JSONObject()));
		String id = receive(convId, from, ATTACHMENT, payload);
		for (Msg m : convs.get(id).msgs)
			if (m.payload == payload)
				server.put(m, content);
		return id;
	}

	/** Someone starts or stops typing in a chat they are in (see Engine.typing); returns the conversation id. */
	static String typing(String convId, Engine.Person from, boolean on) {
		check(from);
		Conv c = convId != null ? convs.get(convId) : findDuologue(from);
		if (c == null)
			throw new IllegalArgumentException("no such conversation " + convId);
		c.typing.remove(from);
		if (on && has(memberOf(c, from), ACTIVE) && !has(me(c), BLOCKED))
			c.typing.add(from);
		touch(c);
		return c.id;
	}

	/**
	 * Someone's presence (an ECAPIImPresence value) changes; the chats they are in and the lists show
	 * it. The time (seconds) is, away, when they were last active; in do not disturb, when it ends (0 none).
	 */
	static void presence(Engine.Person p, int value, long time) {
		if (p == null)
			throw new IllegalArgumentException("no such person");
		presences.put(p.uid, new long[] {value, time});
		for (Conv c : convs.values())
			if (indexOf(c, p) >= 0)
				c.changeSeq = ++imSeq;
		searchSeq++;
		Engine.changed();
	}

	/** The person's presence as the servers give it: online unless it was changed. */
	private static int presence(Engine.Person p) {
		long[] v = presences.get(p.uid);
		return v != null ? (int) v[0] : ONLINE;
	}

	/** Someone leaves a voicemail: a call message from them with the VVM_MSG outcome, in the duologue with them. */
	static String voicemail(Engine.Person from) {
		check(from);
		Conv d = duologue(from);
		return receive(d.id, from, CALL, o("subject_index", indexOf(d, from), "object_index", -1, "outcome", VVM_MSG, "media_status", 0,
				"redirect_reason", -1, "duration", 0, "subject", o("number", from.number(), "display_number", "", "display_name", from.name())));
	}

	/** Someone else can act only when they are known and the user is signed in. */
	private static void check(Engine.Person from) {
		if (from == null || Engine.self == null)
			throw new IllegalArgumentException(from == null ? "no such person" : "not signed in");
	}

	private static String receive(String convId, Engine.Person from, int type, JSONObject payload) {
		check(from);
		Conv c = convId != null ? convs.get(convId) : duologue(from);
		if (c == null)
			throw new IllegalArgumentException("no such conversation " + convId);
		int origin = indexOf(c, from);
		if (origin < 0) {
			c.members.add(new Member(from, ACTIVE));
			origin = c.members.size() - 1;
		}
		c.typing.remove(from); // a message ends its sender's typing
		if (!has(me(c), BLOCKED)) {
			add(c, origin, type, payload);
			touch(c);
		}
		return c.id;
	}

	// ---------------------------------------------------------------------------------------------
	// Lists and directory search

	private static JSONObject page(List<JSONObject> rows, JSONObject a, JSONObject reply) {
		int start = a.optInt("start"), count = a.optInt("count", 20);
		JSONArray results = new JSONArray();
		for (int i = start; i < rows.size() && i < start + count; i++)
			results.put(put(rows.get(i), "index", i));
		put(reply, "total_entries", rows.size());
		return put(reply, "results", results);
	}

	private static String search(JSONObject a) {
		String type = a.optString("type");
		List<JSONObject> rows = new ArrayList<>();
		if (type.equals("calls"))
			rows.addAll(Calls.history);
		else
			for (Conv c : list(type)) {
				Engine.Person t = c.typing.isEmpty() ? null : c.typing.get(0);
				JSONObject row = put(put(put(base(c), "id", c.num), "typing", t != null), "typing_count", c.typing.size());
				if (t != null)
					put(put(put(row, "typing_name", t.name()), "typing_first_name", t.first), "typing_last_name", t.last);
				rows.add(put(row, "locally_hidden_because_archived", false));
			}
		return page(rows, a, o("search_sequence", searchSeq, "badge_count", badge(type), "initialised", true,
				"local_start", 0, "local_count", rows.size(), "view_sequence", searchSeq)).toString();
	}

	private static int match(String q, Engine.Person p) {
		String digits = q.replaceAll("[^0-9]", "");
		if (q.isEmpty() || p.name().toLowerCase(Locale.ROOT).contains(q))
			return 1 << 1; // NAME
		if (p.email.toLowerCase(Locale.ROOT).startsWith(q))
			return 1 << 3; // EMAIL
		for (int i = 0; digits.length() >= 3 && i < p.numbers.length(); i++)
			if (p.numbers.optJSONObject(i).optString("number").replaceAll("[^0-9]", "").contains(digits))
				return 1 << 5; // NUMBER_INTERNAL
		return 0;
	}

	private static String directory(String name, JSONObject a, Conv in) {
		String q = a.optString("search").trim().toLowerCase(Locale.ROOT);
		List<JSONObject> rows = new ArrayList<>();
		boolean groups = name.equals("search_groups"), sendable = name.equals("search_attachment_sendable");
		if (groups || sendable || name.equals("search_omni"))
			for (Conv c : groups ? new ArrayList<>(convs.values()) : list("all"))
				if ((c.type == GROUP || sendable) && (!groups || (c.flags & PUBLIC) != 0 || has(me(c), ACTIVE))
						&& (c.flags & (PROVISIONAL | MEETING_CHAT)) == 0 && title(c).toLowerCase(Locale.ROOT).contains(q))
					rows.add(put(put(put(base(c), "result_type", 7), "match_mask", 1 << 10), "id", c.num));
		List<Engine.Person> people = new ArrayList<>(Engine.people);
		people.sort(Comparator.comparing(Engine.Person::name));
		for (int i = 0; !groups && i < people.size(); i++) {
			Engine.Person p = people.get(i);
			int mask = match(q, p);
			if (p == Engine.self || mask == 0 || name.equals("search_callable") && p.numbers.length() == 0
					|| sendable && findDuologue(p) != null)
				continue;
			Conv d = findDuologue(p);
			rows.add(o("result_type", 1, "match_mask", mask, "id", 1000 + Engine.people.indexOf(p), "display_name", p.name(),
					"first_name", p.first, "last_name", p.last, "user_uid", p.uid, "email", p.email, "org_name", p.org,
					"from_another_org", Engine.self != null && !p.org.equals(Engine.self.org), "im_presence", presence(p),
					"duologue_id", d != null ? d.id : "", "conversation_id", "", "avatar", p.avatar(), "numbers", p.numbers,
					"is_member", in != null && has(memberOf(in, p), ACTIVE)));
		}
		if ((name.equals("search_omni") || name.equals("search_callable")) && q.matches("[+0-9 ()-]{3,}")) {
			boolean meeting = Calls.meetingByDn(q) != null;
			rows.add(o("result_type", 15, "match_mask", 0, "id", -1, "display_name", q,
					"number", o("type", 0, "number", q.replace(" ", ""), "display_number", q, "label", ""),
					"avatar", o("initials", "#", "colour", Engine.colour(q), "type", meeting ? 11 : 7, "target_id", "")));
		}
		// An address from outside the directory can be invited to a group (a DIALHINT_DUOLOGUE hint).
		if (name.equals("search_imable_contacts_and_xorg_hint") && q.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}") && Engine.personByEmail(q) == null)
			rows.add(o("result_type", 15, "match_mask", 1 << 3, "id", -2, "display_name", q, "email", q, "user_uid", "",
					"number", o("type", 0, "number", q, "display_number", q, "label", ""),
					"avatar", o("initials", "@", "colour", Engine.colour(q), "type", 13, "target_id", "")));
		return page(rows, a, o("view_sequence", 1)).toString();
	}

	private static Member memberOf(Conv c, Engine.Person p) {
		int i = indexOf(c, p);
		return i >= 0 ? c.members.get(i) : null;
	}
}
