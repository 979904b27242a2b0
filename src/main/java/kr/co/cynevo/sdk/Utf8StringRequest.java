/*
 * A Volley string request that always decodes the response body as UTF-8, whatever charset the
 * headers declare, while keeping Volley's cache-header parsing.
 */
package kr.co.cynevo.sdk;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;

public final class Utf8StringRequest extends StringRequest {

    public Utf8StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // A null response makes the String constructor throw NullPointerException, which the
            // catch turns into a ParseError. Invalid UTF-8 bytes are replaced rather than
            // rejected.
            String utf8String = new String(response == null ? null : response.data, Charset.forName("UTF-8"));
            return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

}
