// Stand-in for appcompat-v7's AppCompatActivity, which no registry serves:
// a plain Activity, as much as the app uses.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
