/*
 * A progress dialog whose static show factory always displays the loading string resource.
 * Cancelling it also resets AsyncTaskAPI.taskCount to zero, and dismiss catches
 * IllegalArgumentException.
 */
package opensource;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.belnovio.android.R;

/**
 * ProgressHUD dialog
 *
 */
public class ProgressHUD extends ProgressDialog {

    public ProgressHUD(Context context) {
        super(context);
    }

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * This empty override ignores focus changes on the dialog window.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Creates and shows a ProgressHUD with the standard loading text; the
     * message argument is not used.
     *
     * @return Dialog
     */
    public static ProgressHUD show(Context context, CharSequence message,
                                   boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        System.gc();
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.setMessage(context.getString(R.string.loading));
        dialog.setCancelable(cancelable);
        dialog.setIndeterminate(indeterminate);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();

        return dialog;
    }

    @Override
    public void cancel() {
        // The reset comes before super.cancel, which triggers the cancel listener, so the shared
        // task counter is already zero when that listener runs.
        AsyncTaskAPI.taskCount = 0;
        super.cancel();
    }

    @Override
    public void dismiss() {
        // The platform throws IllegalArgumentException when the dialog's window is no longer
        // attached, for example after its activity has gone; that case is only logged.
        try {

            Log.d("Progress", "dismiss clicked");
            super.dismiss();

        } catch (IllegalArgumentException e) {
            Log.d("IllegalArgumentException", "dismiss failed");
        }

    }

    @Override
    public void hide() {
        Log.d("Progress", "hide clicked");
        super.hide();
    }

}
