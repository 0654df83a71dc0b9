/*
 * Stand-in for comScore's InstrumentedActivity, written from this project's callers
 * (SplashActivity, FotoDetailActivity, VideoPlayer). Not the library's code. A plain Activity:
 * it measures nothing.
 */
package com.comscore.instrumentation;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
