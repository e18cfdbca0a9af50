// Stand-in for the Play Store billing client (the Play Store host is not on these machines).
// IabResult carries one response code from the stand-in IabHelper plus a short message.
package com.evriren.billing.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return IabHelper.BILLING_RESPONSE_RESULT_OK == mResponse;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ": " + IabHelper.getResponseDesc(mResponse) + ")";
    }
}
