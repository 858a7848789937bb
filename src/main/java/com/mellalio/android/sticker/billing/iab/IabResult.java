package com.mellalio.android.sticker.billing.iab;

/**
 * Outcome of a billing operation: a response code (0 is success, as in Bazaar's billing v3;
 * negative codes are the helper's own errors) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The code is appended to the message, e.g. (3, "Unable to buy item") gives "Unable to buy
        // item (response: 3)".
        this.message = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only code 0 is success. All helper and service errors are failures.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
