/*
 * Stand-in for the push service SDK's InstrumentedActivity (the SDK is not served by a package
 * registry). A plain Activity: the real one only adds the SDK's activity statistics.
 */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
