/*
 * Shows an update prompt whose message and download URL come from the fragment arguments
 * "updateMessage" and "url". The positive button starts the download through startDownload and
 * closes the dialog, while the negative button only closes it.
 */
package net.quarania.android.updater;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import net.quarania.android.R;

public class UpdateDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.update_available));
        // getArguments must have been set with both keys before the dialog is shown; it is read
        // again when the positive button is clicked.
        builder.setMessage(getArguments().getString("updateMessage"))
                .setPositiveButton(getString(R.string.dialogPositiveButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startDownload(getActivity(), getArguments().getString("url"));
                        UpdateDialogFragment.this.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialogNegativeButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UpdateDialogFragment.this.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Static, so callers can start an update download without showing the dialog. The URL travels
     * under the "url" extra that DownloadService reads, and the toast appears at once rather than
     * when the download ends.
     */
    public static void startDownload(Context ctx, String url) {
        Intent i = new Intent(ctx, DownloadService.class);
        i.putExtra("url", url);
        ctx.startService(i);
        Toast.makeText(ctx, ctx.getString(R.string.downloading), Toast.LENGTH_SHORT).show();
    }
}
