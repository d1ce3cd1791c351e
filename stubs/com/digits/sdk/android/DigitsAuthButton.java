// Stand-in for Digits phone sign-in (com.digits.sdk.android, not served): a button that asks for
// the phone number the way Digits.authenticate does and reports to the callback set on it.
package com.digits.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class DigitsAuthButton extends Button {
    private AuthCallback callback;
    private int themeResId;

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Use my phone number");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Digits.askPhoneNumber(getContext(), themeResId, callback);
            }
        });
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    public void setAuthTheme(int themeResId) {
        this.themeResId = themeResId;
    }
}
