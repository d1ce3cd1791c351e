// Stand-in for Digits phone sign-in (com.digits.sdk.android, not served): the sign-in result.
package com.digits.sdk.android;

public interface AuthCallback {
    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
