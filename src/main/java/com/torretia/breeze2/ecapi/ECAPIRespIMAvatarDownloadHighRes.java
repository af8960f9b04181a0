/*
 * Response whose content is handled wholly by ECAPIRespStringBase; it declares nothing of its own.
 */
package com.torretia.breeze2.ecapi;

public class ECAPIRespIMAvatarDownloadHighRes extends ECAPIRespStringBase {
}
