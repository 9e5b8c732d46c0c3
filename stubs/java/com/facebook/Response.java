// Stand-in for the Facebook SDK 3 sign-in: the answer to a Graph request.
package com.facebook;

public class Response {
}
