/*
 * Offers setContext, which accepts a Context and changes no state.
 */
package com.valletec.match.matchtemplate.common;

import android.content.Context;

public class FlipAnimation {

    public void setContext(Context context) {
    }

}
