package com.amazon.ags.api;

/**
 * Why a request to the game service failed, as reported to the game's callbacks.
 */
public enum ErrorCode {
    UNRECOVERABLE,
    IO_ERROR,
    DATA_VALIDATION_ERROR,
    AUTHENTICATION_ERROR,
    SERVICE_NOT_READY;

    /**
     * Maps a service response code to its error; a code that is not known gives UNRECOVERABLE.
     */
    public static ErrorCode fromServiceResponseCode(int code) {
        switch (code) {
            case 400:
                return DATA_VALIDATION_ERROR;
            case 401:
            case 403:
                return AUTHENTICATION_ERROR;
            case 503:
                return SERVICE_NOT_READY;
            default:
                return UNRECOVERABLE;
        }
    }
}
