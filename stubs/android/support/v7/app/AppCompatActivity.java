/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry serves as a
 * jar: a plain Activity, nothing more.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
