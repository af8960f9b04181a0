/*
 * Reuses ECAPIRespStringBase unchanged; the class adds no fields or parsing.
 */
package com.torretia.breeze2.ecapi

class ECAPIRespUpgradeBilling : ECAPIRespStringBase() {
}
