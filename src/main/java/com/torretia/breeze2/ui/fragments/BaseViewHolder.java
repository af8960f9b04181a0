package com.torretia.breeze2.ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Common base of the rows of the dial-in numbers list (header, numbers, footer).
 */
abstract class BaseViewHolder extends RecyclerView.ViewHolder {
  /**
   * Holds no state of its own; each row type keeps its own views.
   */
  BaseViewHolder(View itemView) {
    super(itemView);
  }
}
