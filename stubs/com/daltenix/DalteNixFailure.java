// Part of the recognition SDK stand-in (com.daltenix): work that failed, with the error its listener gets.
package com.daltenix;

class DalteNixFailure extends Exception {
    final DalteNixError error;

    DalteNixFailure(DalteNixError.ERROR_CODES code, String message) {
        this.error = new DalteNixError(code, message);
    }
}
