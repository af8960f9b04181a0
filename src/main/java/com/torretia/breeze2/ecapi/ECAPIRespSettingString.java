/*
 * Reuses ECAPIRespStringBase unchanged, so its result is the single synthesizedString value.
 */
package com.torretia.breeze2.ecapi;

public class ECAPIRespSettingString extends ECAPIRespStringBase
{
}
