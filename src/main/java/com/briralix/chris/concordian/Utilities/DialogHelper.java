/*
 * Builds an OK/Cancel alert in DialogTheme for the given context and reports the pressed button to
 * a listener.
 */
package com.briralix.chris.concordian.Utilities;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.briralix.chris.concordian.R;

/**
 * Shows the app's confirmation dialogs.
 */
public class DialogHelper {
    private final Context context;

    private DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a new helper on every call; nothing is shared between calls.
     */
    public static DialogHelper getInstance(Context context) {
        return new DialogHelper(context);
    }

    /**
     * The listener must not be null, as either button calls it; closing the dialog with back calls
     * neither confirm nor cancel.
     */
    public void showConfirmDialog(String title, String message, final ConfirmDialogListener listener) {
        new AlertDialog.Builder(context, R.style.DialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.confirm();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancel();
                    }
                })
                .show();
    }

    /**
     * One of these two methods is called per button press.
     */
    public interface ConfirmDialogListener {
        void confirm();

        void cancel();
    }
}
