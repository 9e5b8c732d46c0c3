/*
 * Handles flagging a reason the current user did not add. setListener binds the row's button to a
 * confirmation dialog. sendRequest opens a Facebook session and, unless login was cancelled, POSTs
 * the reason and source details to the flag endpoint. The reply reaches handleResponse through the
 * inherited callback and only produces a toast.
 */
package com.talvovo.ui.comparision.pull_list.item;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.talvovo.Config;
import com.talvovo.R;
import com.talvovo.SystemMessages;
import com.talvovo.fedex.FacebookAuth;

public class FlagRequest extends XButtonRequest{
    public View.OnClickListener onFlagButtonListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            SystemMessages.showConfirmDialog(activity, R.string.flagReasonDialog, flagReasonListener);
        }
    };

    public FlagRequest(Context context) {
        super(context);
    }

    @Override
    protected void handleResponse() {
        // A body code of 200 means the reason was flagged; any other code shows the generic error
        // toast.
        if (response.get("code").getAsInt()== 200)
            SystemMessages.showToast(activity, R.string.successfullyFlagged);
        else
            SystemMessages.showToast(activity, R.string.unknownError);
    }

    @Override
    public void sendRequest() {
        FacebookAuth.getInstance().openSession(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // session state 2 means no usable session
                if (msg.getData().getInt("state") == Config.CANCEL_LOG_IN)
                    return false;

                // Unlike a delete, the rival is sent as the source's URL name, and the display
                // name goes separately as sourceName.
                JsonObject json = new JsonObject();
                json.addProperty("reasonName", reason.getName());
                json.addProperty("rival", reason.getSource().getName_url());
                json.addProperty("country-code", Config.getCountryCode());
                json.addProperty("sourceName", reason.getSource().getName());
                json.addProperty("appType", "android");

                logEngagedAnalytics("flagged");
                Ion.with(activity)
                        .load("POST", Config.FLAG_URL)
                        .setHeader("Cookie", FacebookAuth.getInstance().getSessionCookie()).setJsonObjectBody(json).asJsonObject().setCallback(callback());
                return false;
            }
        });
    }

    /**
     * Binds the inherited deleteButton to the flag dialog instead of the delete one.
     */
    protected void setListener(){
        deleteButton.setOnClickListener(onFlagButtonListener);
    }
}
