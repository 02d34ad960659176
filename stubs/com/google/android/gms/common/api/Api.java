// Stand-in for Google Play services' Api: no Play services app exists here; an Api only names what a
// GoogleApiClient is built for (Nearby.MESSAGES_API).
package com.google.android.gms.common.api;

public class Api<O> {
}
