// Stand-in for the YouAppi SDK (outside code, not served here): only what the YouAppi adapter calls.
package com.youappi.sdk;

public enum YAErrorCode {
    NO_FILL, NOT_INITIALIZED, AD_NOT_READY
}
