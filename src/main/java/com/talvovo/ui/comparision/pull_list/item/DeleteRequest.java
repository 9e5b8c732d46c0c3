/*
 * Handles deleting a reason from a list row. setListener makes the row's button open a
 * confirmation dialog. sendRequest opens a Facebook session, POSTs the reason and its rival to the
 * delete endpoint with the session cookie, and routes the reply through the inherited callback
 * into handleResponse. A code of 200 in the JSON body removes the reason from the adapter's rival
 * and refreshes the list; any other code only shows a toast. checkPermission first asks the
 * server, then offers either deletion or flagging.
 */
package com.talvovo.ui.comparision.pull_list.item;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.talvovo.Config;
import com.talvovo.R;
import com.talvovo.SystemMessages;
import com.talvovo.fedex.FacebookAuth;
import com.talvovo.models.comparison.Reason;

public class DeleteRequest extends XButtonRequest {

    /**
     * Asks for confirmation with deleteReasonListener before anything is sent.
     */
    public View.OnClickListener onDeleteButtonListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            SystemMessages.showConfirmDialog(activity, R.string.deleteReasonDialog, deleteReasonListener);
        }
    };

    public DeleteRequest(Context context) {
        super(context);
    }

    /**
     * Removes the reason from the rival's own list by equality, then notifies the adapter so the
     * row disappears. Nothing changes unless the reason is in that rival's list.
     */
    private void deleteReason(Reason reason) {
        reasonArrayAdapter.getRival().getReasons().remove(reason);
        reasonArrayAdapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse() {
        // Success is read from the body's code field, not from the HTTP status.
        if (response.get("code").getAsInt()== 200)
        {
            SystemMessages.showToast(activity, R.string.successfullyDeleted);
            deleteReason(reason);
        } else
            SystemMessages.showToast(activity, R.string.cantDeleteAnymore);
    }

    @Override
    public void sendRequest() {
        FacebookAuth.getInstance().openSession(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // The body names the reason as prop and its source as rival, plus the country code
                // and app type.
                JsonObject json = new JsonObject();
                json.addProperty("prop", reason.getName());
                json.addProperty("rival", reason.getSource().getName());
                json.addProperty("country-code", Config.getCountryCode());
                json.addProperty("appType", "android");


                logEngagedAnalytics("deleted");
                Ion.with(activity)
                        .load("POST", Config.DELETE_URL)
                        .setHeader("Cookie", FacebookAuth.getInstance().getSessionCookie())
                        .setJsonObjectBody(json).asJsonObject().setCallback(callback());

                // Returning false reports the session message as not handled by this callback.
                return false;
            }
        });
    }

    protected void setListener(){
        deleteButton.setOnClickListener(onDeleteButtonListener);
    }

    /**
     * Asks the server whether the current user may delete this reason before choosing a dialog.
     * The URL appends the names and escapes only spaces. For example, reason Battery life and
     * rival Big Phone give PERMISSION_URL + Battery%20life&rival=Big%20Phone.
     */
    private void checkPermission(){
        FacebookAuth.getInstance().openSession(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String url = Config.PERMISSION_URL + reason.getName() +
                        "&rival=" + reasonArrayAdapter.getRival().getName();
                url = url.replace(" ", "%20");
                Log.i(TAG, "reasonname: "+ reason.getName());
                Log.i(TAG, "rivalname: "+ reasonArrayAdapter.getRival().getName());
                Log.i(TAG, "url: " + url );
                Ion.with(activity)
                        .load("GET", url)
                        .setHeader("Cookie", FacebookAuth.getInstance().getSessionCookie()).
                        asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if(e != null)
                                    Log.i(TAG, e.toString());
                                Log.i(TAG, "result: " + result);
                                // The delete dialog appears only when deletable and hasPermission
                                // are both true; otherwise the user is offered flagging.
                                if ( (result.get("deletable").getAsBoolean()) &&
                                        (result.get("hasPermission").getAsBoolean()) ){
                                    SystemMessages.showConfirmDialog(activity, R.string.deleteReasonDialog, deleteReasonListener);
                                } else {
                                    FlagRequest flagRequest = new FlagRequest(activity);
                                    flagRequest.setReason(reason);
                                    flagRequest.setReasonArrayAdapter(reasonArrayAdapter);
                                    SystemMessages.showConfirmDialog(activity, R.string.flagReasonDialog, flagReasonListener);

                                }
                            }
                        });
                return false;
            }
        });
    }

}
