/*
 * Contract for IM search hits, exposing an ID and an index.
 */
package com.torretia.breeze2.ecapi;

public interface ECAPIIMSearchResult {
    long getID();
    long getIndex();
}
