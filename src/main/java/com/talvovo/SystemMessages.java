/*
 * Static helpers that show centred short toasts, a dialog for adding a reason with a family tree
 * spinner, and a yes/no confirmation.
 */
package com.talvovo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.talvovo.activities.MainActivity;
import com.talvovo.ui.comparision.pull_list.FamilyTreeSpinnerAdapter;
import com.talvovo.ui.comparision.pull_list.ReasonForm;

public class SystemMessages {

	/**
	 * The text argument is a string resource id, not literal text.
	 */
	public static void showToast(final Context context, final int text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showAddReasonDialog(final MainActivity activity, final ReasonForm reasonForm, final Handler.Callback callback) {

		LayoutInflater inflater = activity.getLayoutInflater();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
		builder.setTitle(null);
		View dialogView = inflater.inflate(R.layout.dialog_family_tree, null);

		builder
		.setView(dialogView)
		.setPositiveButton(R.string.submitButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                // Submit passes a null message to the callback before closing; Cancel only closes
                // the dialog.
                callback.handleMessage(null);
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		Spinner spi = (Spinner) dialogView.findViewById(R.id.familyTreeSpinner);
		// The spinner lists the family tree taken from the reason form's list adapter, and
		// selections are reported back to the reason form as the listener.
		spi.setAdapter(new FamilyTreeSpinnerAdapter(activity,
				R.layout.family_tree, reasonForm.getListView().getAdapter().getFamilyTree()));
		spi.setOnItemSelectedListener(reasonForm);


		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void showConfirmDialog(Context context, int stringId, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		dialog.setMessage(context.getString(stringId));
		// Both buttons share one listener, which tells them apart by the button argument it
		// receives.
		dialog.setNegativeButton(context.getString(R.string.no),  listener);
		dialog.setPositiveButton(context.getString(R.string.yes), listener);
		// Not cancelable, so the dialog can only be closed by choosing yes or no.
		dialog.setCancelable(false);

		dialog.show(); 


	}
}
