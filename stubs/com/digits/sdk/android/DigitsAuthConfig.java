// Stand-in for Digits phone sign-in (com.digits.sdk.android, not served): what
// Digits.authenticate reports to and the theme of its dialog.
package com.digits.sdk.android;

public class DigitsAuthConfig {
    final AuthCallback callback;
    final int themeResId;

    private DigitsAuthConfig(AuthCallback callback, int themeResId) {
        this.callback = callback;
        this.themeResId = themeResId;
    }

    public static class Builder {
        private AuthCallback callback;
        private int themeResId;

        public Builder withAuthCallBack(AuthCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder withThemeResId(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public DigitsAuthConfig build() {
            return new DigitsAuthConfig(callback, themeResId);
        }
    }
}
