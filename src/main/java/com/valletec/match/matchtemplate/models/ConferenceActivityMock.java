/*
 * Adds nothing to ConferenceSessionMock and has only the implicit no-argument constructor.
 */
package com.valletec.match.matchtemplate.models;

public class ConferenceActivityMock extends ConferenceSessionMock {

}
