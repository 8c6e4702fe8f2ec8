/*
 * Stand-in for the support library's DialogFragment, which no registry serves: a fragment with no
 * view of its own that shows the Dialog it creates while it is started.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    private Dialog mDialog;

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(0, this, tag).commit();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog == null) {
            mDialog = onCreateDialog(null);
        }
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null) {
            mDialog.hide();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
