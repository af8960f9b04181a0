package com.torretia.breeze2.ui.fragments;

import android.content.Context;

import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.helpers.sheets.CallSideSheetController;

/**
 * A fragment shown in the in-call side sheet.
 */
public abstract class CallSheetFragment extends FragmentBase {
    private InCall parent;

    /** The InCall activity this fragment is attached to, or null when detached. */
    InCall getParent() {
        return parent;
    }

    /** Subclasses should implement this. */
    public abstract void setAlpha(double alpha);

    /** Subclasses can implement this to do anything they need to do when attached to the side sheet. */
    public <T extends CallSheetFragment> void onSetup(CallSideSheetController<T> controller) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("Attaching to " + context);
        // The context must be the InCall activity; attaching anywhere else fails with a
        // ClassCastException.
        parent = (InCall) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so callers must expect null from getParent() afterwards.
        parent = null;
    }
}
