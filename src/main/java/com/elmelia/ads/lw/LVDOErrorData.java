/*
 * Holds an error code and message as strings; each setter returns this so calls can be chained,
 * and toString joins both into a single line.
 */
package com.elmelia.ads.lw;

public class LVDOErrorData {

    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public LVDOErrorData setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public LVDOErrorData setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    @Override
    public String toString() {
        return "Error Code: " + errorCode + " Reason: " + errorMessage;
    }


}
