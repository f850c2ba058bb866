// Stand-in for the Weibo sharing service's error (the Weibo app can't be had here).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
