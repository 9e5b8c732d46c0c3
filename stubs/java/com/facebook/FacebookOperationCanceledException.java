// Stand-in for the Facebook SDK 3 sign-in: the user backed out of signing in.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
