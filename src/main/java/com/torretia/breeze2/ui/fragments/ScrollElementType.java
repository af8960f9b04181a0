package com.torretia.breeze2.ui.fragments;

/**
 * Used to identify the different elements in a scrolling elements list
 */
enum ScrollElementType {
  /**
   * HEADER and FOOTER bound the list; the rest fill the middle.
   */
  HEADER,
  EXTERNAL_MEMBER_COUNT,
  INTERNAL_MEMBER_COUNT,
  MEMBER,
  FOOTER,
  ;

}
