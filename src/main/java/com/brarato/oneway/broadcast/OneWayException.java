package com.brarato.oneway.broadcast;

import com.brarato.oneway.billing.IabResult;

public class OneWayException extends Exception {
    IabResult error;

    public OneWayException(IabResult error) {
        this(error, null);
    }

    public OneWayException(int code, String message) {
        this(new IabResult(code, message));
    }

    /**
     * Every constructor ends here. The message comes from the IabResult, so a null error throws;
     * the cause may be null.
     */
    public OneWayException(IabResult error, Exception e) {
        super(error.getMessage(), e);
        this.error = error;
    }

    public OneWayException(int code, String message, Exception e) {
        this(new IabResult(code, message), e);
    }

    public IabResult getError() {
        return error;
    }
}
