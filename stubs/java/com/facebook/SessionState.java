// Stand-in for the Facebook SDK 3 sign-in: the states a Session goes through.
package com.facebook;

public enum SessionState {
    CREATED, OPENED, CLOSED
}
