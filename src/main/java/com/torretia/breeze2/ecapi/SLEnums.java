package com.torretia.breeze2.ecapi;

abstract public class SLEnums
{
	/**
	 * Page size, in items, for paged requests.
	 */
	public final static int PAGE = 20;
	
	
	/**
	 * Ordinal order may matter if these values are exchanged by position, so append rather than
	 * reorder.
	 */
	public enum DEBUG_TUNNEL_IMPLEMENTATION
	{
		DEFAULT,
		CLASSIC,
		NEW,
	}
	
	/**
	 * Values appear to be matched by ordinal, so the order must stay fixed and new layouts go
	 * before VIDEOMONITOR_LAYOUT_MAX.
	 */
	public enum VM_PCOMMS_LAYOUT
	{
		VIDEOMONITOR_LAYOUT_OFF	,// disabled (comms only)
		VIDEOMONITOR_LAYOUT_SELF_VIEW,// self view of PC's camera
		VIDEOMONITOR_LAYOUT_VIDEO,//full screen remote video
		VIDEOMONITOR_LAYOUT_LOCAL_PC,// full screen PC share, no remote video
		VIDEOMONITOR_LAYOUT_SHARED_PC,// full screen PC share, remote video as PiP
		VIDEOMONITOR_LAYOUT_NO_REMOTE_VIDEO,// remote comms but no remote video still don't ask for video though
		VIDEOMONITOR_LAYOUT_NO_REMOTE_PC,// remote comms but no remote pc still don't ask for video though
		VIDEOMONITOR_LAYOUT_DEBUG,	// For PC developer to debug
		VIDEOMONITOR_LAYOUT_FILLER_SCREEN,// Slot screen
		VIDEOMONITOR_LAYOUT_REMOTE_MUTE,// Remote mute message
		VIDEOMONITOR_LAYOUT_NO_REMOTE_BOTH,// remote connected, neither remote video nor remote pc
		VIDEOMONITOR_LAYOUT_SCHEDULED_CONF,// Meeting room scheduled conference
		VIDEOMONITOR_LAYOUT_SCHEDULED_CONF_NOW,// Meeting room 'join in progress' conference
		VIDEOMONITOR_LAYOUT_HIDDEN,	// Call has ended; wait until we receive the idle reason for user notification
		VIDEOMONITOR_LAYOUT_CONF_VIDEO,// Like video, but in the context of a conf
		VIDEOMONITOR_LAYOUT_SLEEP,	// just the sleep frame
		VIDEOMONITOR_LAYOUT_VIDEO_ACTIVE_SPEAKER,//full screen remote video with active speaker
		VIDEOMONITOR_LAYOUT_AVATAR,	// Same as NO_REMOTE_VIDEO but draw an avatar image for the remote party
		VIDEOMONITOR_LAYOUT_HOLD,	// We are on a call that is on hold
		VIDEOMONITOR_LAYOUT_LOBBY,	// Remote party is in the lobby waiting to be admitted to the call
		VIDEOMONITOR_LAYOUT_BLANK,	// Mostly for the sake of completeness
		VIDEOMONITOR_LAYOUT_IDLE,	// A "From" string, but nothing more (really for completeness, never used)
		VIDEOMONITOR_LAYOUT_MAX
	}
	
	/**
	 * Each reason is a distinct bit, so several can be combined into one int; for example
	 * USER|CLOUD is 1|8 = 9.
	 */
	public enum MUTE_REASON
	{
		USER			(1),
		NO_DEVICE		(1 << 1),
		PHONE_AUDIO		(1 << 2),
		CLOUD			(1 << 3),
		CONFERENCE		(1 << 4),
		APP_BACKGROUNDED	(1 << 5),
		APP_PROXIMITY	(1 << 6),
		APP_SHARING		(1 << 7),
		;
		
		final public int mask;
		MUTE_REASON(int mask)
		{
			this.mask = mask;
		}
	}
	
	public enum ANDROID_MICROPHONE
	{
		ENABLED ("Android microphone"),
		NULL ("Android null microphone"),
		;
		
		final public String id;
		
		ANDROID_MICROPHONE(String id)
		{
			this.id = id;
		}
	}
	
	/**
	 * Ordinal order must not change if it is used to map numeric error codes onto these values.
	 */
	public enum ACTION_ERROR {
		ACTION_ERROR_SUCCESS				,/* Action has been completed successfully */
		ACTION_ERROR_GENERIC				,/* Something went wrong but I don't know what */
		ACTION_ERROR_MISSING_ACTION		,/* Message was missing the action key in its JSON */
		ACTION_ERROR_UNKNOWN_ACTION		,/* Message contained a string in action but I don't recognise it */
		ACTION_ERROR_MISSING_ARGUMENT		,/* Action requires an argument, but none is specified */
		ACTION_ERROR_ARGUMENT_WRONG_TYPE	,/* An argument was of the wrong type */
		ACTION_ERROR_ARGUMENT_TOO_LONG	,/* An argument is larger than we care to accept */
		ACTION_ERROR_INVALID_STATE		,/* Something is wrong with internal invariants */
		ACTION_ERROR_INVALID_ARGUMENT		,/* An argument is there, the correct type, but invalid */
		ACTION_ERROR_EVSIP				,/* Evolve's SIP stack reported a problem with the action */
		ACTION_ERROR_RESPONSE_TOO_LONG	,/* Response string would be too long */
		ACTION_ERROR_CANCELLED			,/* Action was cancelled before it completed */
		ACTION_ERROR_TIMEOUT				,/* Action has taken too long to complete */
		ACTION_ERROR_NETWORK				,/* Action failed during networking operation */
	}
	
	public enum SearchMode
	{
		OMNISEARCH,
		ADD_TO_GROUP,
		ADD_TO_GROUP_XORG,
		JOIN_GROUP,
		NEW_CALL,
		NEW_CHAT,
		ATTACHMENT_SEND,
		FORWARD_MESSAGE,
	}
	
	/**
	 * Pairs the keyword sent in the request with the cache slot its response is stored under.
	 */
	public enum IMSearchType
	{
		ALL ("all", ECAPIRequestCache.ResponseType.IMConversations),
		FAVOURITES ("favourites", ECAPIRequestCache.ResponseType.IMConversationsFavorites),
		ARCHIVED ("archived", ECAPIRequestCache.ResponseType.IMConversationsArchived),
		CALLS ("calls", ECAPIRequestCache.ResponseType.RecentCalls),
		BLOCKED ("blocked", ECAPIRequestCache.ResponseType.IMConversationsBlocked),
		;

		final String ecapiKeyword;
		final ECAPIRequestCache.ResponseType responseType;


		IMSearchType(String keyword, ECAPIRequestCache.ResponseType responseType)
		{
			ecapiKeyword = keyword;
			this.responseType = responseType;
		}
	}
}
