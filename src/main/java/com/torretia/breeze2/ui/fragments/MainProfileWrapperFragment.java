/*
 * Hosts a MainProfileFragment as a child fragment inside a scrolling layout, and scrolls that
 * container back to the top when the UI is reset. A new child is created on every onCreateView and
 * placed into the layout's contact placeholder.
 */
package com.torretia.breeze2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentTransaction;

import com.torretia.breeze2.R;

public class MainProfileWrapperFragment extends MainFragment {
  private ScrollView scrollView;
  private MainProfileFragment fragment;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    scrollView = (ScrollView) inflater.inflate(R.layout.fragment_main_profile, container, false);
    final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.placeholder_contact, fragment = new MainProfileFragment());
    transaction.commit();
    return scrollView;
  }

  @Override public void resetUI() {
    // The scroll view is null until onCreateView has run, so a reset before then does nothing.
    if (scrollView != null) { scrollView.fullScroll(View.FOCUS_UP); }
  }
}
