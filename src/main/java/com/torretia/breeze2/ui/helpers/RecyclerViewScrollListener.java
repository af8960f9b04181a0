/*
 * Tracks the visible item range of a vertical RecyclerView laid out by a LinearLayoutManager and
 * passes scroll events on to registered IScroll listeners. setLayoutManager must run before the
 * first scroll callback or update, because onScrolled reads positions through it. Each pass
 * compares fresh positions with the stored ones, notifies listeners, and then stores the fresh
 * values.
 */
package com.torretia.breeze2.ui.helpers;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torretia.breeze2.service.Logger;

import java.util.ArrayList;
import java.util.Collection;

public class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {


    private LinearLayoutManager llm;
    private Collection<IScroll> listeners = new ArrayList<>(2);

    private int firstCompletelyVisibleIndex = -1;
    private int lastCompletelyVisibleIndex = -1;
    private int firstVisibleIndex = -1;
    private int lastVisibleIndex = -1;


    /**
     * Only a LinearLayoutManager or a subclass is accepted, because of the cast.
     */
    public void setLayoutManager(RecyclerView.LayoutManager layoutMan) {
        llm = (LinearLayoutManager)layoutMan;
    }

    @Override
    public void onScrollStateChanged(RecyclerView rv, int newState) {
        Logger.get().log(3, getClass().getName(), "Scroll state changed to " + newState);
        for (IScroll listener : listeners) {
            listener.onScrollStateChanged(newState);
        }
    }

    /**
     * Reruns the position check with zero deltas, so listeners learn about range changes caused by
     * data or layout rather than by scrolling.
     */
    public void update(RecyclerView rv){
        onScrolled(rv, 0, 0);
    }

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy) {
        int firstVisible = llm.findFirstVisibleItemPosition();
        int lastVisible = llm.findLastVisibleItemPosition();
        int firstCompletelyVisible = llm.findFirstCompletelyVisibleItemPosition();
        int lastCompletelyVisible = llm.findLastCompletelyVisibleItemPosition();
        // Pixels left below the viewport: a range of 2000, extent of 800 and offset of 900 gives
        // 300.
        int scrollRemaining = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent() - rv.computeVerticalScrollOffset();
        boolean atBottom = !rv.canScrollVertically(1);
        boolean visChanged = firstVisibleIndex != firstVisible || lastVisibleIndex != lastVisible;

        for (IScroll listener : listeners) {
            // hasNewerItems is true whenever the last visible index changed, in either direction.
            // The fields still hold the previous pass here, so the getters return the old values.
            listener.onScroll(dy, scrollRemaining, rv.computeVerticalScrollExtent(), lastVisible != lastVisibleIndex, atBottom);
            if (visChanged) {
                listener.onFirstVisUpdated(firstVisible, lastVisible);
            }
        }

        lastVisibleIndex = lastVisible;
        firstVisibleIndex = firstVisible;
        firstCompletelyVisibleIndex = firstCompletelyVisible;
        lastCompletelyVisibleIndex = lastCompletelyVisible;
    }

    public void addListener(IScroll listener) {
        listeners.add(listener);
    }

    public int getLastVisibleIndex() {
        return lastVisibleIndex;
    }

    public int getFirstVisibleIndex() {
        return firstVisibleIndex;
    }

    public int getFirstCompletelyVisibleIndex() {
        return firstCompletelyVisibleIndex;
    }

    public int getLastCompletelyVisibleIndex() {
        return lastCompletelyVisibleIndex;
    }

    /**
     * The fields start at -1, and findLastVisibleItemPosition returns -1 when no item is shown.
     */
    public boolean isValid() {
        return lastVisibleIndex >= 0;
    }

    public interface IScroll {
        void onScrollStateChanged(int newState);

        void onScroll(int dy, int scrollRemaining, int scrollExtent, boolean hasNewerItems, boolean atBottom);

        void onFirstVisUpdated(int firstVis, int lastVis);
    }
}
