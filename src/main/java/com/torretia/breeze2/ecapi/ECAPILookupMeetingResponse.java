/*
 * Response for a meeting lookup; all parsing is inherited from ECAPIRespStringBase.
 */
package com.torretia.breeze2.ecapi;

public class ECAPILookupMeetingResponse extends ECAPIRespStringBase {
}
