/*
 * Collects integer codes as Java enums plus a few static int constants, each enum keeping its
 * number in a final val field that getVal() returns. Three shapes recur. Plain enumerations mostly
 * count up from zero and often end in a MAX entry equal to the number of entries before it. Enums
 * named ...Bit hold bit positions. Their mask partners hold the matching powers of two, so mask =
 * 1 << position for the same-named entry. The int constants near the end give how many flag bits
 * some mask enums use, and nothing here holds mutable state.
 */
package com.torretia.breeze2.ecapi.exports;

/**
 * Abstract and with no declared constructor or instance members, so it can't be created with new
 * and acts only as a namespace; every member is a nested enum or a static final int, reached as
 * MessageTypes.X.
 */
public abstract class MessageTypes {

    public enum AttachedDeviceLocation {
        ATTACHED_DEVICE_LOCATION_PHONE(0),
        ATTACHED_DEVICE_LOCATION_ADJUNCT(1);

        /**
         * The number is kept in its own field rather than taken from ordinal(), because the two
         * differ in the mask and sparse enums here (NotificationType.CALL_INCOMING is ordinal 3
         * but code 30); code that needs the integer must call getVal().
         */
        private final int val;

        /**
         * Runs once per constant during enum class initialisation, storing the number written in
         * that constant's parentheses; nothing checks that two constants carry different numbers.
         */
        AttachedDeviceLocation(int val) { this.val = val; }
        /**
         * Returns the stored code unchanged, e.g. 1 for ATTACHED_DEVICE_LOCATION_ADJUNCT; every
         * enum in this class repeats the same field, constructor and accessor.
         */
        public int getVal() { return this.val; }
    }

    /**
     * Compile-time int constants: Java copies their values into every class that reads them, so
     * after changing one, each user has to be recompiled or it keeps the old number.
     */
    public static final int MAX_CAMERA_PRESETS = 5;
    public static final int SETTINGS_PIN_DIGITS = 4;
    public static final int IM_PER_CONV_PENDING_RESPONSE_LIST_SIZE = 3;

    /**
     * Codes 0..5 in declaration order with NULL at 0 and no MAX entry, so 5 (CONTROLLER) is the
     * highest code with a constant.
     */
    public enum AudioInputDevice {
        AUDIO_INPUT_DEVICE_NULL(0),
        AUDIO_INPUT_DEVICE_BUILT_IN(1),
        AUDIO_INPUT_DEVICE_LINE_IN(2),
        AUDIO_INPUT_DEVICE_TORRETIA_MICROPHONES(3),
        AUDIO_INPUT_DEVICE_USB(4),
        AUDIO_INPUT_DEVICE_CONTROLLER(5);

        private final int val;

        AudioInputDevice(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Shares 0, 1, 4 and 5 (NULL, BUILT_IN, USB, CONTROLLER) with AudioInputDevice, but 2 and 3
     * differ: LINE_OUT and HDMI here, LINE_IN and TORRETIA_MICROPHONES there, so a code can't be
     * moved from one enum to the other by number alone.
     */
    public enum AudioOutputDevice {
        AUDIO_OUTPUT_DEVICE_NULL(0),
        AUDIO_OUTPUT_DEVICE_BUILT_IN(1),
        AUDIO_OUTPUT_DEVICE_LINE_OUT(2),
        AUDIO_OUTPUT_DEVICE_HDMI(3),
        AUDIO_OUTPUT_DEVICE_USB(4),
        AUDIO_OUTPUT_DEVICE_CONTROLLER(5);

        private final int val;

        AudioOutputDevice(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Sequential statuses 0..23 with MAX at 24, the count of entries before it; a received code
     * has a constant only when 0 <= v < MAX.getVal(), and a table indexed by getVal() needs 24
     * slots.
     */
    public enum AuthStatus {
        NONE(0),
        CHALLENGE_PASSWORD(1),
        CHALLENGE_PIN(2),
        SUCCESS(3),
        ALLOWED_BY_NONCE(4),
        ALLOWED_IMPLICITLY(5),
        MISSING_AUTH_ID(6),
        NOT_CONFIGURED(7),
        BAD_ACTIVATION_NONCE(8),
        BAD_AUTHENTICATION_ID(9),
        BAD_CHALLENGE_RESPONSE(10),
        CHALLENGE_TIMEOUT(11),
        FORCED_LOGOUT(12),
        NOT_PERMITTED_ON_THIS_INTERFACE(13),
        INCONSISTENT_CREDENTIALS(14),
        FIRMWARE_OUT_OF_DATE(15),
        EVSIP_VERSION_INCOMPATIBLE(16),
        SYSTEM_BUSY(17),
        TOO_MANY_DEVICES_ATTACHED(18),
        CHALLENGE_PENDING(19),
        DEVICE_DISABLED(20),
        BAD_TOKEN(21),
        ALLOWED_BY_DN(22),
        ALLOWED_AS_XORG(23),
        MAX(24);

        private final int val;

        AuthStatus(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Codes 0..19 with MAX 20; every entry whose name starts with FAILED sits in the one block
     * 8..19, so v >= FAILEDD.getVal() && v < MAX.getVal() selects exactly those.
     */
    public enum CallState {
        NULL(0),
        OFFHOOK(1),
        DIALING(2),
        WAITING(3),
        INCALL(4),
        HELD(5),
        RINGING(6),
        JOINING(7),
        FAILEDD(8),
        FAILEDU(9),
        FAILEDB(10),
        FAILEDR(11),
        FAILEDDIS(12),
        FAILED_NO_ANSWER(13),
        FAILED_NO_MEDIA(14),
        FAILED_POLICING(15),
        FAILED_SHARING_TOKEN_LOST(16),
        FAILED_HOST_RECOUPED_LICENCE(17),
        FAILED_ENDED_BY_USER(18),
        FAILED_KICKED_BY_USER(19),
        MAX(20);

        private final int val;

        CallState(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Keeps NULL (0) and NONE (1) as different codes, so a zero field is not the same as NONE; the
     * entries named CONFERENCE_ plus a suffix run 6..13, and MAX is 14.
     */
    public enum CallConfState {
        NULL(0),
        NONE(1),
        CONFERENCE(2),
        MUTED(3),
        LEFT(4),
        TRANSFER(5),
        CONFERENCE_WAIT_ORGANISER(6),
        CONFERENCE_WAIT_PRESENTER(7),
        CONFERENCE_WAIT(8),
        CONFERENCE_LOCKED(9),
        CONFERENCE_OVERAGE_ORG(10),
        CONFERENCE_OVERAGE_USER(11),
        CONFERENCE_OVERAGE_HOST(12),
        CONFERENCE_FULL(13),
        MAX(14);

        private final int val;

        CallConfState(int val) { this.val = val; }
        public int getVal() { return this.val; }

    }
    /**
     * UNKNOWN takes 0, so an int left at Java's default maps to it; the eleven named sources take
     * 1..11 and CALL_DIAL_REQUEST_SOURCE_MAX is 12.
     */
    public enum CallDialRequestSource {
        CALL_DIAL_REQUEST_SOURCE_UNKNOWN(0),
        CALL_DIAL_REQUEST_SOURCE_HOME_SCREEN(1),
        CALL_DIAL_REQUEST_SOURCE_MEETING_DETAILS(2),
        CALL_DIAL_REQUEST_SOURCE_SKINNY_LAUNCHER(3),
        CALL_DIAL_REQUEST_SOURCE_SIGNIN_MEETING_ID(4),
        CALL_DIAL_REQUEST_SOURCE_MANUALLY_TYPED(5),
        CALL_DIAL_REQUEST_SOURCE_DEEP_LINK(6),
        CALL_DIAL_REQUEST_SOURCE_LINK_MOM(7),
        CALL_DIAL_REQUEST_SOURCE_LINK_SIGNED_IN(8),
        CALL_DIAL_REQUEST_SOURCE_MEETING_ID_MOM(9),
        CALL_DIAL_REQUEST_SOURCE_MEETING_ID_SIGNED_IN(10),
        CALL_DIAL_REQUEST_SOURCE_RECONNECT_AFTER_DISCONNECT(11),
        CALL_DIAL_REQUEST_SOURCE_MAX(12);

        private final int val;

        CallDialRequestSource(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * AVAILABILITY_UNKNOWN takes 0, so an unset int reads as unknown; seven entries 0..6 precede
     * MAX 7.
     */
    public enum CallFeatureAvailability {
        AVAILABILITY_UNKNOWN(0),
        NOT_AVAILABLE(1),
        AVAILABLE(2),
        ENABLED(3),
        LIKELY(4),
        HIDDEN(5),
        ENABLING(6),
        MAX(7);

        private final int val;

        CallFeatureAvailability(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * CALL_LAYOUT_VIDEO takes 0, so a zero field selects it; CALL_LAYOUT_MAX 3 is the count of
     * layouts.
     */
    public enum CallLayout {
        CALL_LAYOUT_VIDEO(0),
        CALL_LAYOUT_REMOTE_CONTENT(1),
        CALL_LAYOUT_LOCAL_CONTENT(2),
        CALL_LAYOUT_MAX(3);

        private final int val;

        CallLayout(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Mask form of CallLocalRenderingBit: MUTE 1 = 1<<0, RECORDING 2 = 1<<1, POLICING_STATE 4 =
     * 1<<2, so they OR into one int (MUTE | POLICING_STATE = 5); NULL 0 is the empty set and MAX 8
     * is 1 << CALL_LOCAL_RENDERING_BIT_MAX (3).
     */
    public enum CALL_LOCAL_RENDERING {
        CALL_LOCAL_RENDERING_NULL(0),
        CALL_LOCAL_RENDERING_MUTE(1),
        CALL_LOCAL_RENDERING_RECORDING(2),
        CALL_LOCAL_RENDERING_POLICING_STATE(4),
        CALL_LOCAL_RENDERING_MAX(8);

        private final int val;

        CALL_LOCAL_RENDERING(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Positions, not masks: test a combined value with (flags >> bit.getVal()) & 1, e.g. flags 5
     * with RECORDING (1) gives (5 >> 1) & 1 = 0, while MUTE (0) gives 1.
     */
    public enum CallLocalRenderingBit {
        CALL_LOCAL_RENDERING_BIT_MUTE(0),
        CALL_LOCAL_RENDERING_BIT_RECORDING(1),
        CALL_LOCAL_RENDERING_BIT_POLICING_STATE(2),
        CALL_LOCAL_RENDERING_BIT_MAX(3);

        private final int val;

        CallLocalRenderingBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Positions 0..11 of the bits in a CallPermittedActions mask; ACTION_BIT_MAX 12 is the
     * position count and matches CALL_PERMITTED_ACTIONS_BITS.
     */
    public enum CallPermittedActionBit {
        ACTION_BIT_FORWARD_TO_VVM(0),
        ACTION_BIT_HOLD(1),
        ACTION_BIT_TRANSFER(2),
        ACTION_BIT_PARTICIPATE_IN_CONFERENCE(3),
        ACTION_BIT_START_CONTENT_SHARING(4),
        ACTION_BIT_CREATE_NEW_CALL(5),
        ACTION_BIT_ADD_PARTICIPANT(6),
        ACTION_BIT_MUTE_PARTICIPANTS(7),
        ACTION_BIT_KICK_PARTICIPANTS(8),
        ACTION_BIT_MAKE_PRESENTERS(9),
        ACTION_BIT_RAISE_AND_LOWER_HAND(10),
        ACTION_BIT_LOWER_OTHER_HANDS(11),
        ACTION_BIT_MAX(12);

        private final int val;

        CallPermittedActionBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Each value is 1 << the same-named ACTION_BIT_ position, from CAN_FORWARD_TO_VVM 0x001 (bit
     * 0) to CAN_LOWER_OTHER_HANDS 0x800 (bit 11). A permitted set is their OR: CAN_HOLD |
     * CAN_TRANSFER = 0x002 | 0x004 = 0x006, and NO_PERMITTED_ACTIONS 0 is the empty set. Unlike
     * its Bit partner it has no MAX entry.
     */
    public enum CallPermittedActions {
        NO_PERMITTED_ACTIONS(0x000),
        CAN_FORWARD_TO_VVM(0x001),
        CAN_HOLD(0x002),
        CAN_TRANSFER(0x004),
        CAN_PARTICIPATE_IN_CONFERENCE(0x008),
        CAN_START_CONTENT_SHARING(0x010),
        CAN_CREATE_NEW_CALL(0x020),
        CAN_ADD_PARTICIPANT(0x040),
        CAN_MUTE_PARTICIPANTS(0x080),
        CAN_KICK_PARTICIPANTS(0x100),
        CAN_MAKE_PRESENTERS(0x200),
        CAN_RAISE_AND_LOWER_HAND(0x400),
        CAN_LOWER_OTHER_HANDS(0x800);

        private final int val;

        CallPermittedActions(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NULL (0) and NONE (1) are distinct codes, as in CallConfState; MAX 4 follows ATTENDEE 3.
     */
    public enum CallRole {
        NULL(0),
        NONE(1),
        PRESENTER(2),
        ATTENDEE(3),
        MAX(4);

        private final int val;

        CallRole(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NONE takes 0 and MAX 3 is one past TEAMS, the highest code.
     */
    public enum CallStack {
        NONE(0),
        LYNC(1),
        TEAMS(2),
        MAX(3);

        private final int val;

        CallStack(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Sequential codes 0..4 with MAX 5; DEFAULT at 0 is what an unset int field maps to.
     */
    public enum CallType {
        DEFAULT(0),
        AUDIO_ONLY(1),
        CONTENT_ONLY(2),
        AUDIO_AND_CONTENT(3),
        CONTENT_RECV_ONLY(4),
        MAX(5);

        private final int val;

        CallType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Positions 0..7 for the CODEC_CAPABILITY masks, so a full set fits in the low byte (0xFF);
     * with no MAX entry the highest position is 7.
     */
    public enum CodecCapabilityBit {
        CODEC_CAPABILITY_BIT_VIDEO_H264_ENCODE_REQUIRE_NON_INTERLEAVED(0),
        CODEC_CAPABILITY_BIT_AUDIO_REQUIRE_SYMMETRICAL_CODECS(1),
        CODEC_CAPABILITY_BIT_NO_SIMULTANEOUS_VIDEO_AND_CONTENT_SEND(2),
        CODEC_CAPABILITY_BIT_AUDIO_DTMF_IN_EVSIP(3),
        CODEC_CAPABILITY_BIT_ENCODER_SUPPORTS_CROPPING_RECTANGLES(4),
        CODEC_CAPABILITY_BIT_AES_256_GCM(5),
        CODEC_CAPABILITY_BIT_DECODER_SUPPORTS_INTRA_REFRESH(6),
        CODEC_CAPABILITY_BIT_DECODER_SUPPORTS_VIDEO_SHOW_ERRONEOUS_FRAMES(7);

        private final int val;

        CodecCapabilityBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Each mask is 1 << its CodecCapabilityBit partner: AES_256_GCM is 32 = 1<<5 and
     * DECODER_SUPPORTS_VIDEO_SHOW_ERRONEOUS_FRAMES is 128 = 1<<7. A set holding
     * AUDIO_DTMF_IN_EVSIP and AES_256_GCM is 8 | 32 = 40; CODEC_CAPABILITY_NULL 0 is the empty
     * set.
     */
    public enum CODEC_CAPABILITY {
        CODEC_CAPABILITY_NULL(0),
        CODEC_CAPABILITY_VIDEO_H264_ENCODE_REQUIRE_NON_INTERLEAVED(1),
        CODEC_CAPABILITY_AUDIO_REQUIRE_SYMMETRICAL_CODECS(2),
        CODEC_CAPABILITY_NO_SIMULTANEOUS_VIDEO_AND_CONTENT_SEND(4),
        CODEC_CAPABILITY_AUDIO_DTMF_IN_EVSIP(8),
        CODEC_CAPABILITY_ENCODER_SUPPORTS_CROPPING_RECTANGLES(16),
        CODEC_CAPABILITY_AES_256_GCM(32),
        CODEC_CAPABILITY_DECODER_SUPPORTS_INTRA_REFRESH(64),
        CODEC_CAPABILITY_DECODER_SUPPORTS_VIDEO_SHOW_ERRONEOUS_FRAMES(128);

        private final int val;

        CODEC_CAPABILITY(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Sequential ids 0..4 with CONFERENCE_BUTTON_MAX 5 as the count, giving the index range 0 <=
     * id < 5.
     */
    public enum ConferenceButtonId {
        CONFERENCE_BUTTON_LOCK(0),
        CONFERENCE_BUTTON_END(1),
        CONFERENCE_BUTTON_CHIMES(2),
        CONFERENCE_BUTTON_MUTE_ALL(3),
        CONFERENCE_BUTTON_LAYOUT(4),
        CONFERENCE_BUTTON_MAX(5);

        private final int val;

        ConferenceButtonId(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NONE takes 0 and MAX 6 counts the entries before it.
     */
    public enum ConferenceControlSet {
        NONE(0),
        SCHEDULED_FULL(1),
        SCHEDULED_FULL_NO_CHIMES(2),
        ADHOC_FULL(3),
        LOCAL_ONLY(4),
        P2P(5),
        MAX(6);

        private final int val;

        ConferenceControlSet(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    public enum ConferenceLayoutEVSIP {
        CONFERENCE_LAYOUT_SPEAKER_WITH_STRIP(0),
        CONFERENCE_LAYOUT_EQUAL_PANES(1),
        CONFERENCE_LAYOUT_LARGE_SPEAKER(2),
        CONFERENCE_LAYOUT_SPEAKER_ONLY(3),
        CONFERENCE_LAYOUT_MAX(4);

        private final int val;

        ConferenceLayoutEVSIP(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Only 0 and 1, so it converts from a boolean as admin ? 1 : 0 and back as val == 1.
     */
    public enum ContactAdminStatus {
        CONTACT_IS_NOT_ORG_ADMIN(0),
        CONTACT_IS_ORG_ADMIN(1);

        private final int val;

        ContactAdminStatus(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    public enum ContactAvatarType {
        DEFAULT(0x00),
        SL_UPLOADED(0x01);

        private final int val;

        ContactAvatarType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Numbering differs from CONTACT_MATCH_REASON even where names match: NAME is 7 here but 1
     * there, EMAIL 9 here but 3 there, so a code from one can't stand in for the other. The seven
     * IM_ fields take 0..6 ahead of NAME, and MAX is 20.
     */
    public enum ContactField {
        IM_CONVERSATION_DESCRIPTION_TRUNC(0),
        IM_CONVERSATION_DESCRIPTION(1),
        IM_MESSAGE_PREVIEW(2),
        IM_UNREAD_MESSAGE_COUNT(3),
        IM_CONVERSATION_TITLE(4),
        IM_LAST_ACTIVITY(5),
        IM_FAVOURITE_STATUS(6),
        NAME(7),
        COMPANY_NAME(8),
        EMAIL(9),
        CLOUD(10),
        NUMBER_INTERNAL(11),
        NUMBER_EXTERNAL(12),
        NUMBER_HOME(13),
        NUMBER_WORK(14),
        NUMBER_MOBILE(15),
        VISIBILITY(16),
        PRESENCE(17),
        MISCELLANEOUS(18),
        NUMBER_PREFERRED(19),
        MAX(20);

        private final int val;

        ContactField(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Reasons 0..10 with MAX 11; each value n is the shift of the same-named
     * ContactMatchReasonFlags mask, e.g. EMAIL 3 gives CONTACT_MATCH_FLAG_EMAIL 1<<3 = 8.
     */
    public enum CONTACT_MATCH_REASON {
        NONE(0),
        NAME(1),
        COMPANY_NAME(2),
        EMAIL(3),
        CLOUD(4),
        NUMBER_INTERNAL(5),
        NUMBER_EXTERNAL(6),
        NUMBER_HOME(7),
        NUMBER_WORK(8),
        NUMBER_MOBILE(9),
        IM_CONVERSATION_TITLE(10),
        MAX(11);

        private final int val;

        CONTACT_MATCH_REASON(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    public enum ContactLicenceType {
        NAMED_HOST(0x00),
        FLOATING_HOST(0x01),
        NONE_IN_HOST_ORG(0x02),
        NONE_IN_NON_HOST_ORG(0x03);

        private final int val;

        ContactLicenceType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NONE here is a real bit (1 = 1 << CONTACT_MATCH_REASON.NONE) rather than 0, so an all-zero
     * mask and a mask reporting NONE differ. Reasons combine by OR: NAME | EMAIL = 2 | 8 = 10;
     * CONTACT_MATCH_FLAG_MAX 1<<11 = 2048 sits one bit above the highest reason.
     */
    public enum ContactMatchReasonFlags {
        CONTACT_MATCH_FLAG_NONE(1),
        CONTACT_MATCH_FLAG_NAME(1<<1),
        CONTACT_MATCH_FLAG_COMPANY_NAME(1<<2),
        CONTACT_MATCH_FLAG_EMAIL(1<<3),
        CONTACT_MATCH_FLAG_CLOUD(1<<4),
        CONTACT_MATCH_FLAG_NUMBER_INTERNAL(1<<5),
        CONTACT_MATCH_FLAG_NUMBER_EXTERNAL(1<<6),
        CONTACT_MATCH_FLAG_NUMBER_HOME(1<<7),
        CONTACT_MATCH_FLAG_NUMBER_WORK(1<<8),
        CONTACT_MATCH_FLAG_NUMBER_MOBILE(1<<9),
        CONTACT_MATCH_FLAG_IM_CONVERSATION_TITLE(1<<10),
        CONTACT_MATCH_FLAG_MAX(1<<11);

        private final int val;

        ContactMatchReasonFlags(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Sequential codes 0..31 with CONTACT_TYPE_MAX 32, not masks; opposing pairs sit next to each
     * other, e.g. FAVOURITED 16 / NOT_FAVOURITED 17, ARCHIVED 22 / NOT_ARCHIVED 23, BLOCKED 28 /
     * NOT_BLOCKED 29.
     */
    public enum ContactType {
        CONTACT_TYPE_NONE(0),
        CONTACT_TYPE_GLOBAL(1),
        CONTACT_TYPE_PERSONAL(2),
        CONTACT_TYPE_RECENT(3),
        CONTACT_TYPE_FAVOURITE(4),
        CONTACT_TYPE_OMNI(5),
        CONTACT_TYPE_RECENT_EMAIL(6),
        CONTACT_TYPE_IM_CONVERSATION(7),
        CONTACT_TYPE_IM_DUOLOGUE(8),
        CONTACT_TYPE_IM_GROUP_WITH_ACTIVE_MEMBERSHIP(9),
        CONTACT_TYPE_IM_GROUP_WITH_INACTIVE_MEMBERSHIP(10),
        CONTACT_TYPE_IM_JOINABLE_GROUP(11),
        CONTACT_TYPE_GLOBAL_IM_CAPABLE(12),
        CONTACT_TYPE_GLOBAL_MEETING_ROOM(13),
        CONTACT_TYPE_GLOBAL_NOT_IM_CAPABLE(14),
        CONTACT_TYPE_DIALSTRING(15),
        CONTACT_TYPE_FAVOURITED(16),
        CONTACT_TYPE_NOT_FAVOURITED(17),
        CONTACT_TYPE_IM_UNUSED1(18),
        CONTACT_TYPE_GLOBAL_PERMANENT_CONFERENCE(19),
        CONTACT_TYPE_IM_MEMBER(20),
        CONTACT_TYPE_IM_STRING(21),
        CONTACT_TYPE_IM_ARCHIVED_CONVERSATION(22),
        CONTACT_TYPE_IM_NOT_ARCHIVED_CONVERSATION(23),
        CONTACT_TYPE_IM_DUOLOGUE_WITH_ACTIVE_USER(24),
        CONTACT_TYPE_IM_DUOLOGUE_WITH_INACTIVE_USER(25),
        CONTACT_TYPE_IM_DUOLOGUE_WITH_POSSIBLY_IM_CAPABLE(26),
        CONTACT_TYPE_IM_DUOLOGUE_WITH_NOT_IM_CAPABLE(27),
        CONTACT_TYPE_IM_BLOCKED_CONVERSATION(28),
        CONTACT_TYPE_IM_NOT_BLOCKED_CONVERSATION(29),
        CONTACT_TYPE_IM_CONVERSATION_CAN_SEND_MESSAGES(30),
        CONTACT_TYPE_IM_CONVERSATION_CAN_NOT_SEND_MESSAGES(31),
        CONTACT_TYPE_MAX(32);

        private final int val;

        ContactType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NONE takes 0 and the four orders 1..4 precede CONTACTS_SORT_ORDER_MAX 5.
     */
    public enum ContactsSortOrder {
        CONTACTS_SORT_ORDER_NONE(0),
        CONTACTS_SORT_ORDER_FIRST_LAST(1),
        CONTACTS_SORT_ORDER_LAST_FIRST(2),
        CONTACTS_SORT_ORDER_MOST_RECENT_FIRST(3),
        CONTACTS_SORT_ORDER_ALPHABETICAL(4),
        CONTACTS_SORT_ORDER_MAX(5);

        private final int val;

        ContactsSortOrder(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Five codes 0..4 with no NULL or MAX entry; SCREENSHOT takes 0, so an unset int maps to a
     * screenshot rather than to no operation.
     */
    public enum DerwentRemoteControlOperation {
        SCREENSHOT(0),
        CLICK(1),
        PAGE_UP(2),
        PAGE_DOWN(3),
        SCREENSHOT_BMP(4);

        private final int val;

        DerwentRemoteControlOperation(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    public enum DiallingMode {
        DIALLING_MODE_NUMBER(0),
        DIALLING_MODE_H323_IP(1);

        private final int val;

        DiallingMode(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * IDLE takes 0; with no MAX entry the codes with constants are exactly 0..4.
     */
    public enum FirmwareDownloadStatus {
        IDLE(0),
        WAITING(1),
        DOWNLOADING(2),
        PENDING_RETRY(3),
        WAITING_USER(4);

        private final int val;

        FirmwareDownloadStatus(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * OFF takes 0, so a zero field maps to forwarding off.
     */
    public enum ForwardingState {
        OFF(0),
        VOICEMAIL(1),
        MOBILE(2),
        NUMBER(3);

        private final int val;

        ForwardingState(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NOT_CONNECTED takes 0, so a zero value maps to a real outcome rather than to an unset one.
     */
    public enum ImCallOutcome {
        NOT_CONNECTED(0),
        BUSY(1),
        REJECTED(2),
        UNANSWERED(3),
        ANSWERED(4),
        VVM_MSG(5);

        private final int val;

        ImCallOutcome(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Thirteen single-bit flags, PROVISIONAL 1<<0 up to ADMIN_ONLY_BROADCAST 1<<12, with EMPTY 0
     * for none. A muted favourite is MUTED | FAVOURITE = 8 | 16 = 24, and one flag is tested with
     * (flags & MUTED.getVal()) != 0.
     */
    public enum ImConversationFlags {
        EMPTY(0),
        PROVISIONAL(1),
        VISIBLE(1<<1),
        PUBLIC(1<<2),
        MUTED(1<<3),
        FAVOURITE(1<<4),
        MISSED_CALL(1<<5),
        HIDDEN(1<<6),
        MESSAGING_DISABLED(1<<7),
        MEETING_CHAT(1<<8),
        LOCKED(1<<9),
        PENDING_DELETION(1<<10),
        SENT_INVITE(1<<11),
        ADMIN_ONLY_BROADCAST(1<<12);

        private final int val;

        ImConversationFlags(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Positions 0 and 1 for IM_FEDERATION_STATE; IM_FEDERATION_STATE_BIT_MAX 2 is the position
     * count, matching IM_FEDERATION_STATE_MAX = 1<<2.
     */
    public enum ImFederationStateBit {
        IM_FEDERATION_STATE_BIT_OUTBOUND(0),
        IM_FEDERATION_STATE_BIT_INBOUND(1),
        IM_FEDERATION_STATE_BIT_MAX(2);

        private final int val;

        ImFederationStateBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Both directions together is OUTBOUND | INBOUND = 1 | 2 = 3, a number with no constant of its
     * own, so a value read from this field has to be tested bit by bit instead of looked up as a
     * single entry.
     */
    public enum IM_FEDERATION_STATE {
        IM_FEDERATION_STATE_EMPTY(0),
        IM_FEDERATION_STATE_OUTBOUND(1),
        IM_FEDERATION_STATE_INBOUND(1<<1),
        IM_FEDERATION_STATE_MAX(1<<2);

        private final int val;

        IM_FEDERATION_STATE(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Sequential codes 0..26 with no MAX entry; STRING takes 0, so a zero field maps to it.
     */
    public enum ImMessageType {
        STRING(0),
        MEMBER_ADDED(1),
        MEMBER_REMOVED(2),
        MEMBER_JOINED(3),
        MEMBER_LEFT(4),
        CONVERSATION_COMMITTED_OLD(5),
        MEET_NOW(6),
        CALL(7),
        DUMMY(8),
        CONVERSATION_COMMITTED(9),
        TITLE_CHANGED(10),
        MAKING_PUBLIC(11),
        MAKING_PRIVATE(12),
        DUOLOGUE_START(13),
        ATTACHMENT(14),
        UNSUPPORTED(15),
        GUEST_SIGNED_IN(16),
        ALREADY_SIGNED_UP(17),
        AVATAR_CHANGED(18),
        NEW_USER_JOINED_ORG(19),
        MEETING_CHAT_COMMITTED(20),
        MEETING_CHAT_MEMBER_JOINED(21),
        MEETING_CHAT_MEMBER_LEFT(22),
        MEETING_CHAT_NON_IM_PARTICIPANT_JOINED(23),
        MEETING_CHAT_NON_IM_PARTICIPANT_LEFT(24),
        MAKING_ADMIN_ONLY_BROADCAST(25),
        REMOVING_ADMIN_ONLY_BROADCAST(26);

        private final int val;

        ImMessageType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Twenty-eight masks, SUBSCRIBE 1<<0 to UNARCHIVE 1<<27, each 1 << its ImPermittedActionBit
     * partner. In an int, 1<<31 is negative, and 1<<32 evaluates to 1 because Java int shifts use
     * only the low five bits of the count, so this type holds at most 32 distinct flags.
     */
    public enum IM_PERMITTED_ACTION {
        IM_PERMITTED_ACTION_EMPTY(0),
        IM_PERMITTED_ACTION_SUBSCRIBE(1),
        IM_PERMITTED_ACTION_UNSUBSCRIBE(1<<1),
        IM_PERMITTED_ACTION_COMMIT_CONVERSATION(1<<2),
        IM_PERMITTED_ACTION_ADD_MEMBER_BY_UID(1<<3),
        IM_PERMITTED_ACTION_ADD_MEMBER_BY_EMAIL(1<<4),
        IM_PERMITTED_ACTION_REMOVE_MEMBER(1<<5),
        IM_PERMITTED_ACTION_SET_TITLE(1<<6),
        IM_PERMITTED_ACTION_SET_DESCRIPTION(1<<7),
        IM_PERMITTED_ACTION_SET_RECEIPTS(1<<8),
        IM_PERMITTED_ACTION_SEND_MESSAGE(1<<9),
        IM_PERMITTED_ACTION_PROMOTE_MEMBER(1<<10),
        IM_PERMITTED_ACTION_DEMOTE_MEMBER(1<<11),
        IM_PERMITTED_ACTION_SET_RECEIPTS_AND_SEND_MESSAGE(1<<12),
        IM_PERMITTED_ACTION_LEAVE_CONVERSATION(1<<13),
        IM_PERMITTED_ACTION_MUTE_CONVERSATION(1<<14),
        IM_PERMITTED_ACTION_UNMUTE_CONVERSATION(1<<15),
        IM_PERMITTED_ACTION_MAKE_PUBLIC(1<<16),
        IM_PERMITTED_ACTION_MAKE_PRIVATE(1<<17),
        IM_PERMITTED_ACTION_JOIN_CONVERSATION(1<<18),
        IM_PERMITTED_ACTION_MEET_NOW(1<<19),
        IM_PERMITTED_ACTION_ATTACHMENT_UPLOAD(1<<20),
        IM_PERMITTED_ACTION_AVATAR_UPLOAD(1<<21),
        IM_PERMITTED_ACTION_INVITE(1<<22),
        IM_PERMITTED_ACTION_BLOCK_CONVERSATION(1<<23),
        IM_PERMITTED_ACTION_MAKE_ADMIN_ONLY_BROADCAST(1<<24),
        IM_PERMITTED_ACTION_REMOVE_ADMIN_ONLY_BROADCAST(1<<25),
        IM_PERMITTED_ACTION_ARCHIVE(1<<26),
        IM_PERMITTED_ACTION_UNARCHIVE(1<<27);

        private final int val;

        IM_PERMITTED_ACTION(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Positions 0..27, one per IM_PERMITTED_ACTION mask; the count 28 is held by
     * IM_PERMITTED_ACTION_BITS instead of a MAX entry. SEND_MESSAGE is position 9, so its mask is
     * 1 << 9 = 512.
     */
    public enum ImPermittedActionBit {
        IM_PERMITTED_ACTION_BIT_SUBSCRIBE(0),
        IM_PERMITTED_ACTION_BIT_UNSUBSCRIBE(1),
        IM_PERMITTED_ACTION_BIT_COMMIT_CONVERSATION(2),
        IM_PERMITTED_ACTION_BIT_ADD_MEMBER_BY_UID(3),
        IM_PERMITTED_ACTION_BIT_ADD_MEMBER_BY_EMAIL(4),
        IM_PERMITTED_ACTION_BIT_REMOVE_MEMBER(5),
        IM_PERMITTED_ACTION_BIT_SET_TITLE(6),
        IM_PERMITTED_ACTION_BIT_SET_DESCRIPTION(7),
        IM_PERMITTED_ACTION_BIT_SET_RECEIPTS(8),
        IM_PERMITTED_ACTION_BIT_SEND_MESSAGE(9),
        IM_PERMITTED_ACTION_BIT_PROMOTE_MEMBER(10),
        IM_PERMITTED_ACTION_BIT_DEMOTE_MEMBER(11),
        IM_PERMITTED_ACTION_BIT_SET_RECEIPTS_AND_SEND_MESSAGE(12),
        IM_PERMITTED_ACTION_BIT_LEAVE_CONVERSATION(13),
        IM_PERMITTED_ACTION_BIT_MUTE_CONVERSATION(14),
        IM_PERMITTED_ACTION_BIT_UNMUTE_CONVERSATION(15),
        IM_PERMITTED_ACTION_BIT_MAKE_PUBLIC(16),
        IM_PERMITTED_ACTION_BIT_MAKE_PRIVATE(17),
        IM_PERMITTED_ACTION_BIT_JOIN_CONVERSATION(18),
        IM_PERMITTED_ACTION_BIT_MEET_NOW(19),
        IM_PERMITTED_ACTION_BIT_ATTACHMENT_UPLOAD(20),
        IM_PERMITTED_ACTION_BIT_AVATAR_UPLOAD(21),
        IM_PERMITTED_ACTION_BIT_INVITE(22),
        IM_PERMITTED_ACTION_BIT_BLOCK_CONVERSATION(23),
        IM_PERMITTED_ACTION_BIT_MAKE_ADMIN_ONLY_BROADCAST(24),
        IM_PERMITTED_ACTION_BIT_REMOVE_ADMIN_ONLY_BROADCAST(25),
        IM_PERMITTED_ACTION_BIT_ARCHIVE(26),
        IM_PERMITTED_ACTION_BIT_UNARCHIVE(27);

        private final int val;

        ImPermittedActionBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * UNKNOWN takes 0 and codes run to 14 with no MAX entry, so any number above 14 has no
     * constant.
     */
    public enum ImResponseErrorCode {
        UNKNOWN(0),
        ATTACHMENTS_DISABLED(1),
        QUOTA_EXCEEDED(2),
        ATTACHMENT_TOO_LARGE(3),
        CONVERSATION_GONE(4),
        USER_NOT_MEMBER_OF_CONVERSATION(5),
        ATTACHMENT_ID_NOT_VALID(6),
        MAX_ACTIVE_CONVERSATION_MEMBERS_EXCEEDED(7),
        MAX_ALL_TIME_CONVERSATION_MEMBERS_EXCEEDED(8),
        BLOCKED_BY_MEMBER(9),
        LAST_LOCAL_MEMBER(10),
        NOT_FEDERATED_INBOUND(11),
        NOT_FEDERATED_OUTBOUND(12),
        USER_NOT_FOUND(13),
        ALREADY_IN_REQUESTED_STATE(14);

        private final int val;

        ImResponseErrorCode(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * SUCCESS takes 0, so a zero status maps to success rather than to an unset value.
     */
    public enum ImResponseStatus {
        SUCCESS(0),
        FAILURE(1),
        RETRY(2);

        private final int val;

        ImResponseStatus(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Two fields, 0 and 1, with IM_SUBSCRIPTION_FIELD_MAX 2 as the count.
     */
    public enum ImSubscriptionField {
        IM_SUBSCRIPTION_FIELD_MISCELLANEOUS(0),
        IM_SUBSCRIPTION_FIELD_PRESENCE(1),
        IM_SUBSCRIPTION_FIELD_MAX(2);

        private final int val;

        ImSubscriptionField(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * UNKNOWN takes 0 and INVITE_REASON_MAX 5 follows the four named reasons 1..4.
     */
    public enum InviteReason {
        INVITE_REASON_UNKNOWN(0),
        INVITE_REASON_PERSONAL(1),
        INVITE_REASON_PASTA(2),
        INVITE_REASON_COMMUNICATE_WITH(3),
        INVITE_REASON_ADD_TO_IM_GROUP(4),
        INVITE_REASON_MAX(5);

        private final int val;

        InviteReason(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NONE takes 0 here and in LocalContentType below, yet the two enums number their other
     * entries independently.
     */
    public enum LocalContentAvailability {
        NONE(0),
        ACTIVE(1),
        ASLEEP(2);

        private final int val;

        LocalContentAvailability(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    public enum LocalContentType {
        NONE(0),
        HDMI_DVI(1),
        PRONTO(2);

        private final int val;

        LocalContentType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }


    /**
     * Codes 0..13 with MAX 14; entries whose names start with VIDEO_ take 3..7, 11, 12 and 13,
     * with MEASURING (8), MEASURING_WAITING (9) and MOBILE_NETWORK_DEPENDANT (10) in between, so
     * no single numeric range selects them all.
     */
    public enum MediaAvailability {
        UNKNOWN(0),
        NO_VIDEO_DEVICE(1),
        AUDIO_ONLY(2),
        VIDEO_POOR_NO_PC_SHARING(3),
        VIDEO_MEDIUM(4),
        VIDEO_GOOD(5),
        VIDEO_EXCELLENT(6),
        VIDEO_OVERRIDE_LIMIT(7),
        MEASURING(8),
        MEASURING_WAITING(9),
        MOBILE_NETWORK_DEPENDANT(10),
        VIDEO_AND_CONTENT_EXCELLENT(11),
        VIDEO_CPU_LIMITED(12),
        VIDEO_AND_CONTENT_FULL_HD(13),
        MAX(14);

        private final int val;

        MediaAvailability(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Sequential stream kinds 0..7 with MEDIA_STREAM_TYPE_NONE at 0 and MEDIA_STREAM_TYPE_MAX 8 as
     * the count.
     */
    public enum MediaStreamType {
        MEDIA_STREAM_TYPE_NONE(0),
        MEDIA_STREAM_TYPE_AUDIO(1),
        MEDIA_STREAM_TYPE_VIDEO(2),
        MEDIA_STREAM_TYPE_TEXT(3),
        MEDIA_STREAM_TYPE_APPLICATION(4),
        MEDIA_STREAM_TYPE_CONTROL(5),
        MEDIA_STREAM_TYPE_PC(6),
        MEDIA_STREAM_TYPE_BFCP(7),
        MEDIA_STREAM_TYPE_MAX(8);

        private final int val;

        MediaStreamType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }


    /**
     * Sparse codes: after 0..2 the values jump to 30, 32, 60, 61 and 90, so getVal() is not the
     * ordinal and an array sized by the eight constants can't be indexed by code.
     */
    public enum NotificationType {
        NONE(0),
        GENERIC_NOTIFICATION(1),
        SET_PHONE_INFO(2),
        CALL_INCOMING(30),
        CALL_NEW_MISSED(32),
        IM_NEW_MESSAGE(60),
        IM_READ_MESSAGE(61),
        CONFERENCE(90);

        private final int val;

        NotificationType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NULL (0) and ONHOOK (1) are different codes, so a zero field is not the same as on-hook.
     */
    public enum OffhookState {
        NULL(0),
        ONHOOK(1),
        HANDSET(2),
        HEADSET(3),
        SPEAKER(4);

        private final int val;

        OffhookState(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Seven codes 0..6 with no NULL or MAX entry; MICROPHONE takes 0, so zero names a real device
     * type.
     */
    public enum PeripheralDeviceType {
        MICROPHONE(0),
        SPEAKER(1),
        CAMERA(2),
        HDMI_CAMERA(3),
        CONTENT_INPUT(4),
        BARCO_BUTTON(5),
        VIDEO_OUTPUT(6);

        private final int val;

        PeripheralDeviceType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Masks 1..32 are 1 << the matching PhoneFeatureFlagBit position, and PHONE_FEATURE_FLAG_MAX
     * 64 = 1 << PHONE_FEATURE_FLAG_BIT_MAX (6); a set with AUDIO_FEC and CONGESTION_AVOIDANCE is 8
     * | 16 = 24.
     */
    public enum PHONE_FEATURE_FLAG {
        PHONE_FEATURE_FLAG_NULL(0),
        PHONE_FEATURE_FLAG_CLOUD_CONTROLLED_SELFVIEW(1),
        PHONE_FEATURE_FLAG_2_INCOMING_CALLS(2),
        PHONE_FEATURE_FLAG_FIRMWARE_BACKGROUND_DOWNLOAD(4),
        PHONE_FEATURE_FLAG_AUDIO_FEC(8),
        PHONE_FEATURE_FLAG_CONGESTION_AVOIDANCE(16),
        PHONE_FEATURE_FLAG_SUPPORTS_DUOLOGUE_HINT(32),
        PHONE_FEATURE_FLAG_MAX(64);

        private final int val;

        PHONE_FEATURE_FLAG(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * PHONE_CONF_SCHEDULER_ANY takes 0, so a zero field maps to ANY rather than to a specific
     * scheduler.
     */
    public enum PhoneConfSchedulerType {
        PHONE_CONF_SCHEDULER_ANY(0),
        PHONE_CONF_SCHEDULER_O365(1),
        PHONE_CONF_SCHEDULER_OUTLOOK_EXCHANGE(2),
        PHONE_CONF_SCHEDULER_GOOGLE(3);

        private final int val;

        PhoneConfSchedulerType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Positions 0..4 for PhoneConnectionFlags with PHONE_CONNECTION_FLAG_BIT_MAX 5 as the count.
     */
    public enum PhoneConnectionFlagBit {
        PHONE_CONNECTION_FLAG_BIT_DID_FAST_SIGNIN(0),
        PHONE_CONNECTION_FLAG_BIT_DID_FAST_OPEN(1),
        PHONE_CONNECTION_FLAG_BIT_TLS_SESSION_RESUMED(2),
        PHONE_CONNECTION_FLAG_BIT_IS_FIRST_CONNECTION(3),
        PHONE_CONNECTION_FLAG_BIT_VIA_HTTP_CONNECT_PROXY(4),
        PHONE_CONNECTION_FLAG_BIT_MAX(5);

        private final int val;

        PhoneConnectionFlagBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Each flag is 1 << its PhoneConnectionFlagBit position (VIA_HTTP_CONNECT_PROXY 0x10 = 1<<4);
     * no constant has the value 0, so a connection with no flag set has no entry to map to.
     */
    public enum PhoneConnectionFlags {
        DID_FAST_SIGNIN(0x01),
        DID_FAST_OPEN(0x02),
        TLS_SESSION_RESUMED(0x04),
        IS_FIRST_CONNECTION(0x08),
        VIA_HTTP_CONNECT_PROXY(0x10);

        private final int val;

        PhoneConnectionFlags(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Hex codes 0x00..0x15 in declaration order with MAX 0x16 (22); link kinds interleave by
     * number, e.g. HSPAP 0x12 sits between WIFI_11N 0x11 and WIFI_11A 0x13, so no range covers one
     * kind.
     */
    public enum PhoneConnectionSubType {
        UNKNOWN(0x00),
        GPRS(0x01),
        EDGE(0x02),
        WCDMA(0x03),
        HSDPA(0x04),
        HSUPA(0x05),
        CDMA1X(0x06),
        CDMAEVDOR0(0x07),
        CDMAEVDORA(0x08),
        CDMAEVDORB(0x09),
        EHRPD(0x0a),
        LTE(0x0b),
        ETH_10MB(0x0c),
        ETH_100MB(0x0d),
        ETH_1000MB(0x0e),
        WIFI_11B(0x0f),
        WIFI_11G(0x10),
        WIFI_11N(0x11),
        HSPAP(0x12),
        WIFI_11A(0x13),
        WIFI_11AC(0x14),
        NOT_AVAILABLE(0x15),
        MAX(0x16);

        private final int val;

        PhoneConnectionSubType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * UNKNOWN (0) and NOT_AVAILABLE (5) are separate codes; MAX 6 counts the entries before it.
     */
    public enum PhoneConnectionType {
        UNKNOWN(0x00),
        ETHERNET(0x01),
        WIFI(0x02),
        MOBILE(0x03),
        BLUETOOTH(0x04),
        NOT_AVAILABLE(0x05),
        MAX(0x06);

        private final int val;

        PhoneConnectionType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    public enum PhoneFeatureFlagBit {
        PHONE_FEATURE_FLAG_BIT_CLOUD_CONTROLLED_SELFVIEW(0),
        PHONE_FEATURE_FLAG_BIT_2_INCOMING_CALLS(1),
        PHONE_FEATURE_FLAG_BIT_FIRMWARE_BACKGROUND_DOWNLOAD(2),
        PHONE_FEATURE_FLAG_BIT_AUDIO_FEC(3),
        PHONE_FEATURE_FLAG_BIT_CONGESTION_AVOIDANCE(4),
        PHONE_FEATURE_FLAG_BIT_SUPPORTS_DUOLOGUE_HINT(5),
        PHONE_FEATURE_FLAG_BIT_MAX(6);

        private final int val;

        PhoneFeatureFlagBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NONE takes 0 and MAX 6 follows the five statuses 1..5.
     */
    public enum PhoneStatus {
        NONE(0),
        NORMAL(1),
        UNAVAILABLE(2),
        IM_ACTIVE(3),
        IM_TYPING(4),
        CROSSGRADER(5),
        MAX(6);

        private final int val;

        PhoneStatus(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NULL takes 0, the four states take 1..4 and MAX is 5.
     */
    public enum PolicingState {
        NULL(0),
        UNLIMITED(1),
        TIME_LIMITED_FREE(2),
        TIME_LIMITED_FREE_ENDING_SOON(3),
        TIME_LIMITED_FREE_ENDING_IMMINENTLY(4),
        MAX(5);

        private final int val;

        PolicingState(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * UNKNOWN 0 carries no bit; IDLE 1 through IM_ACTIVE 0x200 are each 1 << the matching
     * PresenceEnumBit position, so a presence word is their OR, e.g. INCALL | IM_ONLINE = 8 |
     * 0x100 = 0x108.
     */
    public enum Presence {
        UNKNOWN(0),
        IDLE(1),
        DND(2),
        CALL_FORWARD(4),
        INCALL(8),
        DISCONNECTED(16),
        NOTIFIABLE(32),
        IM_AVAILABLE(0x40),
        IM_NOTIFIABLE(0x80),
        IM_ONLINE(0x100),
        IM_ACTIVE(0x200),
        /**
         * 0x3DF is 0x1F | 0x40 | 0x80 | 0x100 | 0x200: the nine bits IDLE through DISCONNECTED
         * plus the four IM_ bits, leaving out NOTIFIABLE (0x20); e.g. 0x128 & 0x3DF = 0x108, which
         * drops NOTIFIABLE.
         */
        IM_MASK(0x3DF),
        /**
         * Covers the low 16 bits, which include every bit defined above (the highest is IM_ACTIVE,
         * bit 9) and six more.
         */
        MASK_ALL(0xFFFF);

        private final int val;

        Presence(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Positions 0..9; PRESENCE_BIT_IDLE at 0 gives 1 << 0 = 1 = Presence.IDLE, and
     * Presence.UNKNOWN (0) has no position.
     */
    public enum PresenceEnumBit {
        PRESENCE_BIT_IDLE(0x00),
        PRESENCE_BIT_DND(0x01),
        PRESENCE_BIT_CALL_FORWARD(0x02),
        PRESENCE_BIT_INCALL(0x03),
        PRESENCE_BIT_DISCONNECTED(0x04),
        PRESENCE_BIT_NOTIFIABLE(0x05),
        PRESENCE_BIT_IM_AVAILABLE(0x06),
        PRESENCE_BIT_IM_NOTIFIABLE(0x07),
        PRESENCE_BIT_IM_ONLINE(0x08),
        PRESENCE_BIT_IM_ACTIVE(0x09);

        private final int val;

        PresenceEnumBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NULL takes 0, the INCOMING_ entries take 1..3, the OUTGOING_ entries 4..6 and MAX is 7, so
     * direction can be read from the range.
     */
    public enum RecentCallOutcome {
        NULL(0),
        INCOMING_UNANSWERED(1),
        INCOMING_ANSWERED_HERE(2),
        INCOMING_ANSWERED_ELSEWHERE(3),
        OUTGOING_NOT_CONNECTED(4),
        OUTGOING_UNANSWERED(5),
        OUTGOING_ANSWERED(6),
        MAX(7);

        private final int val;

        RecentCallOutcome(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Positions 0..4 for ScheduledConfFlags with no MAX entry.
     */
    public enum ScheduledConfFlagBit {
        SCHEDULED_CONF_FLAG_BIT_OUTSIDE_ORG(0),
        SCHEDULED_CONF_FLAG_BIT_REPEATING(1),
        SCHEDULED_CONF_FLAG_BIT_OVERRIDDEN_OCCURRENCE(2),
        SCHEDULED_CONF_FLAG_BIT_PRIVATE(3),
        SCHEDULED_CONF_FLAG_BIT_MEET_NOW(4);

        private final int val;

        ScheduledConfFlagBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * EMPTY 0 plus masks 0x01..0x10, each 1 << the same-named ScheduledConfFlagBit position; a set
     * with REPEATING and PRIVATE is 0x02 | 0x08 = 0x0A.
     */
    public enum ScheduledConfFlags {
        EMPTY(0),
        OUTSIDE_ORG(0x01),
        REPEATING(0x02),
        OVERRIDDEN_OCCURRENCE(0x04),
        PRIVATE(0x08),
        MEET_NOW(0x10);

        private final int val;

        ScheduledConfFlags(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    public enum ScheduledConfMode {
        SCHEDULED_CONF_MODE_NORMAL(0),
        SCHEDULED_CONF_MODE_SPOTLIGHT(1);

        private final int val;

        ScheduledConfMode(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NULL takes 0 and MAX 6 follows ENDED 5.
     */
    public enum ScheduledConfState {
        NULL(0),
        NORMAL(1),
        SOON(2),
        NOW(3),
        NOW_QUIET(4),
        ENDED(5),
        MAX(6);

        private final int val;

        ScheduledConfState(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * SCHEDULED_CONF_TYPE_NULL takes 0 and SCHEDULED_CONF_TYPE_MAX 7 counts the entries before it.
     */
    public enum ScheduledConfType {
        SCHEDULED_CONF_TYPE_NULL(0),
        SCHEDULED_CONF_TYPE_ROOM_BOOKING(1),
        SCHEDULED_CONF_TYPE_TORRETIA(2),
        SCHEDULED_CONF_TYPE_LYNC(3),
        SCHEDULED_CONF_TYPE_TEAMS(4),
        SCHEDULED_CONF_TYPE_BLUETOOTH(5),
        SCHEDULED_CONF_TYPE_PRONTO(6),
        SCHEDULED_CONF_TYPE_MAX(7);

        private final int val;

        ScheduledConfType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    public enum SenseSource {
        SENSE_SOURCE_BLUETOOTH(0),
        SENSE_SOURCE_PRONTO(1),
        SENSE_SOURCE_MAX(2);

        private final int val;

        SenseSource(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * 13 is one more than ImConversationFlags' highest shift (12); a flag added at 1<<13 needs
     * this raised to 14.
     */
    public static final int IM_CONVERSATION_FLAG_BITS = 13;   // Maximum 13 flags (set in ImConversationFlags)
    /**
     * ImMemberFlags' highest shift is FEDERATED_INBOUND at 1<<19, so positions 0..19 are in use.
     */
    public static final int IM_MEMBER_FLAG_BITS       = 20;   // Maximum 20 flags (set in ImMemberFlags)
    /**
     * Equals ImPermittedActionBit's highest position (27) plus one.
     */
    public static final int IM_PERMITTED_ACTION_BITS  = 28;   // Maximum 28 actions (set in IM_PERMITTED_ACTION)
    /**
     * Matches CallPermittedActionBit.ACTION_BIT_MAX (12); CallPermittedActions' highest mask 0x800
     * is 1 << 11.
     */
    public static final int CALL_PERMITTED_ACTIONS_BITS  = 12;   // Maximum 12 actions (set in CallPermittedActions)

    /**
     * Four states 0x00..0x03 with no MAX; ABSENT takes 0, so a zero field maps to it.
     */
    public enum VideoInputState {
        ABSENT(0x00),
        INVALID(0x01),
        ASLEEP(0x02),
        CONNECTED(0x03);

        private final int val;

        VideoInputState(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    public enum VideoInputType {
        ANALOG(0x00),
        DIGITAL(0x01),
        BARCO_BUTTON(0x02);

        private final int val;

        VideoInputType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Positions 0..2 with WIRELESS_FEATURE_FLAG_BIT_MAX 3; a set built from them as 1 << position
     * gives AIRPLAY | MIRACAST = 1 | 4 = 5.
     */
    public enum WirelessFeatureFlagBit {
        WIRELESS_FEATURE_FLAG_BIT_AIRPLAY(0),
        WIRELESS_FEATURE_FLAG_BIT_CHROMECAST(1),
        WIRELESS_FEATURE_FLAG_BIT_MIRACAST(2),
        WIRELESS_FEATURE_FLAG_BIT_MAX(3);

        private final int val;

        WirelessFeatureFlagBit(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Codes 0..15 with MAX 16; USER takes 0, so a zero field maps to USER rather than to UNKNOWN,
     * which is 5.
     */
    public enum ContactEntityType {
        USER(0),
        PSTN(1),
        ROOM(2),
        IM_GROUP(3),
        OTHER(4),
        UNKNOWN(5),
        DIRECTORY(6),
        DIALHINT_PSTN(7),
        DIALHINT_OTHER(8),
        PERSONAL_CONTACT(9),
        CONFERENCE(10),
        DIALHINT_CONFERENCE(11),
        UNREGISTERED(12),
        DIALHINT_DUOLOGUE(13),
        USER_ANONYMOUS_ORG(14),
        USER_DISABLED_OR_DELETED(15),
        MAX(16);

        private final int val;

        ContactEntityType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }


    /**
     * AUDIO_ONLY takes 0 and UNKNOWN is 2, so a zero value maps to audio only, not to unknown.
     */
    public enum RecentCallMediaStatus {
        AUDIO_ONLY(0x00),
        VIDEO(0x01),
        UNKNOWN(0x02);

        private final int val;

        RecentCallMediaStatus(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * NONE takes 0 and MAX 4 follows HUNT_GROUP 3.
     */
    public enum RedirectReason {
        NONE(0x00),
        TRANSFER(0x01),
        FORWARD(0x02),
        HUNT_GROUP(0x03),
        MAX(0x04);

        private final int val;

        RedirectReason(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }


    /**
     * Three codes with no MAX; DUOLOGUE takes 0, so a zero field maps to a duologue.
     */
    public enum ImConversationType {
        DUOLOGUE(0),
        GROUP(1),
        CHANNEL(2);

        private final int val;

        ImConversationType(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }

    /**
     * Twenty single-bit flags, CREATOR 1<<0 to FEDERATED_INBOUND 1<<19, with EMPTY 0. No Bit enum
     * pairs with it, so a position comes from Integer.numberOfTrailingZeros(flag.getVal()), e.g.
     * ARCHIVED 1<<13 = 8192 gives 13.
     */
    public enum ImMemberFlags {
        EMPTY(0),
        CREATOR(1),
        ADMIN(1<<1),
        ACTIVE(1<<2),
        SELF(1<<3),
        MUTED(1<<4),
        ACTIVE_AT_COMMIT(1<<5),
        REMOTE(1<<6),
        TYPING(1<<7),
        MISSED_CALL(1<<8),
        ENABLED(1<<9),
        HIDDEN(1<<10),
        DISABLED(1<<11),
        FEDERATED_OUTBOUND(1<<12),
        ARCHIVED(1<<13),
        UNREAD(1<<14),
        PENDING_ACCEPTANCE(1<<15),
        BLOCKED_OTHER(1<<16),
        BLOCKED_BY_OTHER_SIDE(1<<17),
        UNSTRANDED(1<<18),
        FEDERATED_INBOUND(1<<19);

        private final int val;

        ImMemberFlags(int val) { this.val = val; }
        public int getVal() { return this.val; }
    }
}
