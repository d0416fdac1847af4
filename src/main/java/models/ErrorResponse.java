/*
 * Immutable pair of an error message and a numeric code for a failed outside call.
 */
package models;

/**
 * Why a call to an outside service failed: its message and its code (0 when it gave none).
 */
public class ErrorResponse {
    public final String message;
    public final int code;

    public ErrorResponse(String message, int code) {
        this.message = message;
        this.code = code;
    }
}
