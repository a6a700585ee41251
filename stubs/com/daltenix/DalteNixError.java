// Stand-in for the recognition SDK's error (com.daltenix): a code and a message.
package com.daltenix;

public class DalteNixError {
    public enum ERROR_CODES { ERROR_IMAGE_NO_DETAILS, ERROR_NETWORK, ERROR_TOKEN_INVALID, ERROR_COLLECTION }

    private final ERROR_CODES code;
    private final String message;

    public DalteNixError(ERROR_CODES code, String message) {
        this.code = code;
        this.message = message;
    }

    public ERROR_CODES getErrorCode() { return code; }

    public String getErrorMessage() { return message; }
}
