package stub;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in network stack for the phone's: sends each request of the app's Volley queue, with its
 * method, headers and body unchanged, to the local server at the same path and query, whatever
 * cloud host it names. java.net.http carries PATCH, which the JVM's HttpURLConnection refuses.
 */
public class LocalHttpStack extends BaseHttpStack {

    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final String base;

    public LocalHttpStack(int port) {
        base = "http://127.0.0.1:" + port;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // Unlike Volley's HurlStack, this ignores the URL's host and the request timeout, so every
        // request goes to the local server and can wait without limit.
        URI uri = URI.create(request.getUrl());
        String target = base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        byte[] body = request.getBody();
        String method = request.getMethod() == Request.Method.DEPRECATED_GET_OR_POST
                ? (body == null ? "GET" : "POST") : METHODS[request.getMethod()];
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(target))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        Map<String, String> headers = new HashMap<>(additionalHeaders);
        headers.putAll(request.getHeaders());
        boolean hasContentType = false;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
            hasContentType |= header.getKey().equalsIgnoreCase("Content-Type");
        }
        if (body != null && !hasContentType)
            builder.header("Content-Type", request.getBodyContentType());
        try {
            java.net.http.HttpResponse<byte[]> response = client.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
            List<Header> responseHeaders = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : response.headers().map().entrySet())
                for (String value : header.getValue())
                    responseHeaders.add(new Header(header.getKey(), value));
            return new HttpResponse(response.statusCode(), responseHeaders, response.body());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
