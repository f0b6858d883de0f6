/*
 * Posts a url-encoded form and loads a 2xx reply body with Properties, so each key=value line
 * becomes one entry.
 */
package open.batoru.networking;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

/**
 * Posts a url-encoded form and reads the reply as "key=value" lines.
 */
public class HTTPPostRequest {
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    /**
     * A reply that is not 2xx gives empty properties.
     */
    public Properties send(String url, String formData) throws IOException, InterruptedException {
        // A malformed url makes URI.create throw IllegalArgumentException, which is not caught
        // here.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formData))
                .build();
        // This call blocks until the whole body is read. Network failure or interruption reaches
        // the caller as IOException or InterruptedException.
        HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        Properties props = new Properties();
        // For example, 204 / 100 is 2 and the body is loaded, while 404 gives 4 and the properties
        // stay empty.
        if (response.statusCode() / 100 == 2) {
            props.load(new StringReader(response.body()));
        }
        return props;
    }
}
