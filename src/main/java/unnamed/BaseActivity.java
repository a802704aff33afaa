package unnamed;

import android.app.Activity;

/**
 * The app's base activity; MainActivity adds the app's own calls.
 */
public abstract class BaseActivity extends Activity {
}
