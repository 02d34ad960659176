/*
 * Callback interface with one method, invoked to signal that a people sync has finished.
 */
package com.valletec.match.matchtemplate.common;

public interface IPeopleSyncComplete {
    void onPeopleSyncComplete();
}
