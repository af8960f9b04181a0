package com.torretia.breeze2.ui.fragments;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.decor.data.IMMemberData;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.decor.response.IMMembers;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.ui.dialog.DialogBuilder;

/**
 * Base of the fragments that show one IM conversation, its messages or its members. It keeps the
 * latest conversation details and answers what the rows' adapters ask about them.
 */
public abstract class BaseMembersScroller extends FragmentBase {

    // Latest details, null until the first ones arrive.
    protected IMConversationDetail imConversation;

    protected void setConversation(IMConversationDetail details) {
        imConversation = details;
    }

    /**
     * The conversation ID, empty until details have arrived.
     */
    public String getConvID() {
        return imConversation == null ? "" : imConversation.conversation_id;
    }

    public boolean isAdmin() {
        // False until details arrive, so no remove item is offered before then.
        return imConversation != null && imConversation.hasSelfMemberFlag(MessageTypes.ImMemberFlags.ADMIN);
    }

    /**
     * Asks before leaving the conversation. The last member from this organisation is warned that
     * leaving closes the group, and only then is the engine told to leave anyway.
     */
    public void askLeaveConversation(final boolean lastInternalMember) {
        DialogBuilder builder = new DialogBuilder(getContext(), "leave_conversation");
        builder.setTitle(R.string.group_leave_title);
        builder.setMessage(lastInternalMember ? R.string.group_leave_lastInternal_text : R.string.group_leave_text);
        builder.setPositiveButton(R.string.group_leave_button, (dialog, which) -> {
            // getConvID is read when the button is pressed, so it uses the details current then,
            // empty if none have arrived.
            log("Leaving conversation " + getConvID());
            ECAPICommands.get().actionIMMemberLeaveConversation(getConvID(), lastInternalMember);
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    /**
     * The menu of the member last picked (a row of the members list, or a sender's avatar in the
     * messages): an admin may remove anyone else from the group.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        IMMemberData member = getSelectedMemberData();
        // No menu for a missing selection, for oneself, for non-admins or in a one-to-one
        // conversation. The menu then keeps only what the superclass added.
        if (member == null || member.hasFlag(MessageTypes.ImMemberFlags.SELF) || !isAdmin() || isDuologue())
            return;
        menu.setHeaderTitle(member.ecapiData.name);
        menu.add(Menu.NONE, R.id.member_menu_remove, Menu.NONE, R.string.group_member_remove);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.member_menu_remove)
            return super.onContextItemSelected(item);
        // Removes by the selected member's index, so that index must still match the member the
        // menu was opened for.
        ECAPICommands.get().actionIMMemberRemoveByIndex(getConvID(), getSelectedMemberIndex());
        return true;
    }

    /**
     * True for the messages list, false for the members list.
     */
    public abstract boolean isConvView();

    public abstract boolean isDuologue();

    public abstract IMConversationDetail getConversationDetail();

    public abstract IMMembers getIMMembers();

    public abstract IMMemberData getSelectedMemberData();

    public abstract long getSelectedMemberIndex();
}
