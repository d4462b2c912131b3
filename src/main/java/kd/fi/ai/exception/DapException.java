/*
 * A failure of voucher building (DAP) whose details the build has already written to the voucher
 * build report, so callers report it there rather than to the user.
 */
package kd.fi.ai.exception;

public class DapException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DapException(String message) {
        super(message);
    }

    public DapException(String message, Throwable cause) {
        super(message, cause);
    }
}
