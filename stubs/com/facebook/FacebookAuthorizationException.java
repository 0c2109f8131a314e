/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookAuthorizationException: a login refused
 * for want of authorization.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
