/*
 * Sends the tracker's HTTP requests through HttpURLConnection. There are four kinds: a JSON POST
 * that yields an HttpResponse; form GET/POST and a multipart file upload, each yielding the body
 * of a 200 answer; and a bare GET to an ad monitor URL that yields only success or failure. Each
 * public method opens its connection with open, sends any body, reads the answer with read and
 * disconnects in a finally block. Failures are logged and returned as null or false rather than
 * thrown.
 */
package app.net;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.log.OneTrackUtil;
import app.model.AdMonitorRecord;

/** The tracker's HTTP calls (HttpURLConnection, 10 s timeouts). */
public abstract class HttpClient {
    /**
     * Used in milliseconds for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    /** POSTs a JSON body with an optional bearer token. */
    public static HttpResponse post(String url, String body, String token) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, "POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // A null body is sent as an empty one, so the request still has an output stream and
            // goes out as a POST.
            write(connection, body == null ? "" : body);
            HttpResponse response = new HttpResponse();
            response.statusCode = connection.getResponseCode();
            String text = read(connection);
            // A JSON error answer is unpacked from its "error" object. For example, a 403 with
            // {"error":{"status":"PERMISSION_DENIED","message":"no access"}} gives responseBody
            // "PERMISSION_DENIED" and errorMessage "no access". A JSON body without an "error"
            // object leaves responseBody null, and a body that is not JSON is kept as raw text.
            if (response.statusCode >= 400 && !TextUtils.isEmpty(text)) {
                try {
                    JSONObject error = new JSONObject(text).optJSONObject("error");
                    if (error != null) {
                        response.responseBody = error.optString("status");
                        response.errorMessage = error.optString("message");
                    }
                } catch (Exception e) {
                    response.responseBody = text;
                }
            } else {
                response.responseBody = text;
            }
            return response;
        } catch (Exception e) {
            OneTrackUtil.logError("HttpClient", "post " + url + " failed: " + e);
            // Null means no answer was received at all, for example a bad URL, a timeout or an I/O
            // error. A server error instead comes back as an HttpResponse with an error status.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** POSTs the parameters as a form with the app id; the answer body, or null. */
    public static String post(String appId, String url, Map<String, String> params) {
        // The caller's map is changed: it gains an "appId" entry, which replaces any value already
        // under that key.
        params.put("appId", appId);
        return request("POST", url, params, true);
    }

    /** GET (parameters in the query) or POST (parameters as a form); the body of a 200, else null. */
    public static String request(String method, String url, Map<String, String> params, boolean encode) {
        HttpURLConnection connection = null;
        try {
            String query = query(params, encode);
            // Any method other than GET, in any letter case, is sent as POST.
            boolean get = "GET".equalsIgnoreCase(method);
            connection = open(get && !query.isEmpty() ? url + (url.contains("?") ? "&" : "?") + query : url, get ? "GET" : "POST");
            if (!get) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                write(connection, query);
            }
            int code = connection.getResponseCode();
            String text = read(connection);
            // Only status 200 counts as success; other 2xx answers such as 204 also return null.
            return code == HttpURLConnection.HTTP_OK ? text : null;
        } catch (Exception e) {
            OneTrackUtil.logError("HttpClient", method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** POSTs the parameters and the file as multipart/form-data (file part "file"); the body of a 200, else null. */
    public static String postFile(String url, Map<String, String> params, java.io.File file) {
        // The boundary is the current nanoTime in hex after four dashes, so it changes with each
        // call.
        String boundary = "----" + Long.toHexString(System.nanoTime());
        HttpURLConnection connection = null;
        try {
            connection = open(url, "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Try-with-resources closes the request stream and the file before getResponseCode
            // below, so the whole body is sent before the answer is read. A missing file throws
            // here and ends in the catch, which returns null.
            try (OutputStream out = connection.getOutputStream();
                 InputStream in = new java.io.FileInputStream(file)) {
                StringBuilder head = new StringBuilder();
                // Plain fields come first, one part each; their names are not escaped, and null
                // values are sent as empty strings.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                            .append(entry.getKey()).append("\"\r\n\r\n")
                            .append(entry.getValue() == null ? "" : entry.getValue()).append("\r\n");
                }
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                        .append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The closing delimiter is the boundary followed by "--", which marks the end of
                // the multipart body.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            String text = read(connection);
            return code == HttpURLConnection.HTTP_OK ? text : null;
        } catch (Exception e) {
            OneTrackUtil.logError("HttpClient", "postFile " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reports an ad monitor event by requesting its url; true on a 2xx answer. */
    public static boolean upload(AdMonitorRecord event) {
        // A null event or an empty URL returns false without any network call.
        if (event == null || TextUtils.isEmpty(event.url)) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = open(event.url, "GET");
            int code = connection.getResponseCode();
            // Only the status code is checked; the answer body is never read.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            OneTrackUtil.logError("HttpClient", "upload " + event.url + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static void write(HttpURLConnection connection, String body) throws Exception {
        // setDoOutput has to be set before getOutputStream, or HttpURLConnection will not accept a
        // request body.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Answers with status 400 or higher come on the error stream, which can be null when the
        // server sent no body; that case reads as an empty string.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the answer declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String query(Map<String, String> params, boolean encode) throws Exception {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                // Only values are URL-encoded, and only when encode is set. Keys are written as
                // given, and the pairs follow the map's iteration order.
                builder.append(entry.getKey()).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            }
        }
        return builder.toString();
    }
}
