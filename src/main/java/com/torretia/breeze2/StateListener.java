/*
 * Receives each phone state that StateTracker accepts and broadcasts.
 */
package com.torretia.breeze2;

import com.torretia.breeze2.ecapi.decor.StateDecorator;

public interface StateListener {
    void updateState(StateDecorator state);
}
