// Stand-in for the maker's payment SDK exception.
package com.iflytek.drip.exception;

public class DripPayException extends Exception {
    public DripPayException(String message) {
        super(message);
    }
}
