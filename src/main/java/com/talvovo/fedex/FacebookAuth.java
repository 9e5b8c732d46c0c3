/*
 * Keeps one process-wide Facebook login state and, once the Facebook SDK reports an opened
 * session, trades its access token with the app's auth endpoint for a user id, display name and
 * session cookie. setActivity must be called before openSession or openActiveSession, because that
 * activity is handed to the SDK, the alert dialog and the Ion request. openSession opens with the
 * login UI and reports to a Handler.Callback through an int stored under "state";
 * openActiveSession opens silently and reports nothing. Both lead to loadUserData, which runs the
 * Graph "me" request, POSTs to Config.AUTH_URL and stores the answer in the fields the getters
 * read.
 */
package com.talvovo.fedex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.talvovo.Config;

import java.util.HashMap;
import java.util.Map;

public class FacebookAuth {

    private static final String TAG = "FacebookAuth";
    /**
     * Created on the first getInstance call; every caller then shares the same fields.
     */
    private static FacebookAuth instance;

    private String userProfileImageURL;
    private String sessionCookie;
    private String userID;
    private String userName;
    private String userEmail;

    /**
     * Context for the Facebook SDK, the no-connection dialog and Ion; null until setActivity is
     * called.
     */
    private FragmentActivity activity;

    private FacebookAuth() {
    }

    public static FacebookAuth getInstance() {
        if(instance == null) {
            instance = new FacebookAuth();
        }
        return instance;
    }

    /**
     * Opens only from cached Facebook credentials (allowLoginUI false), so no login screen
     * appears; on OPENED it loads user data with no callback, and any other state or an exception
     * is only logged.
     */
    public void openActiveSession() {
        Session.openActiveSession(activity, false, new Session.StatusCallback() {

            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                if (exception != null) {
                    exception.printStackTrace();
                    return;
                }
                if (state == SessionState.OPENED) {
                    Log.i(TAG, "openactiveSession loadUserData without callback");
                    loadUserData(session);
                } else {
                    Log.w(TAG, "facebook open active session failed: " + state);
                }
            }
        });
    }

    /**
     * Puts the state code in a Message's Bundle under the key "state" and calls handleMessage
     * directly on the current thread instead of posting through a Handler. For example, a
     * cancelled login produces a message whose data holds state = Config.CANCEL_LOG_IN.
     */
    private void sendCallback(final Handler.Callback callback, final int state) {
        Bundle data = new Bundle();
        Message m = new Message();
        data.putInt("state", state);
        m.setData(data);
        callback.handleMessage(m);
    }

    public void setActivity(final FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows the Facebook login UI only when there is no open active session; otherwise the
     * callback gets Config.ALREADY_LOGGED_IN at once. A null callback is allowed and just receives
     * nothing on any path.
     */
    public void openSession(final Handler.Callback callback) {

        Session session = Session.getActiveSession();
        if (!(session != null && session.isOpened())) {
            Log.i(TAG, "open new session");
            Session.openActiveSession(activity, true, new Session.StatusCallback() {


            @Override
            public void call(final Session session, SessionState state, Exception exception) {

                // A user-cancelled login is reported to the caller and kept apart from other
                // errors, which show a dialog instead.
                if (exception instanceof FacebookOperationCanceledException) {
                    if (callback != null) {
                        sendCallback(callback, Config.CANCEL_LOG_IN);
                    }
                    return;
                }

                // Any other SDK exception is shown as a connectivity failure; the caller's
                // callback gets no message in this case.
                if (exception != null) {
                    Log.i(TAG, "not logged in vote: " + exception.toString());

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
                    builder.setMessage("No Internet Connection")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                    return;
                }

                // States other than OPENED send nothing to the callback; the status callback can
                // fire again as the session state changes.
                if (state == SessionState.OPENED) {
                    Log.i(TAG, "openSession callback: " + callback);
                    loadUserData(session, callback);
                } else {
                    Log.w(TAG, "open active session failed: " + state);
                }
            }
        });
        } else {

            if (callback != null) {
                sendCallback(callback, Config.ALREADY_LOGGED_IN);
            }
        }

    }

    /**
     * Refreshes the stored profile without notifying anyone.
     */
    public void loadUserData(final Session session) {
        loadUserData(session, null);
    }


    /**
     * Two chained async steps: the Graph "me" request yields the Facebook user id, then the access
     * token, app type "android" and that id are POSTed as JSON to Config.AUTH_URL. Only an HTTP
     * 200 whose body has both "userID" and "name" updates the fields and, when a callback is
     * given, sends Config.LOGGING_IN.
     */
    public void loadUserData(final Session session, final Handler.Callback callback) {

        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                final JsonObject json = new JsonObject();
                json.addProperty("accessToken", session.getAccessToken());
                json.addProperty("appType", "android");
                if (user == null) {
                    // nothing to send without the Graph user id
                    return;
                }
                json.addProperty("id", user.getId());
                Ion.with(activity)
                        .load("POST", Config.AUTH_URL)
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .withResponse()
                        .setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {

                                if (e != null) {
                                    e.printStackTrace();
                                    return;
                                }

                                // Non-200 statuses are only logged; the stored fields keep their
                                // earlier values.
                                if(result.getHeaders().code() == 200) {

                                    final JsonObject json = result.getResult();
                                    // A missing "userID" or "name" makes json.get return null and
                                    // getAsString throw; the catch logs a Flurry "PossibleBug"
                                    // event and returns without calling the callback. Setters that
                                    // ran before the failing line keep their effect: if only
                                    // "name" is missing, userID is already updated.
                                    try {
                                        setUserID(json.get("userID").getAsString());
                                        setUserName(json.get("name").getAsString());
                                        // The picture URL is built from the Graph user id, not
                                        // from the server's userID.
                                        setUserProfileImageURL("http://graph.facebook.com/" + user.getId() + "/picture");
                                        // Stores the Set-Cookie header of the auth response as the
                                        // session cookie.
                                        setSessionCookie(result.getHeaders().getHeaders().get("Set-Cookie"));
                                    } catch (NullPointerException exception) {
                                        final Map<String, String> userLoggedin = new HashMap<String, String>();
                                        userLoggedin.put("user", String.valueOf(json.get("userID")));
                                        FlurryAgent.logEvent("PossibleBug", userLoggedin);
                                        return;
                                    }

                                    // The analytics events and the LOGGING_IN state are sent only
                                    // on paths that supplied a callback, such as openSession.
                                    if (callback != null) {
                                        FlurryAgent.logEvent("logged_in");
                                        FlurryAgent.endTimedEvent("logged_in");
                                        sendCallback(callback, Config.LOGGING_IN);
                                    }

                                }  else {
                                    Log.e(TAG, "User request failed. Status Code: " + result.getHeaders().code());
                                }
                            }
                        });
            }
        });

        request.executeAsync();
    }

    public String getUserProfileImageURL() {
        return userProfileImageURL;
    }

    public void setUserProfileImageURL(String userProfileImageURL) {
        this.userProfileImageURL = userProfileImageURL;
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public void setSessionCookie(String sessionCookie) {
        this.sessionCookie = sessionCookie;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /**
     * Closes the active Facebook session and clears its cached token so openActiveSession cannot
     * reopen it silently; the stored userID, name, cookie and image fields are left as they were.
     */
    public void logOut() {
        Session session = Session.getActiveSession();
        if(session != null) {
            session.closeAndClearTokenInformation();
        }
    }
}
