// Stand-in for the maker's API gateway exception.
package com.iflytek.drip.apigateway.exception;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }

    public int getStatusCode() {
        return -1;
    }

    public String getErrorType() {
        return "local";
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
