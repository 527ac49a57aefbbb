/*
 * Sends one HTTP request per call through the MIDP Connector and returns the body of a 200 answer
 * as a string with one char per byte. getInstance() hands out one shared object, while the trace
 * flag and separator are static and apply to every request sent after setTrace(). The
 * five-argument send opens the connection, sets the method and headers, writes a POST body and
 * reads the status. It then either returns the text or throws a CodedException built from the
 * status and response message; base64() builds the Basic authorization value from the login.
 */
package deit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Plain HTTP requests over the platform's HttpConnection. The answer is returned as text with one
 * char per byte, so binary bodies such as PNG banners survive getBytes() unchanged.
 */
public final class HttpClient {

    private static HttpClient instance = null;
    private static boolean trace = false;
    private static char traceSeparator = '\n';

    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /** While on, each request and its answer are logged, their parts joined by separator. */
    public static void setTrace(boolean on, char separator) {
        trace = on;
        traceSeparator = separator;
    }

    public final String send(String method, String url, String contentType, String body)
            throws IOException, CodedException {
        // Same request with no Authorization header.
        return send(method, url, contentType, body, null);
    }

    /**
     * @param login "user:password" sent as HTTP Basic authorization, or null
     * @throws CodedException for any status other than 200
     */
    public final String send(String method, String url, String contentType, String body, String login)
            throws IOException, CodedException {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(method);
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (login != null) {
                // The login's bytes are Base64-encoded, so "a:b" becomes "Basic YTpi".
                conn.setRequestProperty("Authorization", "Basic " + base64(login.getBytes()));
            }
            // A body is written only for POST; for any other method the body argument is ignored.
            if (HttpConnection.POST.equals(method) && body != null) {
                byte[] data = body.getBytes();
                // Content-Length counts bytes, not chars, so it is taken from the encoded array.
                conn.setRequestProperty("Content-Length", Integer.toString(data.length));
                OutputStream out = conn.openOutputStream();
                out.write(data);
                out.close();
            }
            int status = conn.getResponseCode();
            StringBuffer text = new StringBuffer();
            // Only a 200 answer's body is read; for any other status the text stays empty but is
            // still traced before the exception is thrown.
            if (status == HttpConnection.HTTP_OK) {
                in = conn.openInputStream();
                int b;
                while ((b = in.read()) != -1) {
                    // Each value 0..255 from read() becomes the char with the same number, with no
                    // charset decoding.
                    text.append((char) b);
                }
            }
            if (trace) {
                System.out.println(method + " " + url + traceSeparator + status + traceSeparator + text);
            }
            if (status != HttpConnection.HTTP_OK) {
                throw new CodedException(status, status + " " + conn.getResponseMessage());
            }
            return text.toString();
        } finally {
            if (in != null) {
                in.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Encodes three bytes into four chars at a time; a last group of one or two bytes is padded
     * with one '=' per missing byte, so 4 bytes give 8 chars ending in "==". Empty input gives an
     * empty string.
     */
    private static String base64(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            // Masking with 0xff keeps negative Java bytes from filling the upper bits with ones.
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xff;
            }
            sb.append(BASE64.charAt(n >> 18 & 63)).append(BASE64.charAt(n >> 12 & 63));
            sb.append(i + 1 < data.length ? BASE64.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
        }
        return sb.toString();
    }
}
