// Stand-in for Digits phone sign-in (com.digits.sdk.android, not served): a signed-in phone number.
package com.digits.sdk.android;

public class DigitsSession {
    private final String phoneNumber;

    public DigitsSession(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
