// Stand-in for the Facebook SDK's exception (com.facebook, not served): the stand-in login never raises one.
package com.facebook;

public class FacebookException extends RuntimeException {
}
