// Stand-in for the Facebook SDK 3 sign-in: the signed-in Graph user.
package com.facebook.model;

public interface GraphUser {
    String getId();
}
