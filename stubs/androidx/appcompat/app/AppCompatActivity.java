// Stand-in for androidx.appcompat's AppCompatActivity, which the registries here don't serve: a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Only Activity's members here, unlike androidx's FragmentActivity-based class.
 */
public class AppCompatActivity extends Activity {
}
