/*
 * Shows a screen while a staged update installs. It finishes at once if AutoUpdate.installStaged
 * returns false, and on each resume it finishes after Installer sets launched, resetting that
 * flag.
 */
package fr.ixtedor.collections;

import android.app.Activity;
import android.os.Bundle;

public class InstallActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!AutoUpdate.installStaged(this)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Installer.onResume(this);
        if (Installer.launched) {
            Installer.launched = false;
            finish();
        }
    }
}
