/*
 * Holds the body and status code of one server reply; a null body is stored as empty text, so
 * getBody never returns null.
 */
package network;

/**
 * The status code and body text of one server reply. Callers build a placeholder with
 * AppUtils.DEFAULT_STATUS before a call, so a failed call is never read as a 200.
 */
public class HttpResponse {
    private final String body;
    private final int statusCode;

    public HttpResponse(String body, int statusCode) {
        this.body = body == null ? "" : body;
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
