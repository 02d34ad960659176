/*
 * Declares an adapter class that has no fields or methods.
 */
package com.valletec.match.matchtemplate.adapters;

public class ConferenceSessionAttendeeListAdapter {}
