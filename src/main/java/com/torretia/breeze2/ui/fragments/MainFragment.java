package com.torretia.breeze2.ui.fragments;

/**
 * Base class for the main fragments, e.g. conversations and meetings.
 * resetUI returns the fragment's view to its initial state.
 */
public abstract class MainFragment extends FragmentBase {
    /**
     * Called to return the fragment's view to its initial state.
     */
    abstract public void resetUI();
}
