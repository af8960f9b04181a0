package com.torretia.breeze2.ui.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.fragments.MainIMSearchBase;

import java.util.EnumMap;

/**
 * The tab bar at the bottom of MainView: one tab per page, with count badges and the "basic"
 * lozenge on the account tab.
 */
public class BottomNavigationBar implements View.OnClickListener {
    /**
     * Preferences stores the selected page by ordinal, so new pages go at the end.
     */
    public enum Page {
        ACCOUNT(R.id.main_nav_account),
        MEETINGS(R.id.main_nav_meetings),
        CALLS(R.id.main_nav_calls),
        RECENTS(R.id.main_nav_recents),
        FAVORITES(R.id.main_nav_favorites);

        Page(int tabID) {
            this.tabID = tabID;
        }

        /**
         * View id of the tab in the activity layout.
         */
        final int tabID;
    }

    public static final Page DEFAULT_TAB = Page.RECENTS;

    public interface Callback {
        /**
         * @param oldPage null when no page was shown before
         */
        void onSetPage(Page oldPage, Page newPage);

        /**
         * The page on show was picked again.
         */
        void onResetPage(Page currentPage);
    }

    private final Callback cb;
    private final EnumMap<Page, View> tabs = new EnumMap<>(Page.class);
    private final TextView badgeMeetings;
    private final TextView badgeCalls;
    private final TextView badgeRecents;
    private final TextView badgeFavorites;
    private final View basicLozenge;
    /**
     * null until the first setPage, which then passes null as oldPage.
     */
    private Page currentPage;

    public BottomNavigationBar(Activity activity, Callback cb) {
        this.cb = cb;
        for (Page p : Page.values()) {
            // Every Page needs its tab in the activity's layout; a missing one makes
            // setOnClickListener throw.
            View tab = activity.findViewById(p.tabID);
            tab.setOnClickListener(this);
            tabs.put(p, tab);
        }
        badgeMeetings = activity.findViewById(R.id.main_nav_meetings_badge);
        badgeCalls = activity.findViewById(R.id.main_nav_calls_badge);
        badgeRecents = activity.findViewById(R.id.main_nav_recents_badge);
        badgeFavorites = activity.findViewById(R.id.main_nav_favorites_badge);
        basicLozenge = activity.findViewById(R.id.main_nav_account_basic);
    }

    public static boolean isConferencesPage(Page page) {
        return page == Page.MEETINGS;
    }

    public static boolean isCallsPage(Page page) {
        return page == Page.CALLS;
    }

    public static boolean isAccountPage(Page page) {
        return page == Page.ACCOUNT;
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    /**
     * @param userInitiated true for a tab tap or a notification the user followed: asking for the
     *                      page already on show then resets it, as a second tap does
     */
    public void setPage(Page page, boolean userInitiated) {
        // The same page never reselects tabs or calls onSetPage.
        if (page == currentPage) {
            if (userInitiated) {
                cb.onResetPage(page);
            }
            return;
        }
        Page oldPage = currentPage;
        // Set before the callback, so getCurrentPage inside onSetPage already returns the new
        // page.
        currentPage = page;
        for (Page p : Page.values()) {
            // Exactly one tab is selected afterwards.
            tabs.get(p).setSelected(p == page);
        }
        cb.onSetPage(oldPage, page);
    }

    public void hasMissedCalls(int count) {
        setBadge(badgeCalls, count);
    }

    public void hasUnreadMessages(int count) {
        setBadge(badgeRecents, count);
    }

    public void hasUnreadMessagesFavs(int count) {
        setBadge(badgeFavorites, count);
    }

    public void hasConferences(int count) {
        setBadge(badgeMeetings, count);
    }

    public void upgradeAvailable(boolean available) {
        basicLozenge.setVisibility(available ? View.VISIBLE : View.GONE);
    }

    private void setBadge(TextView badge, int count) {
        badge.setText(MainIMSearchBase.formatCount(count));
        // A count of zero or less hides the badge.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        Logger.get().logAction(getClass(), Logger.USER_ACTION.PRESSED, v.getId());
        for (Page p : Page.values()) {
            // Views are compared by identity; clicks from anything but a tab are only logged.
            if (tabs.get(p) == v) {
                setPage(p, true);
                return;
            }
        }
    }
}
