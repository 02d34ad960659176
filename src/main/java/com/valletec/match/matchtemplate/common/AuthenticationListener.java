/*
 * Callbacks for the sign-in flow, one pair per stage: sign-in, fetching registrations, fetching
 * subscriptions and fetching conferences. Each success has a matching error or empty case that
 * carries a message.
 */
package com.valletec.match.matchtemplate.common;

import java.util.ArrayList;

public interface AuthenticationListener {
    public void onSignInSuccess(int userId);

    public void onSignInError(String message);

    public void onRegistrationsFetchSuccess(ArrayList registrations);

    public void onRegistrationsFetchError(String message);

    public void onSubscriptionsAvailable(ArrayList subscriptions);

    public void onSubscriptionsEmpty(String message);

    public void onConferencesFetchSuccess();

    public void onConferencesFetchError(String message);
}
