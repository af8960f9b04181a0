/*
 * Shows the members of one conversation as a horizontal list and tells the host activity how many
 * there are. The conversation id comes from the fragment arguments. Each state update compares the
 * conversation's change sequence with the last one seen and asks the member cache again when it
 * differs. The cache answer then refills the adapter, and the adapter's item count goes to the
 * host.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;

/**
 * Strip of the people already added to the group being built, each with a button that takes
 * them out again. The host is told how many there are (self not counted) so it can hide the strip
 * while it is empty.
 */
public class SearchSelection extends FragmentBase implements ECAPIRespCache.OnECAPICacheListener<IMMembers> {
    /**
     * Bundle key that create stores the conversation id under, read back in onCreate.
     */
    private static final String argConvID = "searchSelectionConvID";

    public interface OnSelectionListener {
        void onSelectionCount(int count);
    }

    private final ECAPIRespCache.CommandIMMembersAll<IMMembers> cacheMembers = new ECAPIRespCache.CommandIMMembersAll<>();
    private SearchSelectionAdapter mAdapter;
    private OnSelectionListener mListener;
    private String convID = "";
    /**
     * -1 makes the first state update with the conversation in it fetch the members.
     */
    private long changeSeq = -1;

    public static SearchSelection create(String convID) {
        SearchSelection fragment = new SearchSelection();
        Bundle args = new Bundle();
        args.putString(argConvID, convID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without the argument convID stays empty, and updateState then never fetches
            // anything.
            convID = getArguments().getString(argConvID, "");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that lacks onSelectionCount fails here at attach time instead of later.
        if (context instanceof OnSelectionListener) {
            mListener = (OnSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSelectionListener");
        }
        // Built in onAttach, which runs before onCreateView, so the RecyclerView always gets an
        // adapter.
        mAdapter = new SearchSelectionAdapter(this);
        // Released again by cleanup in onDetach.
        cacheMembers.listenerRegister(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cleanup(cacheMembers, this);
        // onCacheUpdated checks for null, so a late cache answer after detach updates only the
        // adapter.
        mListener = null;
    }

    /**
     * Members are fetched again whenever the conversation's change sequence moves, which it does
     * on each add and remove.
     */
    @Override
    public void updateState(StateDecorator newPhoneState) {
        super.updateState(newPhoneState);
        if (convID.isEmpty()) {
            return;
        }
        // Null while the state has no such conversation; changeSeq is then left alone, so the
        // fetch happens once the conversation appears.
        ECAPIPhoneState.IM.Conversation conv = phoneState.getIMConversation(convID);
        // For example, with changeSeq -1 and change_seq 5 a request goes out; a later update still
        // at 5 sends none.
        if (conv != null && conv.change_seq != changeSeq) {
            changeSeq = conv.change_seq;
            cacheMembers.makeRequest(convID, 0);
        }
    }

    @Override
    public void onCacheUpdated(IMMembers members) {
        // Members of any other conversation are ignored.
        if (members == null || !convID.equals(members.convID)) {
            return;
        }
        log("Selection updated: " + members.getCountActive() + " active");
        mAdapter.resultsUpdated(members);
        if (mListener != null) {
            // The count is read after resultsUpdated, so it reflects the new members.
            mListener.onSelectionCount(mAdapter.getItemCount());
        }
    }
}
