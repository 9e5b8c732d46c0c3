/*
 * Base for a server request tied to one reason in a list, with T as the type of the parsed reply.
 * Subclasses build and send the request in sendRequest and pass it the FutureCallback from
 * callback(). On completion, an exception goes to showError; otherwise the result is stored in
 * response and handleResponse reads it. The reason and adapter are public fields set through the
 * setters, and must be in place before a request is sent.
 */
package com.talvovo.ui.comparision.pull_list.item;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.koushikdutta.async.future.FutureCallback;
import com.talvovo.R;
import com.talvovo.SystemMessages;
import com.talvovo.activities.MainActivity;
import com.talvovo.models.comparison.Reason;
import com.talvovo.ui.comparision.pull_list.ReasonArrayAdapter;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public abstract class ReasonRequest<T>{

    protected static final String TAG = "ReasonCallback";

    public Reason reason;
    public ReasonArrayAdapter reasonArrayAdapter;
    protected T response;
    protected MainActivity activity;

    public ReasonRequest(Context context){
        activity = (MainActivity) context;
    }

    /**
     * A missing host, as when offline, gets the no-internet toast; every other error gets the
     * generic one.
     */
    protected void showError(Exception e){
        if (e instanceof UnknownHostException)
            SystemMessages.showToast(activity, R.string.noInternet);
        else {
            SystemMessages.showToast(activity, R.string.unknownError);
        }
    }

    protected abstract void handleResponse();
    protected abstract void sendRequest();

    /**
     * Logs an engaged event tagged with the action type, such as deleted or flagged, then ends the
     * timed engaged event.
     */
    protected void logEngagedAnalytics(String type){
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        FlurryAgent.logEvent("engaged", params);
        FlurryAgent.endTimedEvent("engaged");
    }

    public FutureCallback<T> callback(){
        return new FutureCallback<T>() {
            @Override
            public void onCompleted(Exception e, T result) {
                Log.i(TAG, "response: "+ result);
                if (e != null)
                    showError(e);
                else{
                    // response is written before handleResponse runs, because handleResponse takes
                    // no argument and reads this field.
                    response = result;
                    handleResponse();
                }

            }
        };
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public void setReasonArrayAdapter(ReasonArrayAdapter reasonArrayAdapter) {
        this.reasonArrayAdapter = reasonArrayAdapter;
    }
}
