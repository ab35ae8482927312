// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.exception;

/** An error with the server's (or the library's) code and message. */
public class IflyException extends Exception {

    private final String code;

    public IflyException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "IflyException{code=" + code + ", message=" + getMessage() + "}";
    }
}
