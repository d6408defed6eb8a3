/*
 * Creates a new Dialog with the platform Theme_Dialog style and returns it unshown and without
 * content.
 */
package opensource;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Factory for a plain dialog-themed Dialog.
 *
 */
public class CustomDialog {

    public static enum CUSTOM_DIALOG_TYPE {
        CUSTOM_DIALOG_TYPE_ONE_BUTTOM,
        CUSTOM_DIALOG_TYPE_TWO_BUTTOM
    }

    public static Dialog CustomDialog(Context context, View.OnClickListener listener, String message, CUSTOM_DIALOG_TYPE type) {
        // A fresh dialog is built on every call, and the caller must show it.
        final Dialog dlg = new Dialog(context, android.R.style.Theme_Dialog);

        return dlg;
    }
}
