package open.batoru.networking;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.stream.Stream;

import open.batoru.Log;

/**
 * Reads a text file over HTTP. The whole body is read before its lines are returned.
 */
public class HTTPFileReader {
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    /**
     * Returns null when the request fails or the reply is not 2xx.
     */
    public Stream<String> read(String url) {
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() / 100 == 2 ? response.body().lines() : null;
        } catch (IOException | InterruptedException | IllegalArgumentException ex) {
            Log.printMessage(ex);
            return null;
        }
    }
}
