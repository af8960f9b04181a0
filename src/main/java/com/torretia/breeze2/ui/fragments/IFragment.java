/*
 * Callbacks a fragment receives for phone-state changes and ECAPI readiness.
 */
package com.torretia.breeze2.ui.fragments;

import com.torretia.breeze2.ecapi.decor.StateDecorator;

public interface IFragment
{
   void updateState(StateDecorator phoneState);
   void onEcapiReady();
   
}
