/*
 * Stand-in for the maker's native engine (libTorreTiaBreeze) and the servers behind it, which are
 * not rebuilt. stubs/native/engine_standin.c hands BreezeJNI's native calls to this class. It
 * answers every action once, on its own thread, through BreezeJNI.actionFinish, keeps the state in
 * memory (sign-in here, chats and directory in Chats, calls and meetings in Calls) and long-polls
 * "state". What another party does is a static method a test calls; nothing fires by itself.
 */
package standin;

import com.torretia.breeze2.BreezeJNI;
import com.torretia.breeze2.service.JNIConnectivityInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Engine {
	// ProvisioningPastaPage ordinals
	static final int DONE = 1, EMAIL = 2, GUEST_WARNING = 3, ACTIVATION_CODE = 4, USER_DETAIL = 5, PHONE_NUMBER = 6, ORG_DETAIL = 7,
			WELCOME = 8, CONFIRM_NEW_ORG = 9, CONFIRM_NEW_USER = 10, CONFIRM_GUEST = 11, INVITES = 12, INCOMPATIBLE = 13,
			PERMISSIONS = 14, MOM = 15, MOM_LAUNCHING = 16;
	// ProvisioningLaunchStatus values
	static final int LAUNCH_ACTIVE = 1, LAUNCH_FAILED = 2;
	private static final int[] NEW_ORG_PAGES = {USER_DETAIL, PHONE_NUMBER, ORG_DETAIL, CONFIRM_NEW_ORG, INVITES};
	/** How long the servers take to launch meeting-only mode (a round trip), in ms. */
	private static final long LAUNCH_MS = 2000;
	// ECAPIEndpointCapability values the app reads; all on but the rotate hint (34)
	private static final int[] CAPABILITIES = {0, 1, 3, 20, 24, 25, 26, 27, 28, 29, 32, 33, 34, 35, 38, 39, 40, 42};
	static final String[] CAMERAS = {"Front-facing camera", "Back-facing camera"};
	static final String[] MICROPHONES = {"Android microphone", "Android null microphone"};
	static final String[] SPEAKERS = {"Speakerphone", "Handset", "Bluetooth pending", "Bluetooth", "Wired headphones", "Wired headset"};
	static final String OK = "{}";
	static final long QUOTA = 1L << 30;

	static final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-engine");
		t.setDaemon(true);
		return t;
	});
	private static final Object LOCK = new Object();
	private static final List<JSONObject> received = new ArrayList<>();
	private static long receivedCount, answeredCount;
	private static final Random random = new Random();

	static final JSONObject data = load();
	static final List<Person> people = new ArrayList<>();
	static volatile String filesDir = System.getProperty("java.io.tmpdir");

	static long counter = 1, provCounter = 1;
	private static long pendingState = -1;
	private static ScheduledFuture<?> pendingTimer;
	private static volatile boolean networkUp = true, online = true, newUserPages, askPermissions, tooOld;
	static int page, netStatus, userError, launchStatus;
	private static long launches;
	/** The accounts signed in to since the last reset, by lower-case address: the servers know them again. */
	private static final Map<String, Person> signedInBefore = new HashMap<>();
	private static boolean canRejoinMom;
	private static Calls.Meeting momMeeting;
	static long userErrorCounter;
	private static String email, mailedCode, firstName, lastName, phone, orgName;
	private static volatile String lastMailed;
	private static volatile String lastCrash;
	static Person self;
	static boolean audioMute, videoMute;
	static int pcShare;
	private static boolean dnd, calendars, bandwidthTest, tlsVerification;
	private static long dndEnd, bandwidth, sendBandwidth, tunnel, feedback, recordings;
	private static int camera, microphone, speaker;
	private static String configServer;
	private static String paidPlan; // null: the unpaid "Free" plan
	private static final boolean[] calendarAuthorised = new boolean[2]; // by ECAPIIntegration value
	private static int appPrompt;
	private static final Map<Long, Object> settings = new HashMap<>();
	private static final List<Integer> capabilitiesOff = new ArrayList<>();

	static {
		JSONArray list = data.optJSONArray("people");
		for (int i = 0; i < list.length(); i++)
			people.add(new Person(list.optJSONObject(i)));
		fresh();
	}

	private Engine() {
	}

	/** One directory entry, from the people file or made up for a new address. */
	static final class Person {
		final String uid, first, last, email, org;
		final JSONArray numbers;
		/** A guest of the organisation (restricted access), not one of its users. */
		boolean guest;

		Person(JSONObject p) {
			this(p.optString("uid"), p.optString("first_name"), p.optString("last_name"), p.optString("email"),
					p.optString("org"), p.optJSONArray("numbers"));
			guest = p.optBoolean("guest");
		}

		Person(String uid, String first, String last, String email, String org, JSONArray numbers) {
			this.uid = uid;
			this.first = first;
			this.last = last;
			this.email = email;
			this.org = org;
			this.numbers = numbers != null ? numbers : new JSONArray();
		}

		String name() {
			return (first + " " + last).trim();
		}

		String number() {
			JSONObject n = numbers.optJSONObject(0);
			return n != null ? n.optString("number") : "";
		}

		JSONObject avatar() {
			return Engine.avatar(uid, name(), 0);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Native entry points (from engine_standin.c)

	public static void start(String files, String noBackup) {
		filesDir = files;
	}

	public static void connectivityUpdate() {
		JNIConnectivityInfo info = BreezeJNI.getConnectivityInfo();
		boolean up = info != null && info.hasConnectivity;
		exec.execute(() -> {
			if (networkUp != up) {
				networkUp = up;
				changed();
			}
		});
	}

	/** The app asked for a native crash (BreezeJNI.generateCrash); nothing crashes here. */
	public static void crash(String message) {
		lastCrash = message;
	}

	public static void action(long id, byte[] utf8) {
		JSONObject a;
		try {
			a = new JSONObject(new String(utf8, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			a = new JSONObject();
		}
		final JSONObject act = a;
		if ("state".equals(act.optString("action"))) {
			exec.execute(() -> stateRequest(id, act.optLong("counter")));
			return;
		}
		synchronized (LOCK) {
			received.add(act);
			receivedCount++;
		}
		exec.execute(() -> {
			String reply;
			try {
				reply = handle(act);
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = error(1, String.valueOf(e));
			}
			finish(id, reply);
			synchronized (LOCK) {
				answeredCount++;
				LOCK.notifyAll();
			}
		});
	}

	private static void finish(long id, String reply) {
		BreezeJNI.actionFinish(id, reply.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------------------------------------
	// State long-poll

	private static void stateRequest(long id, long requested) {
		if (pendingState >= 0)
			replyState();
		pendingState = id;
		if (requested != counter) {
			replyState();
			return;
		}
		pendingTimer = exec.schedule(() -> {
			if (pendingState == id)
				replyState();
		}, 3, TimeUnit.SECONDS);
	}

	private static void replyState() {
		long id = pendingState;
		pendingState = -1;
		if (pendingTimer != null)
			pendingTimer.cancel(false);
		pendingTimer = null;
		finish(id, state().toString());
	}

	/** Moves the state on and answers a held state request with it. */
	static void changed() {
		counter++;
		if (pendingState >= 0)
			replyState();
	}

	private static void provChanged() {
		provCounter = counter + 1;
		changed();
	}

	static boolean reachable() {
		return networkUp && online;
	}

	static boolean connected() {
		return reachable() && self != null;
	}

	static boolean dndOn() {
		return dnd && (dndEnd <= 0 || dndEnd > now());
	}

	private static JSONObject state() {
		boolean in = (page == DONE || page == WELCOME) && self != null;
		JSONObject caps = new JSONObject();
		for (int c : CAPABILITIES)
			put(caps, String.valueOf(c), c != 34 && !capabilitiesOff.contains(c));
		JSONObject google = o("status", calendarAuthorised[0] ? 2 : 1, "network_status", calendars ? 2 : 0);
		JSONObject microsoft = o("status", calendarAuthorised[1] ? 2 : 1, "network_status", calendars ? 2 : 0);
		boolean paid = paidPlan != null;
		return o("counter", counter,
				"provisioning", o("counter", provCounter, "status", in ? 2 : page == EMAIL ? 0 : 5, "type", 2, "error", 0,
						"active_reason", 10, "username", email, "org_name", orgName, "password_reset_link", "",
						"pasta", o("page", page, "network_status", netStatus, "launch_status", launchStatus, "phone_number_required", newUserPages,
								"old_display_name", self != null ? self.name() : "", "old_first_name", firstName,
								"old_second_name", lastName, "old_phone_number", phone, "old_org_name", orgName,
								"can_rejoin_mom", canRejoinMom, "old_display_name_still_loading", false,
								"user_error", o("error", userError, "counter", userErrorCounter))),
				"setup", o("counter", counter, "network_up", networkUp, "provisioned", in, "upgraded", false,
						"evsip_connected", connected(), "status", networkUp ? 0 : 5, "out_of_date", false),
				"account", o("counter", counter, "username", email, "display_name", in ? self.name() : "", "user_uid", uid(),
						"im_presence", !in ? 0 : dndOn() ? 4 : Calls.ongoing() != null ? 3 : 2, "app_prompt", appPrompt,
						"can_record_voicemail_greeting", in, "avatar", in ? self.avatar() : new JSONObject(),
						"numbers", in ? self.numbers : new JSONArray(),
						"org", o("name", orgName, "user_count", orgSize(), "guest", in && self.guest),
						"plan", o("name", paid ? paidPlan : "Free", "show_basic_lozenge", !paid, "is_host", false, "offer_upgrade", !paid,
								"billing_name", paid ? paidPlan : "", "can_manage_billing", paid, "can_upgrade_billing", !paid,
								"storage", o("user_used", Chats.storageUsed, "user", o("total", QUOTA, "available", QUOTA - Chats.storageUsed)),
								"host", o("has_management_email", false, "management_email", "")),
						"links", o("plans", url("/plans"), "upgrade", url("/billing/upgrade")),
						"dnd", o("supported", true, "enabled", dndOn(), "end", dnd ? dndEnd : 0),
						"integrations", o("google", google, "microsoft", microsoft)),
				"endpoint", o("counter", counter, "missed_calls", Calls.missed, "message_count", Chats.unreadTotal(),
						"dnd", dndOn(), "user_uid", uid(), "capabilities", caps),
				"im", Chats.state(),
				"calls", o("counter", counter, "list", Calls.list()),
				"scheduled_conferences", Calls.conferences(),
				"cloud_contacts", o("counter", counter, "change_sequence", 0),
				"line", !in ? o("counter", counter) : o("counter", counter, "id", 1, "legacy_uri", "", "name", self.name(),
						"number", self.number(), "uri", "sip:" + self.email, "initials", initials(self.name()),
						"colour", colour(self.uid), "avatar", self.avatar()),
				"audio", o("counter", counter, "mute", audioMute, "audio_error", 0),
				"video", o("counter", counter, "mute", videoMute, "pc_share_status", pcShare, "adjunct_attached", false),
				"device_selection", o("counter", counter, "cameras", devices(CAMERAS, camera),
						"microphones", devices(MICROPHONES, microphone), "speakers", devices(SPEAKERS, speaker)),
				"version", o("counter", counter, "build_stamp", "clean", "version_string", "standin", "revision", 1),
				"time", o("counter", counter, "date_time", o("day_of_year", LocalDate.now().getDayOfYear())),
				"notifications", o("change_seq", Chats.noteSeq),
				"options", o("network", o("test_running", bandwidthTest, "receive_bandwidth", bandwidth, "send_bandwidth", sendBandwidth,
								"media_availability", bandwidth > 0 ? 6 : -1, "receive_bandwidth_max_display", 20000,
								"send_bandwidth_max_display", 10000),
						"debug", o("config_server_fqdn", configServer, "tls_verification", tlsVerification, "tunnel_implementation", tunnel)),
				"debug", o("audio_recording_state", recordings));
	}

	private static JSONObject devices(String[] names, int current) {
		JSONArray list = new JSONArray();
		for (String n : names)
			list.put(o("model_id", n, "name", n, "unique_id", n));
		return o("current", current, "preferred", current, "active", current, "devices", list);
	}

	private static int orgSize() {
		int n = 0;
		for (Person p : people)
			if (p.org.equals(orgName) && !p.guest)
				n++;
		return n;
	}

	// ---------------------------------------------------------------------------------------------
	// Actions: sign-in, account, settings, links, devices, upkeep

	private static String handle(JSONObject a) {
		String name = a.optString("action");
		String reply = account(name, a);
		if (reply == null)
			reply = Chats.handle(name, a);
		if (reply == null)
			reply = Calls.handle(name, a);
		return reply != null ? reply : error(3, "unknown action " + name);
	}

	private static String account(String name, JSONObject a) {
		switch (name) {
		case "pasta_email":
			if (!reachable())
				return offline();
			email = a.optString("email").trim();
			orgName = domainOrg(email);
			busy(() -> {
				if (tooOld) {
					page = INCOMPATIBLE;
					return;
				}
				mail();
				page = ACTIVATION_CODE;
			});
			return OK;
		case "pasta_resend_email":
			if (page == ACTIVATION_CODE)
				busy(Engine::mail);
			return OK;
		case "pasta_activate":
			String code = a.optString("code");
			busy(() -> {
				if (mailedCode == null || !mailedCode.equals(code)) {
					userError = 4; // INCORRECT_CODE
					userErrorCounter++;
					return;
				}
				mailedCode = null;
				next(ACTIVATION_CODE);
			});
			return OK;
		case "pasta_clear_error":
			userError = -1;
			provChanged();
			return OK;
		case "pasta_new_user":
			firstName = a.optString("firstname");
			lastName = a.optString("secondname");
			busy(() -> next(USER_DETAIL));
			return OK;
		case "pasta_set_phone":
			phone = a.optString("phone_number");
			busy(() -> next(PHONE_NUMBER));
			return OK;
		case "pasta_new_org":
			orgName = a.optString("org_name");
			busy(() -> next(ORG_DETAIL));
			return OK;
		case "pasta_invite":
			busy(() -> next(INVITES));
			return OK;
		case "pasta_next_page":
			next((int) a.optLong("old_page", page));
			provChanged();
			return OK;
		case "pasta_back":
			int[] pages = pages();
			int i = indexOf(pages, page);
			// Once signed in (from WELCOME on) there is no way back.
			if (a.optLong("old_page", page) == page && i > 0 && self == null)
				page = pages[i - 1];
			if (page == EMAIL)
				mailedCode = null;
			provChanged();
			return OK;
		case "signout":
			fresh();
			provChanged();
			return OK;
		case "invite":
			return reachable() ? OK : offline();
		case "dnd_timed":
			dnd = true;
			dndEnd = a.optLong("end");
			changed();
			return OK;
		case "dnd_off":
			dnd = false;
			dndEnd = 0;
			changed();
			return OK;
		case "settings_get":
			Object v = settings.get(a.optLong("key"));
			return v == null ? "0" : v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v);
		case "settings_set":
			settings.put(a.optLong("key"), a.opt("value"));
			return OK;
		case "manage_account":
			return link("/account");
		case "manage_billing_url":
			return link("/billing");
		case "upgrade_billing_url":
			return link("/billing/upgrade");
		case "integration_link":
			return link("/calendar/" + (a.optLong("integration") == 0 ? "google" : "microsoft"));
		case "integration_subscribe":
		case "integration_unsubscribe":
			calendars = name.equals("integration_subscribe");
			changed();
			return OK;
		case "send_feedback":
			return reachable() ? o("ocr_id", "ocr-" + (++feedback)).toString() : offline();
		case "bandwidth_test":
			if (!reachable())
				return offline();
			bandwidthTest = true;
			changed();
			exec.execute(() -> {
				long[] kbps = measure();
				bandwidthTest = false;
				bandwidth = kbps[0];
				sendBandwidth = kbps[1];
				changed();
			});
			return OK;
		case "ds_camera_select":
			camera = Math.max(0, indexOf(CAMERAS, a.optString("id")));
			changed();
			return OK;
		case "ds_microphone_select":
			microphone = Math.max(0, indexOf(MICROPHONES, a.optString("id")));
			changed();
			return OK;
		case "ds_speaker_select":
			speaker = Math.max(0, indexOf(SPEAKERS, a.optString("id")));
			changed();
			return OK;
		case "debug_set_config_server":
		case "debug_clear_config_server":
			configServer = a.optString("fqdn");
			tlsVerification = a.optBoolean("tls_verification", true);
			changed();
			return OK;
		case "debug_set_tunnel_implementation":
			tunnel = a.optLong("tunnel_implementation");
			changed();
			return OK;
		case "start_audio_recordings":
		case "upload_audio_recordings":
		case "discard_audio_recordings":
			recordings = name.startsWith("start") ? 1 : 0;
			changed();
			return OK;
		case "dial_lookup_meeting":
			if (self != null)
				return null;
			// Signed out, joining a meeting launches meeting-only mode as a guest.
			momMeeting = Calls.meetingIn(a.optString("blob"));
			if (momMeeting == null)
				return error(8, "target_not_found");
			launchMom();
			return OK;
		case "pasta_rejoin_mom":
			if (canRejoinMom && momMeeting != null && page == EMAIL)
				launchMom();
			return OK;
		case "pasta_retry_launch":
			if (launchStatus == LAUNCH_FAILED)
				launchMom();
			return OK;
		case "pasta_cancel_launch":
		case "pasta_clear_launch_status":
			if (launchStatus == (name.equals("pasta_cancel_launch") ? LAUNCH_ACTIVE : LAUNCH_FAILED)) {
				page = EMAIL;
				launchStatus = 0;
				provChanged();
			}
			return OK;
		case "pasta_clear_rejoin":
			canRejoinMom = false;
			provChanged();
			return OK;
		case "analytics_app_prompt_shown":
			// The prompt was shown: the servers stop asking for it.
			if (a.optLong("prompt") == appPrompt) {
				appPrompt = 0;
				changed();
			}
			return OK;
		case "provisioning_quiesce":
		case "provisioning_dequiesce":
		case "set_status":
		case "set_notification_token":
		case "report_system_info":
		case "report_android_stats":
		case "analytics_connect_calendar":
		case "analytics_suggested_contact_clicked":
		case "ds_refresh_video":
		case "ds_refresh_audio":
		case "vm_screens_info":
		case "internal_layout":
			return OK;
		default:
			return null;
		}
	}

	/** The server is busy with a sign-in step: network status goes active, then the step lands. */
	private static void busy(Runnable step) {
		netStatus = 1;
		provChanged();
		exec.execute(() -> {
			netStatus = 0;
			step.run();
			provChanged();
		});
	}

	/**
	 * The bandwidth test: times a transfer each way over the loopback interface (no server here),
	 * paced to the link's rate, the system property standin.linkKbps (default 4000 kbit/s), and
	 * gives {receive, send} in kbit/s, or zeros when the sockets fail.
	 */
	private static long[] measure() {
		long link = Math.max(1, Long.getLong("standin.linkKbps", 4000));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 1, loopback);
				Socket near = new Socket(loopback, server.getLocalPort());
				Socket far = server.accept()) {
			return new long[] {transfer(far, near, link), transfer(near, far, link)};
		} catch (IOException | InterruptedException e) {
			return new long[2];
		}
	}

	private static long transfer(Socket from, Socket to, long linkKbps) throws IOException, InterruptedException {
		final int total = 128 << 10;
		Thread writer = new Thread(() -> {
			byte[] chunk = new byte[8 * 1024];
			long begin = System.nanoTime();
			try {
				OutputStream out = from.getOutputStream();
				for (int sent = 0; sent < total; sent += chunk.length) {
					// a chunk goes once the link has had the time to carry it
					TimeUnit.NANOSECONDS.sleep(begin + (sent + chunk.length) * 8_000_000L / linkKbps - System.nanoTime());
					out.write(chunk);
				}
				out.flush();
			} catch (IOException | InterruptedException ignored) {
				// the reader sees the short count
			}
		}, "standin-bandwidth");
		long start = System.nanoTime();
		writer.start();
		InputStream in = to.getInputStream();
		byte[] buf = new byte[64 * 1024];
		int got = 0;
		for (int n; got < total && (n = in.read(buf)) > 0; )
			got += n;
		long ns = Math.max(1, System.nanoTime() - start);
		writer.join();
		return got * 8_000_000L / ns;
	}

	/**
	 * Meeting-only mode: the guest launch goes through the servers and lands a round trip later,
	 * unless cancelled or launched again meanwhile; it fails when they can't be reached.
	 */
	private static void launchMom() {
		page = MOM_LAUNCHING;
		launchStatus = LAUNCH_ACTIVE;
		long launch = ++launches;
		provChanged();
		exec.schedule(() -> {
			if (launch != launches || page != MOM_LAUNCHING || launchStatus != LAUNCH_ACTIVE)
				return;
			if (reachable()) {
				page = MOM;
				launchStatus = 0;
				canRejoinMom = true;
				Calls.joinAsGuest(momMeeting);
			} else
				launchStatus = LAUNCH_FAILED;
			provChanged();
		}, LAUNCH_MS, TimeUnit.MILLISECONDS);
	}

	/** The guest's meeting call ended: meeting-only mode is over, back to the email page. */
	static void momCallEnded() {
		if (page == MOM) {
			page = EMAIL;
			provChanged();
		}
	}

	private static void mail() {
		mailedCode = lastMailed = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		System.out.println("standin: mailed activation code " + mailedCode + " to " + email);
	}

	/**
	 * The pages the servers lead the address through, as they decide from what they hold: an
	 * account signed in to before is welcomed back; a guest of the people file confirms the guest
	 * account and is warned; a new address in a domain an organisation holds confirms joining it;
	 * any other new one makes its own organisation when new-account pages are on. The device's
	 * permissions come right after the code when the servers ask for them.
	 */
	private static int[] pages() {
		Person known = personByEmail(email);
		List<Integer> pages = new ArrayList<>(List.of(EMAIL, ACTIVATION_CODE));
		if (askPermissions)
			pages.add(PERMISSIONS);
		if (signedInBefore.containsKey(email.toLowerCase(Locale.ROOT)))
			pages.add(WELCOME);
		else if (known != null && known.guest)
			pages.addAll(List.of(CONFIRM_GUEST, GUEST_WARNING));
		else if (known == null && !domainOrg(email).isEmpty())
			pages.add(CONFIRM_NEW_USER);
		else if (known == null && newUserPages)
			for (int p : NEW_ORG_PAGES)
				pages.add(p);
		pages.add(DONE);
		return pages.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Moves on from the page, when still on it; the user is signed in from WELCOME or DONE. */
	private static void next(int from) {
		if (from != page)
			return;
		int[] pages = pages();
		int i = indexOf(pages, page);
		int to = i >= 0 && i + 1 < pages.length ? pages[i + 1] : DONE;
		if ((to == WELCOME || to == DONE) && self == null)
			provision(account());
		page = to;
	}

	/** The account the address signs in to: the one signed in to before, the people file's, or a new one. */
	private static Person account() {
		Person p = signedInBefore.get(email.toLowerCase(Locale.ROOT));
		if (p == null)
			p = personByEmail(email);
		return p != null ? p : newPerson();
	}

	/** The organisation that holds the address's domain (that of its users there, guests aside), or "". */
	private static String domainOrg(String address) {
		String domain = address.substring(address.indexOf('@') + 1).toLowerCase(Locale.ROOT);
		for (Person p : people)
			if (!p.guest && p.email.toLowerCase(Locale.ROOT).endsWith("@" + domain))
				return p.org;
		return "";
	}

	private static Person newPerson() {
		String local = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
		String[] parts = local.split("[._-]+", 2);
		String first = firstName.isEmpty() ? cap(parts[0]) : firstName;
		String last = firstName.isEmpty() ? (parts.length > 1 ? cap(parts[1]) : "") : lastName;
		String org = orgName.isEmpty() ? email.substring(email.indexOf('@') + 1) : orgName;
		JSONArray numbers = new JSONArray();
		if (!phone.isEmpty())
			numbers.put(o("type", 3, "number", phone, "display_number", phone, "label", "Mobile"));
		return new Person("uid-" + local.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""), first, last, email, org, numbers);
	}

	private static String cap(String s) {
		return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
	}

	private static void provision(Person p) {
		self = p;
		email = p.email;
		orgName = p.org;
		page = DONE;
		userError = -1;
		signedInBefore.put(p.email.toLowerCase(Locale.ROOT), p);
		if (people.contains(p) && !p.guest) // the people file's users have chats; someone new, or a guest, has none yet
			Chats.seed();
	}

	/** Back to a signed-out engine with nothing in memory; counters only ever go up. */
	private static void fresh() {
		page = EMAIL;
		netStatus = launchStatus = 0;
		canRejoinMom = false;
		momMeeting = null;
		userError = -1;
		email = mailedCode = firstName = lastName = phone = orgName = configServer = "";
		mailedCode = lastMailed = null;
		self = null;
		dnd = calendars = bandwidthTest = audioMute = videoMute = false;
		paidPlan = null;
		calendarAuthorised[0] = calendarAuthorised[1] = false;
		tlsVerification = true;
		dndEnd = bandwidth = sendBandwidth = tunnel = recordings = 0;
		pcShare = camera = microphone = 0;
		speaker = 1;
		appPrompt = 0;
		settings.clear();
		capabilitiesOff.clear();
		Chats.fresh();
		Calls.fresh();
	}

	// ---------------------------------------------------------------------------------------------
	// For tests and runs: what the other side does, and what reached the engine

	/** Back to a fresh signed-out engine, online, with no new-account pages; forgets the actions received. */
	public static void reset() {
		restart(false);
	}

	/** As reset(), but already signed in as the people file's default user ("self"). */
	public static void signedIn() {
		restart(true);
	}

	private static void restart(boolean signedIn) {
		onEngine(() -> {
			fresh();
			newUserPages = askPermissions = tooOld = false;
			signedInBefore.clear();
			online = true;
			synchronized (LOCK) {
				received.clear();
			}
			if (signedIn)
				provision(person(data.optString("self")));
			provChanged();
			return null;
		});
	}

	/** Whether an address not in the people file goes through the new-account pages. */
	public static void newUser(boolean pages) {
		newUserPages = pages;
	}

	/** The servers ask for the device's permissions at every sign-in from now on (PERMISSIONS, right after the code). */
	public static void askPermissions() {
		askPermissions = true;
	}

	/** The servers find this app too old: from now on an address entered leads to INCOMPATIBLE, where only an update helps. */
	public static void tooOld() {
		tooOld = true;
	}

	/** The servers turn one of the endpoint's capabilities (an ECAPIEndpointCapability value) on or off. */
	public static void capability(int value, boolean on) {
		onEngine(() -> {
			capabilitiesOff.remove(Integer.valueOf(value));
			if (!on)
				capabilitiesOff.add(value);
			changed();
			return null;
		});
	}

	/** The connection to the servers comes and goes (setup.evsip_connected). */
	public static void setOnline(boolean on) {
		onEngine(() -> {
			online = on;
			if (connected())
				Chats.uploadPending();
			changed();
			return null;
		});
	}

	/**
	 * The user authorised a calendar integration (an ECAPIIntegration value: 0 Google, 1 Microsoft)
	 * in the browser the integration link opened: its status turns authorised.
	 */
	public static void authoriseCalendar(int integration) {
		onEngine(() -> {
			calendarAuthorised[integration] = true;
			changed();
			return null;
		});
	}

	/** For a test only: the organisation buys a plan of that name, which the user can manage (unpaid until then). */
	public static void paidPlan(String name) {
		onEngine(() -> {
			paidPlan = name;
			changed();
			return null;
		});
	}

	/**
	 * The servers ask the app to prompt for a review in the store (account.app_prompt 3, external
	 * review), until it reports the prompt shown.
	 */
	public static void askForReview() {
		onEngine(() -> {
			appPrompt = 3;
			changed();
			return null;
		});
	}

	/** The message of the last native crash the app asked for, or null. */
	public static String lastCrash() {
		return lastCrash;
	}

	/** The activation code last "mailed" by pasta_email or pasta_resend_email (only the latest is accepted), or null. */
	public static String lastMailedCode() {
		return lastMailed;
	}

	/**
	 * Waits until every action received so far (state requests aside) has been answered and what
	 * they set going on the engine's thread has run (e.g. the sign-in page that follows); a
	 * download, which takes its moment, is not waited for.
	 */
	public static boolean awaitIdle(long ms) {
		long deadline = System.currentTimeMillis() + ms;
		try {
			synchronized (LOCK) {
				long target = receivedCount;
				while (answeredCount < target) {
					long left = deadline - System.currentTimeMillis();
					if (left <= 0)
						return false;
					LOCK.wait(left);
				}
			}
			exec.submit(() -> { }).get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The actions received since the start or the last reset, oldest first (state requests left out). */
	public static List<JSONObject> actions() {
		synchronized (LOCK) {
			return new ArrayList<>(received);
		}
	}

	/** The last action of that name received, or null. */
	public static JSONObject lastAction(String name) {
		synchronized (LOCK) {
			for (int i = received.size() - 1; i >= 0; i--)
				if (name.equals(received.get(i).optString("action")))
					return received.get(i);
		}
		return null;
	}

	/** Someone rings the user; returns the call id. */
	public static long incomingCall(String fromName) {
		return onEngine(() -> Calls.incoming(personByName(fromName), fromName));
	}

	/** The far end picks up the calls the user is dialling. */
	public static void remoteAnswer() {
		onEngine(() -> {
			Calls.remoteAnswer();
			return null;
		});
	}

	/** The far end hangs up every call (a ringing one becomes a missed call). */
	public static void remoteHangup() {
		onEngine(() -> {
			Calls.remoteHangup();
			return null;
		});
	}

	/**
	 * Someone sends a chat message: into convId, or when that is null into the duologue with the
	 * person of that name (made if needed). Returns the conversation id.
	 */
	public static String receiveMessage(String convId, String fromName, String text) {
		return onEngine(() -> Chats.receive(convId, personByName(fromName), text));
	}

	/** Someone sends a file, as receiveMessage; it shows as ready to download. Returns the conversation id. */
	public static String receiveFile(String convId, String fromName, String filename, String mimetype, byte[] content) {
		return onEngine(() -> Chats.receiveFile(convId, personByName(fromName), filename, mimetype, content));
	}

	/**
	 * Someone starts or stops typing: in convId, or when that is null in their duologue with the
	 * user. A message from them ends it. Returns the conversation id.
	 */
	public static String typing(String convId, String fromName, boolean typing) {
		return onEngine(() -> Chats.typing(convId, personByName(fromName), typing));
	}

	/** Someone's presence changes, as an ECAPIImPresence value: 1 away, 2 online (as at first), 3 in a call, 4 do not disturb (no end). */
	public static void presence(String name, int value) {
		presence(name, value, value == Chats.DND ? 0 : now());
	}

	/** As presence(name, value), with the time (seconds) it tells of: away, when they were last active; do not disturb, when it ends (0 none). */
	public static void presence(String name, int value, long time) {
		onEngine(() -> {
			Chats.presence(personByName(name), value, time);
			return null;
		});
	}

	/** Only that many bytes of the user's storage quota are left; files stored from elsewhere (or deleted there) take (or free) the rest. */
	public static void storageLeft(long bytes) {
		onEngine(() -> {
			Chats.storageUsed = Math.max(0, QUOTA - bytes);
			changed();
			return null;
		});
	}

	/** The meeting with that title starts now; returns its id. */
	public static long meetingStarting(String title) {
		return onEngine(() -> Calls.starting(title));
	}

	/** Someone leaves the user a voicemail: its message lands in the duologue with them. Returns the conversation id. */
	public static String voicemail(String fromName) {
		return onEngine(() -> Chats.voicemail(personByName(fromName)));
	}

	/** Someone invited to the meeting answers the invitation: "accepted", "tentative" or "declined" (until then "none"). */
	public static void meetingReply(String title, String name, String reply) {
		onEngine(() -> {
			Calls.reply(title, personByName(name), reply);
			return null;
		});
	}

	/** The meeting's organiser locks or unlocks it; whoever joins it locked waits in the lobby until it is unlocked. */
	public static void meetingLocked(String title, boolean locked) {
		onEngine(() -> {
			Calls.Meeting m = Calls.titled(title);
			m.locked = locked;
			Calls.lobbyChanged(m);
			return null;
		});
	}

	/** The organiser comes into the meeting; those waiting for them (a meeting that requires its owner) go in. */
	public static void organiserJoins(String title) {
		onEngine(() -> {
			Calls.Meeting m = Calls.titled(title);
			m.organiserIn = true;
			Calls.lobbyChanged(m);
			return null;
		});
	}

	/**
	 * Billing: the meeting host's licence lapses (paid false; joining it waits in the lobby, the
	 * organiser told their minutes are used, the others that the host's are, and they can ask the
	 * host to recoup it) or is paid for again (true; the waiting calls go in). Only this call pays it.
	 */
	public static void hostLicence(String title, boolean paid) {
		onEngine(() -> {
			Calls.Meeting m = Calls.titled(title);
			m.lapsed = !paid;
			Calls.lobbyChanged(m);
			return null;
		});
	}

	private static <T> T onEngine(Callable<T> task) {
		try {
			return exec.submit(task).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Shared helpers

	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			put(j, (String) kv[i], kv[i + 1]);
		return j;
	}

	static JSONObject put(JSONObject j, String key, Object value) {
		try {
			j.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return j;
	}

	static JSONObject copy(JSONObject j) {
		try {
			return new JSONObject(j.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String error(int code, String message) {
		return o("error_code", code, "error_message", message).toString();
	}

	/** The error of an action that needs the servers while they can't be reached. */
	static String offline() {
		return error(13, "offline");
	}

	/** A page of the servers' site for the app to open, or the offline error while they can't be reached. */
	static String link(String path) {
		return reachable() ? JSONObject.quote(url(path)) : offline();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String url(String path) {
		return System.getProperty("standin.baseUrl", "http://localhost:8080") + path;
	}

	static String uid() {
		return self != null ? self.uid : "";
	}

	static JSONObject avatar(String target, String title, int type) {
		return o("initials", initials(title), "colour", colour(target), "type", type, "target_id", target);
	}

	static String initials(String name) {
		StringBuilder sb = new StringBuilder();
		for (String w : name.trim().split("\\s+"))
			if (!w.isEmpty() && sb.length() < 2)
				sb.append(Character.toUpperCase(w.charAt(0)));
		return sb.toString();
	}

	static long colour(String key) {
		long[] palette = {0xFF3F51B5L, 0xFF009688L, 0xFFE91E63L, 0xFFFF9800L, 0xFF8BC34AL, 0xFF9C27B0L, 0xFF03A9F4L, 0xFF795548L};
		return palette[Math.floorMod(key.hashCode(), palette.length)];
	}

	static int indexOf(int[] list, int value) {
		for (int i = 0; i < list.length; i++)
			if (list[i] == value)
				return i;
		return -1;
	}

	static int indexOf(String[] list, String value) {
		for (int i = 0; i < list.length; i++)
			if (list[i].equals(value))
				return i;
		return -1;
	}

	static Person person(String uid) {
		for (Person p : people)
			if (p.uid.equals(uid))
				return p;
		return self != null && self.uid.equals(uid) ? self : null;
	}

	static Person personByEmail(String address) {
		for (Person p : people)
			if (p.email.equalsIgnoreCase(address))
				return p;
		return null;
	}

	static Person personByName(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		for (Person p : people)
			if (p.name().toLowerCase(Locale.ROOT).equals(n))
				return p;
		for (Person p : people)
			if (p.name().toLowerCase(Locale.ROOT).contains(n))
				return p;
		return null;
	}

	static Person personByNumber(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		for (Person p : people)
			for (int i = 0; i < p.numbers.length(); i++)
				if (!digits.isEmpty() && p.numbers.optJSONObject(i).optString("number").replaceAll("[^0-9]", "").equals(digits))
					return p;
		return null;
	}

	private static JSONObject load() {
		try (InputStream in = Engine.class.getResourceAsStream("/standin-people.json")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("standin-people.json not readable", e);
		}
	}
}
