/*
 * Holds the error code text that AdParser.parseErrorCode reads from an ad server error response.
 */
package com.elmelia.ads.lightweight;

class AdErrorResponse {
    private String errorCode;

    String getErrorCode() {
        return errorCode;
    }

    void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
