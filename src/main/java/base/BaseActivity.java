/*
 * Shared parent for the screens, holding one flag a subclass sets while a system screen it opened
 * has not answered yet.
 */
package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {
    /** True once this screen has sent the user to a system screen (device admin) and awaits the answer. */
    protected boolean adminRequestPending;

    protected void setAdminRequestPending(boolean pending) {
        adminRequestPending = pending;
    }
}
