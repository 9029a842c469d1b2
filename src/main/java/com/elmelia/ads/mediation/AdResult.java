/*
 * Mutable holder that a network job fills in and hands to its listener: a request code naming the
 * call, a result code, the parsed data and, on failure, an error code and exception.
 */
package com.elmelia.ads.mediation;

/**
 * Outcome of one web call. Result codes 0 to 5 map to the names in toString(), and any other value
 * prints UNDEFINED.
 */
class AdResult {

	// 4 = NO_RESULT, see toString()
	private int resultCode = 4;
	private Object data = null;
	private Exception error = null;
	/**
	 * Set at construction by NetworkJob so the listener can tell which request this result
	 * answers; stays 0 when never set.
	 */
	private int requestCode = 0;
	private LVDOConstants.LVDOErrorCode errorCode = null;

	int getRequestCode() {
		return requestCode;
	}
	void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	int getResultCode() {
		return resultCode;
	}
	void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	Object getData() {
		return data;
	}
	void setResult(Object data) {
		this.data = data;
	}

	void setException(Exception error) {
		this.error = error;
	}

	LVDOConstants.LVDOErrorCode getErrorCode() {
		return errorCode;
	}
	void setErrorCode(LVDOConstants.LVDOErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Unknown codes such as 6 or -1 fall out of the switch to UNDEFINED.
	 */
	@Override
	public String toString() {
		switch(resultCode){
		case 0:
			return "AdResult:SUCCESS";
		case 1:
			return "AdResult:ERROR_NETWORK_TIMEOUT";
		case 2:
			return "AdResult:ERROR";
		case 3:
			return "AdResult:ERROR_NETWORK_NOT_AVAILABLE";
		case 4:
			return "AdResult:NO_RESULT";
		case 5:
			return "AdResult:ERROR_NETWORK_FAILED";
		}
		return "AdResult:UNDEFINED";
	}
}
