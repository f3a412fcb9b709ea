package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Chartboost ad service (not available here): a start that checks its
 * credentials are given, and the data-use consents kept by privacy standard.
 */
public final class Chartboost {
    private static final Map<String, DataUseConsent> consents = new HashMap<>();

    private Chartboost() {
    }

    public interface StartCallback {
        /** startError is null after a successful start. */
        void onStartCompleted(StartError startError);
    }

    public static class StartError {
        public enum Code { INVALID_CREDENTIALS }

        private final Code code;

        StartError(Code code) {
            this.code = code;
        }

        public Code getCode() {
            return code;
        }
    }

    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        boolean valid = appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty();
        callback.onStartCompleted(valid ? null : new StartError(StartError.Code.INVALID_CREDENTIALS));
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getPrivacyStandard(), consent);
    }

    public static DataUseConsent getDataUseConsent(Context context, String privacyStandard) {
        return consents.get(privacyStandard);
    }
}
