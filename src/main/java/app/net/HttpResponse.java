package app.net;

/** Status, body and error message ("error.status" and "error.message" of a JSON error body). */
public final class HttpResponse {
    public int statusCode;
    public Object responseBody;
    public Object errorMessage;
}
