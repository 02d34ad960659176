/*
 * Launcher activity that takes all its behavior unchanged from the splash screen activity.
 */
package com.valletec.match.mediterraneanresortandhotelrealestateforum;

import com.valletec.match.matchtemplate.activities.SplashScreenActivity;

public class MainActivity extends SplashScreenActivity {
}
