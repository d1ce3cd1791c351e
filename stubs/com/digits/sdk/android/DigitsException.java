// Stand-in for Digits phone sign-in (com.digits.sdk.android, not served): a failed sign-in.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {
    public DigitsException(String message) {
        super(message);
    }
}
