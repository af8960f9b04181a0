package com.torretia.breeze2.ui.fragments

/**
 * 86400 seconds; the same value is kept in FutureMeetingDetails.
 */
private const val DAY_LENGTH_SECS = (24 * 60 * 60).toLong()       // Also in FutureMeetingDetails
