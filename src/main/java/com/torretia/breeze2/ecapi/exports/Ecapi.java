package com.torretia.breeze2.ecapi.exports;

/**
 * Holds only nested enums. Each constant carries an explicit int in val, and getVal returns that
 * number, not ordinal(). Any number stored or exchanged must come from getVal, and turning a
 * number back into a constant must match on getVal. Indexing values() by the number only works
 * where the values run 0, 1, 2… with no gaps.
 */
public abstract class Ecapi
{
    // Enum for the different types of video layout controlled by ECAPIVideoLayout call
    public enum ECAPIVideoLayout
    {
        /**
         * VIDEO is also a constant of ECAPIVideoCompositeLayout. The two are distinct types, so
         * only the enum name qualifies which one is meant.
         */
        VIDEO(0),
        LOCAL_PC(1),
        SHARED_PC(2);

        ECAPIVideoLayout(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    // Enum for the composite layout modes on content sharing controlled by
    // ECAPIVideoCompositeLayout call
    public enum ECAPIVideoCompositeLayout
    {
        /**
         * Values 0–2 are content-led layouts, 3–5 are video-led layouts, and 6 combines video and
         * a content strip. Each step within a group matches the same step in the other group.
         */
        CONTENT(0),
        CONTENT_STRIP(1),
        CONTENT_EQUAL(2),
        VIDEO(3),
        VIDEO_STRIP(4),
        VIDEO_EQUAL(5),
        VIDEO_CONTENT_STRIP(6);

        ECAPIVideoCompositeLayout(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    // Enum for conference buttons controlled by ECAPIVideoControlsSetup callback
    public enum ECAPIVideoButtonState
    {
        /**
         * The values rise from hidden (0) through disabled (1) to enabled (2).
         */
        HIDE(0),
        DISABLED(1),
        ENABLED(2);

        ECAPIVideoButtonState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Reports the phases of an upgrade. The comment on ECAPIUpgrade states that upgrade callbacks
     * are delivered with this enum.
     */
    public enum ECAPIUpgradeStatus
    {
        IDLE(0),
        STARTING(1),
        DOWNLOADING(2),
        WAITING_FOR_RETRY(3),
        UNPACKING(4),
        RESTARTING(5);

        ECAPIUpgradeStatus(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    // Enum used by client to query and manage application upgrage
    // The callbacks for this enum are delievered using the ECAPIUpgradeStatus
    public enum ECAPIUpgrade
    {
        NONE(0),
        AVAILABLE(1),
        ERROR(2);

        ECAPIUpgrade(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Tab numbers run 0–5 without gaps, so here getVal matches ordinal().
     */
    public enum ECAPIUITab
    {
        FAVOURITES(0),
        CHATS(1),
        MEETINGS(2),
        CALLS(3),
        ACCOUNT(4),
        TODAY(5);

        ECAPIUITab(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPISortOrder
    {
        FIRST_LAST(0),
        LAST_FIRST(1);

        ECAPISortOrder(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Covers network, provisioning, firmware, bandwidth, login and provisioning-screen states in
     * one numbering. RESTARTING here (25) is unrelated to the RESTARTING constants of other enums.
     */
    public enum ECAPISetupStatus
    {
        ALL_GOOD(0),
        UNKNOWN(1),
        SETTINGS(2),
        CONFIGURING_NETWORK(3),
        NETWORK_CONFIGURATION_FAILED(4),
        NO_NETWORK_CONNECTIVITY(5),
        NO_LINK(6),
        CONNECTING_TO_GROUP_TELEPRESENCE(7),
        RECOVERING_GROUP_TELEPRESENCE(8),
        GROUP_TELEPRESENCE_PROGRESS(9),
        FAILED_TO_RECOVER_GROUP_TELEPRESENCE(10),
        RECOVERED_GROUP_TELEPRESENCE(11),
        GROUP_TELEPRESENCE_NOT_FOUND(12),
        PHONE_AUTO_DUPLEX_MISMATCH(13),
        PHONE_AUTO_DUPLEX_MISMATCH_EXPLANATION(14),
        REMOTE_AUTO_DUPLEX_MISMATCH(15),
        REMOTE_AUTO_DUPLEX_MISMATCH_EXPLANATION(16),
        LINK_NOT_POSSIBLE(17),
        DUPLICATE_IP_ADDRESS(18),
        INVALID_GATEWAY(19),
        WAITING_FOR_DHCP(20),
        FAILED_TO_OBTAIN_DHCP_LEASE(21),
        INVALID_DHCP_INVALID_IP(22),
        INVALID_DHCP_INVALID_VLAN(23),
        DHCP_OPTION(24),
        RESTARTING(25),
        NO_DHCP_OPTIONS_RECEIVED(26),
        FAILED_TO_RESOLVE_PROVISIONING_SERVER(27),
        HTTP_POST_FAILED(28),
        BAD_PROVISIONING_RESPONSE(29),
        TUNNEL_INIT_FAILED(30),
        TUNNEL_CONNECTION_FAILED(31),
        STARTING(32),
        RETRY_IN(33),
        INVALID_PBX_REPLY(34),
        HTTP_REQUEST_FAILED(35),
        INVALID_EVTFTP_REPLY(36),
        NEW_PBX_TO_CONTACT(37),
        INVALID_RETRY_REPLY(38),
        PBX_BUSY(39),
        DEVICE_NOT_SUPPORTED(40),
        NO_FIRMWARE(41),
        OVER_PROVISIONED(42),
        UNKNOWN_HTTP_REPLY(43),
        FAILED_TO_START(44),
        FAILED_TO_START_RECOVERY_IMAGE(45),
        DELAY_DOWNLOAD(46),
        DELAY_RECOVERY_IMAGE_DOWNLOAD(47),
        INVALID_FIRMWARE(48),
        INVALID_RECOVERY_IMAGE(49),
        DOWNLOAD_FAILED(50),
        RECOVERY_IMAGE_DOWNLOAD_FAILED(51),
        FAILED_TO_STORE_FIRMWARE(52),
        FAILED_TO_STORE_RECOVERY_IMAGE(53),
        REBOOTING(54),
        DOWNLOADING_FIRMWARE(55),
        DOWNLOADING_RECOVERY_IMAGE(56),
        BREEZE_NOT_SUPPORTED(57),
        BREEZE_NO_FIRMWARE(58),
        BREEZE_OVER_PROVISIONED(59),
        BREEZE_OUT_OF_DATE(60),
        BREEZE_OUT_OF_DATE_OK(61),
        BREEZE_FAILED_TO_START(62),
        BREEZE_DELAY_DOWNLOAD(63),
        BREEZE_INVALID_FIRMWARE(64),
        BREEZE_DOWNLOAD_FAILED(65),
        BREEZE_FAILED_TO_STORE_FIRMWARE(66),
        BREEZE_REBOOTING(67),
        BREEZE_DOWNLOADING_FIRMWARE(68),
        FAILED_TO_START_BANDWIDTH_TEST(69),
        DELAYING_BANDWIDTH_TEST(70),
        TESTING_UPSTREAM_BANDWIDTH(71),
        TESTING_DOWNSTREAM_BANDWIDTH(72),
        BANDWIDTH_TEST_FAILED(73),
        FAILED_TO_CONNECT_TO_THE_PBX(74),
        ERROR_OCCURRED_CONNECTING_TO_PBX(75),
        LOGIN_TITLE(76),
        LOGIN_FORGOT(77),
        LOGIN_EMAIL(78),
        LOGIN_PASSWORD(79),
        LOGIN_REMEMBER_PASSWORD(80),
        LOGIN_BUTTON(81),
        LOGIN_CHECKING_PASSWORD(82),
        LOGIN_DNS_RESOLUTION_FAILED(83),
        LOGIN_FAILED_TO_CONTACT_SERVER(84),
        LOGIN_BAD_REPSONSE_FROM_SERVER(85),
        LOGIN_INVALID_PASSWORD(86),
        LOGIN_CANCEL_MESSAGE(87),
        PROVISIONING_TITLE(88),
        /**
         * The numbering skips 89 and 91, so from here on ordinal() and getVal differ.
         * PROVISIONING_TEXT has ordinal 89 but getVal 90, and PROVISIONING_ENTER has ordinal 90
         * but getVal 92. Every later constant is offset by 2, so values()[n] returns the wrong
         * status for any n from 89 up.
         */
        PROVISIONING_TEXT(90),
        PROVISIONING_ENTER(92),
        PROVISIONING_CHECKING_NONCE(93),
        PROVISIONING_DNS_RESOLUTION_FAILED(94),
        PROVISIONING_FAILED_TO_CONTACT_SERVER(95),
        PROVISIONING_BAD_REPSONSE_FROM_SERVER(96),
        PROVISIONING_INVALID_NONCE(97),
        PROVISIONING_CANCEL_MESSAGE(98),
        GTM_NETWORK_CONFIG_FAILED(99),
        GTM_NO_LINK(100),
        UPGRADING_WAITING(101),

        /**
         * MAX has getVal 102 but ordinal 100, and values() holds 101 constants. It is an ordinary
         * member of this enum, so loops over values() include it unless they skip it explicitly.
         */
        MAX(102);

        ECAPISetupStatus(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Each key's number identifies a stored setting. Renumbering an existing key would make it
     * read the value stored under another key. New keys should take 23 onward.
     */
    public enum ECAPISettingKey
    {
        SUPPRESS_PLUS_MENU_HINT(0),
        CHAT_WALLPAPER(1),
        LAST_OPEN_TAB(2),
        SHOWN_BACKGROUNDED_MESSAGE(3),
        WINDOW_PLACEMENT(4),
        PRE_MEETING_COUNTRY(5),
        SHOWN_SENSE_SPLASH(6),
        SENSE_ENABLED(7),
        PROXY_SETTINGS(8),
        WINDOW_STATE(9),
        SELECTED_CONV(10),
        SHOWN_SCREEN_PERMISSIONS(11),
        MAC_REJOIN_MEETING_HACK(12),
        MAC_PROVOKED_SCREEN_PERMISSIONS(13),
        MOBILE_CHECKED_DEFERRED_LINK(14),
        LAST_FOREGROUND_TIME(15),
        HOME_TAB_CUSTOM_BACKGROUND(16),
        MAC_WINDOW_STARTS_HIDDEN(17),
        ALWAYS_SHOW_DEBUG_OPTIONS(18),
        VIRTUAL_BACKGROUND_CONFIG(19),
        DISMISSED_MOBILE_ADVERT(20),
        DISMISSED_CALENDAR_BANNER(21),
        AUTO_DOWNLOAD_ENABLED(22);

        ECAPISettingKey(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * AUTO is 0, so a zero value maps to automatic self view.
     */
    public enum ECAPISelfViewState
    {
        AUTO(0),
        ALWAYS_OFF(1),
        ALWAYS_ON(2);

        ECAPISelfViewState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIRingtone
    {
        DEFAULT(0),
        SLOW(1),
        FAST(2),
        TRIPLE(3),
        LONG(4),
        TRADITIONAL(5),
        BEEP(6),
        PERCUSSIVE(7),

        /**
         * MAX is the count of real ringtones before it (0–7). Because it is also a constant, it
         * appears in values() and can be selected unless callers exclude it.
         */
        MAX(8);

        ECAPIRingtone(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    // State of recording
    public enum ECAPIRecordingState {
        /**
         * The inline comments define the three recording states used by the room-system recording
         * feature.
         */
        UNAVAILABLE(0),  // Recording is not available from this system (e.g. Breeze PC, or non-room system)
        DISABLED(1),     // Recording is available but not in progress
        ENABLED(2);      // Recording is available and in progress

        ECAPIRecordingState(int value) {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Pages run 0–12 without gaps. The last three report a missing device rather than a setup
     * step.
     */
    public enum ECAPIQccPage
    {
        WAITING_FOR_NETWORK(0),
        QCC_INPUT(1),
        CHECKING_QCC(2),
        CONNECTING(3),
        CONNECTED(4),
        DOWNLOAD_FW(5),
        INSTALL_FW(6),
        REBOOTING(7),
        WAITING_FOR_HIVE_HUB(8),
        WAITING_FOR_HIVE_CONTROLLER(9),
        NO_MICROPHONE_DETECTED(10),
        NO_SPEAKER_DETECTED(11),
        NO_CAMERA_DETECTED(12);

        ECAPIQccPage(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * PENDING is 0. The values 2 to 6 each name a distinct failure of the proxy.
     */
    public enum ECAPIProxyStatus
    {
        PENDING(0),
        WORKING(1),
        NO_RESPONSE(2),
        NO_SUPPORTED_AUTH_TYPE(3),
        NEED_CHANGE_AUTH_TYPE(4),
        AUTH_CREDS_REFUSED(5),
        REFUSED_REQUEST(6);

        ECAPIProxyStatus(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * NONE is 0, meaning no proxy authentication.
     */
    public enum ECAPIProxyAuthType
    {
        NONE(0),
        BASIC(1),
        NTLM(2);

        ECAPIProxyAuthType(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * DISABLE is 5 and comes after the speed settings, so it is not the zero value. SPEED_AUTO is
     * 0.
     */
    public enum ECAPIPortSpeed
    {
        SPEED_AUTO(0),
        SPEED_10_HALF(1),
        SPEED_10_FULL(2),
        SPEED_100_HALF(3),
        SPEED_100_FULL(4),
        DISABLE(5);

        ECAPIPortSpeed(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * NONE (0) is separate from DISABLED (2). The two are distinct states and are not
     * interchangeable.
     */
    public enum ECAPIPipState
    {
        NONE(0),
        MOVE_ONLY(1),
        DISABLED(2),
        ENABLED(3);

        ECAPIPipState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIPCShareStatus
    {
        NONE(0),
        LOCAL(1),
        REMOTE(2);

        ECAPIPCShareStatus(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIPCAudioSharing
    {
        PC_AUDIO_SHARING_OFF(0),
        PC_AUDIO_SHARING_ON(1),
        PC_AUDIO_SHARING_ERROR(2);

        ECAPIPCAudioSharing(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Numbers are grouped in blocks: general 0–2, calls 30–32, IM 60–61, conference 90 and
     * attachments 9001–9003.
     */
    public enum ECAPINotificationType
    {
        NONE(0),
        GENERIC_NOTIFICATION(1),
        SET_PHONE_INFO(2),
        /**
         * The numbering jumps from 2 to 30 here, and later to 60, 90 and 9001. CALL_INCOMING has
         * ordinal 3 but getVal 30, and ATTACHMENT_COMPLETE has ordinal 11 but getVal 9003. A
         * number can only be mapped back by comparing it with getVal. A new constant must take an
         * unused number inside its block rather than the next ordinal.
         */
        CALL_INCOMING(30),
        CALL_STOP_RINGING(31),
        CALL_NEW_MISSED(32),
        IM_NEW_MESSAGE(60),
        IM_READ_MESSAGE(61),
        CONFERENCE(90),
        ATTACHMENT_PENDING(9001),
        ATTACHMENT_PROGRESS(9002),
        ATTACHMENT_COMPLETE(9003);

        ECAPINotificationType(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * SOME_MUTED is 2, after ALL_MUTED. The order is not a scale from none to all.
     */
    public enum ECAPIMuteAllState
    {
        NONE_MUTED(0),
        ALL_MUTED(1),
        SOME_MUTED(2);

        ECAPIMuteAllState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * READ is 3 and follows FAILED, so the numbers do not rank how far a message has progressed.
     */
    public enum ECAPIMessageState
    {
        PENDING(0),
        SENT(1),
        FAILED(2),
        READ(3);

        ECAPIMessageState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * DISABLED is 5 and comes last. IDLE (0) is the resting state.
     */
    public enum ECAPIMP4RecordingState {
        MP4_RECORDING_STATE_IDLE(0),
        MP4_RECORDING_STATE_RECORDING(1),
        MP4_RECORDING_STATE_PAUSED(2),
        MP4_RECORDING_STATE_SAVING(3),
        MP4_RECORDING_STATE_DISCARDING(4),
        MP4_RECORDING_STATE_DISABLED(5);

        ECAPIMP4RecordingState(int value) {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * These actions are requests. The states they lead to are reported through
     * ECAPIMP4RecordingState.
     */
    public enum ECAPIMP4RecordingAction {
        MP4_RECORDING_ACTION_START(0),
        MP4_RECORDING_ACTION_PAUSE(1),
        MP4_RECORDING_ACTION_RESUME(2),
        MP4_RECORDING_ACTION_SAVE(3),
        MP4_RECORDING_ACTION_DISCARD(4);

        ECAPIMP4RecordingAction(int value) {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * UNKNOWN is 0, the state before authorisation is known.
     */
    public enum ECAPIIntegrationStatus
    {
        UNKNOWN(0),
        NOT_AUTHORISED(1),
        AUTHORISED(2);

        ECAPIIntegrationStatus(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIIntegrationNetworkStatus {
        /**
         * These constant names start with an underscore. valueOf needs that exact spelling, e.g.
         * valueOf("_ERROR"), not "ERROR".
         */
        _INACTIVE(0),
        _CONNECTING(1),
        _CONNECTED(2),
        _ERROR(3);

        ECAPIIntegrationNetworkStatus(int value) {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Both integration values are shared with ECAPIIntegrationStatus callers only by name. The
     * numbers 0 and 1 are independent of that enum.
     */
    public enum ECAPIIntegration
    {
        GOOGLE(0),
        MICROSOFT(1);

        ECAPIIntegration(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIInputStatus
    {
        DISCONNECTED(0),
        ACTIVE(1),
        ASLEEP(2),
        INVALID(3);

        ECAPIInputStatus(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIImPresence
    {
        UNKNOWN(0),
        AWAY(1),
        ONLINE(2),
        INCALL(3),
        DND(4);

        ECAPIImPresence(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Only two values. UNLICENSED is 0.
     */
    public enum ECAPIHostLicenceType
    {
        UNLICENSED(0),
        LICENSED(1);

        ECAPIHostLicenceType(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIEndpointCapability {
        // This endpoint has had IM features enabled. i.e. you can message people.  Enabled for Breeze end points.
        // Capability group: accounts
        IM(0),
        // This endpoint has had IM attachments enabled. i.e. you can send files via IM.  Enabled for Breeze end points.
        // Capability group: groups
        ATTACHMENTS(1),

        /**
         * The values skip 2, 4–8, 11, 12, 14–16. MANAGE_CONFERENCES is ordinal 2 with getVal 3,
         * ENHANCED_DESKTOP_SHARING_WINDOWS is ordinal 3 with getVal 9, and the last constant is
         * ordinal 32 with getVal 43. A new capability needs an explicit number that no other
         * constant here uses.
         */
        MANAGE_CONFERENCES(3),

        ENHANCED_DESKTOP_SHARING_WINDOWS(9),
        // This endpoint has had TorreTia Sense features enabled. i.e. Leafy can send your calendar meetings and controls to other endpoints with the endpoint capability TORRETIA_SENSE_TXRX.
        // Capability group: sense
        TORRETIA_SENSE(10),
        // Indicates whether an endpoint is able to do in meeting annotation on content.  Enabled for Breeze PC.
        // Capability group: iceland
        APP_SHARE_CONTENT_INTO_MEETINGS(13),
        // This endpoint can compose and share content into a meeting.
        // Capability group: sense
        SHARE_INTO_ROOM(17),
        // Enables the v2 In Meeting Chat
        // Capability group: iceland
        IN_MEETING_CHAT_V2(18),
        // This caller is able to include system audio in the content streams it sends.
        //It does not imply that this caller does so by default.
        // Capability group: sense
        INCLUDE_AUDIO_IN_CONTENT(19),
        // Allows us to hide participant roster management features on desktop
        // Capability group: iceland
        MOBILE_APP_PARTICIPANT_MANAGEMENT(20),
        // Enables the display of virtual background settings
        // Capability group: iceland
        VIRTUAL_BACKGROUNDS(21),
        // Enable send email for users that are not AppUsers
        // Capability group: iceland
        ENABLE_APP_INVITE_EMAILS_V2(22),
        // Enables scheduling of meetings in app, currently only meant for mobile.
        // Capability group: iceland
        IN_APP_MEETING_SCHEDULING(23),
        // Enables IncomingChat::messageID and OutgoingState::lastMessageID
        // Capability group: iceland
        MESSAGE_REPLIES(24),
        // Indicates higherLayer client supports message forwarding
        // Capability group: iceland
        MESSAGE_FORWARDING(25),
        // Indicates higherLayer client supports creating conference with showFuture=true
        // Capability group: iceland
        APP_SHOW_FUTURE_MEETINGS_V1(26),
        // Indicates that clients support marking chats as unread
        // Capability group: iceland
        APP_MARK_CHAT_UNREAD_V1(27),
        // Indicates that the client will support the Connect Calendar view
        // Capability group: iceland
        ENABLE_CONNECT_CALENDAR_V1(28),
        // Signals to desktop client that it is allowed to do Support Archiving of user chat data
        // Capability group: iceland
        ENABLE_SUPPORT_ARCHIVING_OF_CHATS(29),
        // Indicates that the client will support leaving and showing of task ID collection field
        // Capability group: iceland
        ENABLE_TORRETIA_USER_FEEDBACK_V1(30),
        // Indicates that the client will support prompting the use to leave a review event.
        // Capability group: iceland
        ENABLE_APP_REVIEW_PROMPT_V1(31),
        // Indicates that the client will support the ability to send and process cross-organizational invites
        // Capability group: iceland
        ENABLE_CROSS_ORG_INVITES_V1(32),
        // This flag indicates that some apps have been configured by the customer to support Google Calendar integration
        // Capability group: iceland
        ENABLE_APP_CONNECT_CALENDAR_V2_GOOGLE(33),
        // Indicates that the client will support the ability to advertise to the user the ability to rotate mobile devices
        // Capability group: iceland
        ENABLE_APP_MOBILE_DEVICE_ROTATE_HINT_V1(34),
        // Indicates that the client will support the ability to join cross-organizational groups
        // Capability group: iceland
        ENABLE_CROSS_ORG_GROUPS_V1(35),
        // Indicates that the client will support the ability to view and set custom Display Names, as well as receive and process Automatic and Personal Display names
        // Capability group: iceland
        ENABLE_DISPLAY_CONTACTS_IN_APP(36),
        // Indicates that the client will support the ability to copy meeting invite details
        // Capability group: iceland
        ENABLE_APP_MEETING_INVITE_COPY(37),
        // Indicates that the client will support the ability to display suggested contacts in the app on the Today tab
        // Capability group: iceland
        ENABLE_DISPLAY_SUGGESTED_CONTACTS_ON_TODAY_TAB_V1(38),
        // indicates that the client will support the blocking of individual user's incoming IM messages
        // Capability group: iceland
        ENABLE_BLOCK_INDIVIDUAL_USER_IMS_V1(39),
        // indicates that the client will support displaying "Upgrade Licence" messages/banners/screens
        // Capability group: iceland
        ENABLE_APP_DISPLAY_UPGRADE_LICENCE_MESSAGE_V1(40),
        // indicates that the client will support downloading chat media automatically (including video), and display of download progress bar while the media is downloading
        // Capability group: iceland
        ENABLE_APP_AUTO_DOWNLOAD_MEDIA_V1(41),
        // Indicates that the client will show a warning period if the user is speaking whilst muted (when they're in a meeting)
        // Capability group: iceland
        ENABLE_TALKING_WHILST_MUTED_WARNING_V1(42),
        // Indicates that the client will support the ability to create group chat broadcasts (only admins can reply) and configure permissions to control which group members can reply
        // Capability group: iceland
        ENABLE_BROADCASTING_SETTINGS_FOR_CHAT_GROUPS_V1(43);

        /**
         * Two constants given the same value would both compile, but any lookup by getVal would
         * then return only whichever it finds first.
         */
        ECAPIEndpointCapability(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    // Enum for endpoint type... used internally for helping control setup flows
    public enum ECAPIDevice {
        /* no device */
        NONE(0),
        /* desktop phone (or similar) */
        VIDEOMONITOR(1),
        /**
         * The names are kept exactly as they appear here. Values 4 to 6 are grouped under the
         * comment about PBX constants, so changing them would break that stated match.
         */
        VMIAB(2),
        /* this was going to be Breeze Video but we don't differentiate between the different kinds */
        BREEZE_VIDEO(3),

        /* enum values matching PBX constants */
        ROOM_SYSTEM(4),
        RSIAB(5),
        RSIABIAB(6),

        /* mobile phone */
        IPAD(7),
        /* Lync room system */
        LYNC_RS(8),
        /* Lync NUC */
        LYNC_NUC(9);

        ECAPIDevice(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * NONE (0) means the conversation is enabled. Every other value is a reason it is not.
     */
    public enum ECAPIConversationDisabledReason
    {
        NONE(0),
        INVITEABLE(1),
        PENDING_GROUP_ACCEPTANCE(2),
        UNFEDERATED(3),
        MESSAGING_DISABLED(4),
        INACTIVE(5),
        OTHER(6),
        YOU_BLOCKED_THEM(7),
        BROADCAST_GROUP(8);

        ECAPIConversationDisabledReason(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * NONE is 0, meaning no content source.
     */
    public enum ECAPIContentType
    {
        NONE(0),
        HDMI_DVI(1),
        COB(2);

        ECAPIContentType(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIContentLogiState {
        ECAPI_CONTENT_LOGI_NO_DONGLE(0),
        ECAPI_CONTENT_LOGI_CONNECTED(1),
        ECAPI_CONTENT_LOGI_STREAMING(2);

        ECAPIContentLogiState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIContactPresence
    {
        UNKNOWN(0),
        AVAILABLE(1),
        IN_CALL(2),
        DO_NOT_DISTURB(3),
        FORWARDED(4),
        NOT_AVAILABLE(5),
        MOBILE(6);

        ECAPIContactPresence(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIContactNumberType
    {
        UNKNOWN(0),
        INTERNAL(1),
        CLOUD(2),
        MOBILE(3),
        WORK(4),
        HOME(5);

        ECAPIContactNumberType(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIConferenceVariety {
        VIDEO_TORRETIA(0),
        VIDEO_NON_TORRETIA(1),
        NON_VIDEO(2);

        ECAPIConferenceVariety(int value) {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Only ACTIVE (4) has no comment. The ERROR comment notes that the list does not poll again by
     * itself.
     */
    public enum ECAPIConferenceListStatus
    {
        INACTIVE(0),        // Conference list not currently enabled
        ERROR(1),           // Conference list cannot currently be fetched: either no network or not authorised
                            // These are normally transient conditions, most likely caused by network connectivity.  The
                            // conference list will not poll again itself.
        CONNECTING(2),      // Conference list is going to be enabled as soon as possible
        RATELIMIT(3),       // Conference list polling has been delayed by the server due to too many similar requests
                            // recently.  The server will hopefully let us know when it's ok to poll again.
        ACTIVE(4);

        ECAPIConferenceListStatus(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    // enum to control view mode for conferences
    public enum ECAPIConferenceListMode
    {
        TODAY_TAB(0),
        MEETINGS_TAB(1);

        ECAPIConferenceListMode(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    // Enum to indicate the state of the COB client
    public enum ECAPICobClientState
    {
        /**
         * The comments describe the COB dongle and its host, from no dongle up to a running host.
         */
        UNKNOWN(0),               // We maybe about to get a status
        NO_DONGLE(1),             // There is no dongle detected
        DONGLE_INITIALISING(2),   // SHe has just been plugged in but her initial state has not been determined
        HOST_DISCONNECTED(3),     // She is connected to her dongle but no host is detected
        HOST_UPGRADING(4),        // The host is currently upgrading (this could be a reboot or firmware flash)
        HOST_ATTACHED(5),          // Client is currently attached but not presenting
        HOST_RUNNING(6);          // The client is running (either in desktop or presentation mode). This is the case for both the local and a remote desktop

        ECAPICobClientState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIChatWallpaper
    {
        NONE(0),
        TORRETIA(1);

        ECAPIChatWallpaper(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * States run 0–14 without gaps, but their numeric order does not follow the sequence of a
     * call. For example, RECONNECTING (14) comes after ENDED (6).
     */
    public enum ECAPICallState
    {
        INACTIVE(0),
        DIALLING(1),
        WAITING(2),
        RINGING(3),
        IN_CALL(4),
        ON_HOLD(5),
        ENDED(6),
        /**
         * Kept with its number even though the comment calls it redundant. Removing it would shift
         * the ordinal of every later state, though getVal would be unchanged.
         */
        WAITING_TO_CONNECT(7),   // Redundant.  HP just pretends waiting is waiting_to_connect instead.
        PRE_MEETING(8),
        PRE_MEETING_JOINING(9),
        FEEDBACK_REQUESTED(10),
        FEEDBACK_DONE(11),
        LOBBY(12),
        WAITING_TO_SHARE(13),
        RECONNECTING(14);

        ECAPICallState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;

    }

    // Enum to indicate why a call is in a lobby
    public enum ECAPICallLobby
    {
        CALL_LOBBY_NONE(0),      // Call is not in a lobby
        CALL_LOBBY_WAIT(1),      // Call is in a lobby waiting for the organiser to allow entry
        /**
         * Values 2 to 4 have no comment. Only the name distinguishes them from CALL_LOBBY_WAIT.
         */
        CALL_LOBBY_WAIT_ORGANISER(2),
        CALL_LOBBY_WAIT_PRESENTER(3),
        CALL_LOBBY_LOCKED(4),

        // These correspond to different conNoHostOverage* kinds of lobby, to do with licencing
        CALL_LOBBY_OVERAGE_HOST(5),
        CALL_LOBBY_OVERAGE_ORG(6),
        CALL_LOBBY_OVERAGE_USER(7),

        // Sometimes for billing the host org lapses and it needs to be recouped before the call can go further.
        CALL_LOBBY_RECOUPING_HOST_LICENCE(8),

        // Host has hit the actual max number of participants
        CALL_LOBBY_FULL(9);

        ECAPICallLobby(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    // Enum that describes if leaving a meeting should also end it
    public enum ECAPICallHangupPolicy
    {
        /**
         * Leaving always hangs up. Values 1 and 2 add an offer to end the meeting, and the second
         * limits that to the host organisation.
         */
        CALL_HANGUP_POLICY_HANGUP(0),
        CALL_HANGUP_POLICY_OFFER_END_MEETING(1),
        CALL_HANGUP_POLICY_OFFER_END_MEETING_HOST_ORG(2);

        ECAPICallHangupPolicy(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    //
    // Reasons for the call ending
    //
    public enum ECAPICallEndedReason
    {
        /**
         * NONE (0) is separate from NORMAL (1).
         */
        NONE(0),
        NORMAL(1),
        LOCAL_DISCONNECT(2),
        REMOTE_DISCONNECT(3),
        DENIED(4),
        UNAVAILABLE(5),
        BUSY(6),
        REJECTED(7),
        NO_ANSWER(8),
        NO_MEDIA(9),
        NEVER_CONNECTED(10),
        LAUNCH_FAILED(11),
        MEET_NOW_ERROR(12),
        FREEMIUM_TIMEOUT(13),
        SHARING_TOKEN_LOST(14),
        CANT_START_SHARE(15),   // not possible to start screen share. probably becuase user is guest or does not have iceland installed
        MEETING_ENDED(16),
        HOST_RECOUPED_LICENCE(17);

        ECAPICallEndedReason(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    //
    // Enumerator for call classification
    //
    public enum ECAPICallClassification
    {
        /**
         * CONFERENCE_TOWN_HALL is 4, after the consultation kinds, not next to CONFERENCE.
         */
        REGULAR(0),
        CONFERENCE(1),
        CONSULTATION_CONFERENCE(2),
        CONSULTATION_TRANSFER(3),
        CONFERENCE_TOWN_HALL(4);

        ECAPICallClassification(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * DISABLED is 4, last, not 0.
     */
    public enum ECAPIAudioRecordingState
    {
        IDLE(0),
        RECORDING(1),
        GATHERING(2),
        UPLOADING(3),
        DISABLED(4);

        ECAPIAudioRecordingState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * NONE is 0, meaning no audio error.
     */
    public enum ECAPIAudioError
    {
        NONE(0),
        NO_MIC(1),
        NO_SPK(2),
        FAILED_TO_OPEN_MIC(3),
        FAILED_TO_OPEN_SPK(4),
        FAILED_TO_OPEN(5),
        MIC_MUTED(6),
        SPK_MUTED(7),
        MIC_GAIN_TOO_HIGH(8),
        MIC_CLIPPING(9),
        SPEAKING_WHILE_MUTED(10),
        MIC_PERMISSION_DENIED(11),
        MIC_PERMISSION_DENIED_KASPERSKY(12);

        ECAPIAudioError(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * Upload states and download states are interleaved. UPLOAD_COPYING (14) and the later
     * download states were placed after DOWNLOAD_FORBIDDEN, so a range check such as value < 8
     * does not identify every upload state.
     */
    public enum ECAPIAttachmentState
    {
        UPLOAD_PENDING(0),
        UPLOAD_IN_PROGRESS(1),
        UPLOAD_CANCELLED(2),
        UPLOAD_COMPLETED(3),
        UPLOAD_QUOTA_EXCEEDED(4),
        UPLOAD_FORBIDDEN(5),
        UPLOAD_FILE_TOO_LARGE(6),
        UPLOAD_FILE_NOT_FOUND(7),
        DOWNLOAD_AVAILABLE(8),
        DOWNLOAD_PENDING(9),
        DOWNLOAD_IN_PROGRESS(10),
        DOWNLOAD_COMPLETED(11),
        DOWNLOAD_DELETED(12),
        DOWNLOAD_FORBIDDEN(13),
        UPLOAD_COPYING(14),
        DOWNLOAD_VIRUS_SCANNING(15),
        DOWNLOAD_BLOCKED_BY_POLICY(16),
        DOWNLOAD_INFECTED(17);

        ECAPIAttachmentState(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIAppBanner
    {
        NONE(0),
        MOBILE_ADVERTISEMENT(1),
        INTERNAL_FEEDBACK_FORM(2),
        EXTERNAL_REVIEW(3),
        UPGRADE(4),

        /**
         * MAX equals the number of banners listed before it (0–4). Like any constant, it is
         * returned by values() and valueOf("MAX").
         */
        MAX(5);

        ECAPIAppBanner(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    public enum ECAPIAdjuctUpgradeType
    {
        NONE(0),                    // No upgrade underway
        /**
         * The values jump from 0 to 3, 4 and 7. UPGRADING_IRWELL has ordinal 2 but getVal 4, and
         * UPGRADING_RSIAB has ordinal 3 but getVal 7. A lookup must compare with getVal.
         */
        UPGRADING_ROOM_SYSTEM(3),
        UPGRADING_IRWELL(4),        // Irwell 1 or 2
        UPGRADING_RSIAB(7);         // VM running on Irwell / MMS

        ECAPIAdjuctUpgradeType(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * DELAY covers both a delay reported by the PBX and a failed upgrade, as its comment states.
     * ERROR is a separate value.
     */
    public enum ECAPIAdjuctUpgradeStatus
    {
        NONE(0),                // No upgrade underway
        UPGRADING(1),           // Upgrade in progress
        DELAY(2),               // Upgrade is delayed.  This is the case both for the delay
                                // reported by the PBX and also when the upgrade fails somehow.
        RESTARTING(3),          // Upgrade finished: system is now restarting
        ERROR(4);               // Upgrade failed for some reason

        ECAPIAdjuctUpgradeStatus(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }

    /**
     * SUCCESS is 0, so zero means the member was added.
     */
    public enum ECAPIAddToGroupError
    {
        // No error
        SUCCESS(0),
        // Not allowed to add this user as the users are not federated
        NOT_FEDERATED(1),
        // Attempt to add too many users at once
        MAX_ACTIVE_MEMBER_COUNT_REACHED(2),
        // Group too large
        MAX_MEMBER_COUNT_REACHED(3),
        // Generic failure
        GENERIC(4);

        ECAPIAddToGroupError(int value)
        {
            this.val = value;
        }

        public int getVal()
        {
            return this.val;
        }

        private final int val;
    }
}
