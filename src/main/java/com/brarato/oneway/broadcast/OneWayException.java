package com.brarato.oneway.broadcast;

public class OneWayException extends Exception {
    ErrorCode error;

    public OneWayException(ErrorCode error) {
        this(error, null);
    }

    public OneWayException(int code, String message) {
        this(new ErrorCode(code, message));
    }

    /**
     * Every constructor ends here. The message comes from the ErrorCode, so a null error throws;
     * the cause may be null.
     */
    public OneWayException(ErrorCode error, Exception e) {
        super(error.getMessage(), e);
        this.error = error;
    }

    public OneWayException(int code, String message, Exception e) {
        this(new ErrorCode(code, message), e);
    }

    public ErrorCode getError() {
        return error;
    }
}
