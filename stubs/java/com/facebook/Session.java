// Stand-in for the Facebook SDK 3 sign-in: no Facebook. Signing in with the login UI allowed
// signs in a local user of this device; the token lives until closeAndClearTokenInformation.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String LOCAL_USER_ID = UUID.randomUUID().toString();
    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Without the login UI only a session that was opened before and not cleared opens again;
     * otherwise null is returned and the callback is not called.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = activeSession;
        if (session == null || session.accessToken == null) {
            if (!allowLoginUI) {
                return null;
            }
            session = new Session();
            session.accessToken = UUID.randomUUID().toString();
            activeSession = session;
        }
        session.setState(SessionState.OPENED, callback);
        return session;
    }

    String getUserId() {
        return LOCAL_USER_ID;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * No login activity is ever started, so no result belongs to this session.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED, null);
    }

    /**
     * Tells the added callbacks and the one of this opening, if any, on the main thread.
     */
    private void setState(final SessionState newState, StatusCallback opening) {
        state = newState;
        List<StatusCallback> told = new ArrayList<StatusCallback>(callbacks);
        if (opening != null) {
            told.add(opening);
        }
        for (final StatusCallback callback : told) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, null);
                }
            });
        }
    }
}
