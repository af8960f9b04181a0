package com.torretia.breeze2.ui.activities;

/**
 * Opened by BaseInner over a screen that finds the phone no longer provisioned. Like Start, it
 * waits for the provisioning page and opens the screen for it; unlike Start, it is not the base of
 * the main task.
 */
public class StartWait extends Start {
}
