/*
 * Two-method callback for a task's outcome, each receiving an untyped result or error object.
 */
package com.valletec.match.matchtemplate.common;

public interface ITaskListener {
    void onFinishedListener(Object obj);
    void onErrorListener(Object obj);
}
