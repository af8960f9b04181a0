package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIRequestCache;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;

/**
 * The adapter for moving list of currently selected contacts in a search
 */

class SearchSelectionAdapter extends RecyclerView.Adapter<SearchSelectionAdapter.ViewHolder> {
    SearchSelection owner;
    LayoutInflater inflater;
    IMMembers imMembers;

    String convID;

    boolean hasSelfBeenFound = false;

    /*=======================
     * Constructor
     *======================*/
    SearchSelectionAdapter(SearchSelection own) {
        owner = own;

        // The constructor needs a value, so the empty string is only a placeholder until the first
        // resultsUpdated call.
        imMembers = new IMMembers(""); //Constructor needs a value so give it empty string

        inflater = ((LayoutInflater) owner.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));


        // Stable ids come from the member index in getItemId, which lets RecyclerView keep row
        // views across updates.
        setHasStableIds(true);
    }

    /*=======================
     * Interactions
     *======================*/

    /** User has pressed on x button */
    private void onElementClick(long index) {
        // Removal needs a known conversation; clicks before the first update do nothing.
        if (convID == null || convID.isEmpty()) {
            return;
        }

        // -1 is the id getItemId gives for a missing member, so it is never sent as a removal.
        if (index == -1L) {
            return;
        }

        ECAPICommands.get().actionIMMemberRemoveByIndex(convID, index);
    }

    /*=======================
     * System Updates
     *======================*/

    /** The list of members associated with the current conversation has been updated */
    public void resultsUpdated(IMMembers newIMMembers) {
        //Here the IMMembers is refreshed from the cache ensuring it is the most up to date
        //Finally notify listeners that the data set has been updated
        convID = newIMMembers.convID;
        // The cached copy replaces the one passed in; if the cache has no entry, imMembers becomes
        // null and getItemCount will throw.
        imMembers = (IMMembers) ECAPIRequestCache.get().getData(ECAPIRequestCache.ResponseType.IMMembers, newIMMembers.convID);
        notifyDataSetChanged();
    }

    /*====================
     * Overridden Methods
     *===================*/

    @NonNull
    @Override
    public SearchSelectionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.element_search_selection, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(SearchSelectionAdapter.ViewHolder holder, final int position) {
        IMMemberData theMember;
        // Skip the self member, shifting this position by one when self sits at or before it
        hasSelfBeenFound = false;
        for (int i = 0; i <= position && !hasSelfBeenFound; i++) {
            hasSelfBeenFound = imMembers.getSorted(i).hasFlag(MessageTypes.ImMemberFlags.SELF);
        }
        theMember = imMembers.getSorted(hasSelfBeenFound ? position + 1 : position);

        holder.updateFromData(theMember);

        // The flag is recomputed on every bind; it is also cleared after the last row.
        if(position == getItemCount() - 1){
            hasSelfBeenFound = false;
        }
    }

    @Override
    public int getItemCount() {
        // One fewer than the active members, because the self member is never shown. For 4 active
        // members, 3 rows.
        return imMembers.getCountActive() - 1;
    }

    /*====================
     * ViewHolder
     *===================*/

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final SearchSelectionAdapter adapter;
        private final TextView nameView;
        private long index;

        public ViewHolder(View v, SearchSelectionAdapter adap) {
            super(v);

            adapter = adap;

            nameView = (TextView) v.findViewById(R.id.search_selection_name);

            View selectionView = v.findViewById(R.id.search_selection_remove);
            selectionView.setOnClickListener(this);
        }

        /*=======================
         * Interactions
         *======================*/

        @Override
        public void onClick(View v) {
            Logger.get().logAction(this.getClass(), Logger.USER_ACTION.PRESSED, v.getId(), ApplicationBreeze2.getCurrentContext(), index);

            adapter.onElementClick(index);
        }

        public void updateFromData(IMMemberData theMember) {
            String displayName = theMember.ecapiData.name;

            nameView.setText(displayName);

            index = theMember.ecapiData.index;
        }
    }

    /*=======================
     * Overridden functions
     *======================*/
    @Override
    public long getItemId(int position) {
        // Ids use the unshifted sorted position, unlike onBindViewHolder, which skips self.
        if (position < imMembers.getCountActive()) {
            if (imMembers.getSorted(position) != null) {
                return imMembers.getSorted(position).ecapiData.index;
            }
        }
        return -1L;
    }
}
