package cattura.utils.io.network;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.net.UrlEscapers;

import java.util.Map;

/**
 * Various utilities for performing HTTP requests.
 */
public class HTTPUtilities {
    /**
     * Builds basic authentication header.
     */
    public static String buildBasicAuthentication(String username, String password) {
        // Base64 over the US-ASCII bytes of username:password; characters outside ASCII become
        // '?'. Example: user and pass give "Basic dXNlcjpwYXNz".
        return "Basic "
                + BaseEncoding.base64().encode(
                        (username + ":" + password).getBytes(Charsets.US_ASCII));
    }

    /**
     * Transform key-value parameters into a query string.
     */
    public static String makeQueryString(Map<String, Object> parameters) {
        // An empty map yields "", so the URL is left unchanged.
        if (parameters.isEmpty()) {
            return "";
        }
        StringBuilder qs = new StringBuilder("?");
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            // Keys and values are converted through toString and form-URL-encoded, in the map's
            // iteration order. Example: {a=1, b=2} gives ?a=1&b=2.
            qs.append(UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(entry.getKey())))
                    .append("=")
                    .append(UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(entry.getValue())))
                    .append("&");
        }
        // Drops the trailing '&'.
        qs.deleteCharAt(qs.length() - 1);
        return qs.toString();
    }
}
