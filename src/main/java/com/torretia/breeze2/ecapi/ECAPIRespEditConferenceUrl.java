/*
 * Response handled entirely by ECAPIRespStringBase; it adds no fields or parsing of its own.
 */
package com.torretia.breeze2.ecapi;

public class ECAPIRespEditConferenceUrl extends ECAPIRespStringBase {
}
