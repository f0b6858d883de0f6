package welterel.web;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

/**
 * Reads text from the web.
 */
public class HTTPReader
{
	
	/**
	 * The HTTP client used for making web requests.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient( );
	
	/**
	 * Reads the lines of a web page.
	 *
	 * @param url The URL to read.
	 * @return The lines of the body, or an empty list if the server did not answer with 200 OK.
	 * @throws IOException          If an I/O error occurs, or the site cannot be reached.
	 * @throws InterruptedException If the operation is interrupted.
	 */
	public static List<String> readURL(final String url) throws IOException, InterruptedException
	{
		final HttpResponse<String> response;
		try
		{
			response = HTTP_CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build( ), HttpResponse.BodyHandlers.ofString( ));
		}
		catch (final ConnectException ex)
		{
			throw new IOException("Could not reach " + url, ex);
		}
		return response.statusCode( ) == 200 ? response.body( ).lines( ).toList( ) : List.of( );
	}
	
}
