/*
 * A single static switch translates the integer load-error codes of Google Mobile Ads into
 * LVDOErrorCode values, with no state.
 */
package com.elmelia.ads.lw;

import com.elmelia.ads.mediation.LVDOConstants;

/**
 * Maps Google Mobile Ads load error codes to mediation error codes.
 */
class GoogleMediatorHelper {

    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    private static final int ERROR_CODE_NO_FILL = 3;

    static LVDOConstants.LVDOErrorCode errorCodeFrom(int googleErrorCode) {
        switch (googleErrorCode) {
            case ERROR_CODE_INVALID_REQUEST:
                return LVDOConstants.LVDOErrorCode.INVALID_REQUEST;
            case ERROR_CODE_NETWORK_ERROR:
                return LVDOConstants.LVDOErrorCode.NETWORK_ERROR;
            case ERROR_CODE_NO_FILL:
                return LVDOConstants.LVDOErrorCode.NO_FILL;
            default:
                // Any other value, such as 0 or 4, becomes INTERNAL_ERROR.
                return LVDOConstants.LVDOErrorCode.INTERNAL_ERROR;
        }
    }
}
