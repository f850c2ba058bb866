// Stand-in for the Facebook sharing service's error (the Facebook app can't be had here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
