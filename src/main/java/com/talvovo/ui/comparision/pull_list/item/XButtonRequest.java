/*
 * Serves as a base for reason-row actions behind a single delete-style button. Subclasses supply
 * sendRequest and handleResponse, which are empty here. A subclass shows a yes/no dialog through
 * showConfirmDialog, passing one of the two listeners, and a yes answer calls sendRequest.
 * initView must run before showButton or hideButton, which use the view it finds.
 */
package com.talvovo.ui.comparision.pull_list.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvovo.R;

public abstract class XButtonRequest extends ReasonRequest<JsonObject> {

    public TextView deleteButton;

    public void initView(View mainView) {
        deleteButton = (TextView) mainView.findViewById(R.id.deleteButton);
    }

    public XButtonRequest(Context activity) {
        super(activity);
    }

    @Override
    protected void handleResponse() {
    }

    @Override
    protected void sendRequest() {

    }

    DialogInterface.OnClickListener flagReasonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button is handled; "no" matches no case, so the dialog just
            // closes.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    sendRequest();
                    break;
            }
        }
    };

    DialogInterface.OnClickListener deleteReasonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    sendRequest();
                    break;
            }
        }
    };

    protected void showConfirmDialog(int messageCode, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        // One listener serves both buttons, and the dialog cannot be cancelled by back or an
        // outside tap, so the user must answer yes or no.
        builder.setMessage(activity.getString(messageCode))
                .setNegativeButton(activity.getString(R.string.no), listener)
                .setPositiveButton(activity.getString(R.string.yes), listener)
                .setCancelable(false)
                .show();
    }

    protected void showButton() {
        deleteButton.setVisibility(View.VISIBLE);
    }

    protected void hideButton() {
        deleteButton.setVisibility(View.INVISIBLE);
    }

}
