package com.valletec.match.matchtemplate.common;

/**
 * Generic listener that sends back an Object through onCall().
 */
public interface CallbackListener {

    /**
     * The argument may be null; finishEditingNotes passes null.
     */
    void onCall(Object object);

}
