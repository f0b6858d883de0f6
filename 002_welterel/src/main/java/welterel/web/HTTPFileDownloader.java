package welterel.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Allows for downloading files from the web to a specified path.
 */
public class HTTPFileDownloader
{
	
	/**
	 * The HTTP client used for making web requests.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient( );
	/**
	 * The handler to use for receiving data progress.
	 */
	private DownloadProgressHandler handlerProgress;
	/**
	 * The handler to use for when the download completes.
	 */
	private OnDownloadCompletedHandler handlerCompleted;
	/**
	 * Indicates whether the download has been canceled.
	 */
	private volatile boolean isCanceled;
	/**
	 * The chunk size to use when downloading data.
	 */
	private static final int MAX_CHUNK_SIZE = 8192;
	
	/**
	 * Constructs a basic HTTP file downloader.
	 */
	public HTTPFileDownloader( )
	{
	}
	
	/**
	 * Constructs an HTTP file downloader with a handler for tracking progress.
	 *
	 * @param handlerProgress The handler to use.
	 */
	public HTTPFileDownloader(final DownloadProgressHandler handlerProgress)
	{
		this.handlerProgress = handlerProgress;
	}
	
	/**
	 * Sets a handler for when a file download completes.
	 *
	 * @param handler The handler to use.
	 */
	public void setOnDownloadCompleted(final OnDownloadCompletedHandler handler)
	{
		this.handlerCompleted = handler;
	}
	
	/**
	 * Attempts to download a file.<br>
	 * A handler set through {@link #setOnDownloadCompleted} will be called when the download completes.
	 *
	 * @param url  The URL of the file to download from.
	 * @param path The path to save the file to.
	 * @throws IOException          If an I/O error occurs.
	 * @throws InterruptedException If the operation is interrupted.
	 */
	public void download(final String url, final Path path) throws IOException, InterruptedException
	{
		// Check if the server supports partial downloading/resuming downloading
		final HttpRequest headRequest = HttpRequest.newBuilder( ).uri(URI.create(url)).method("HEAD", HttpRequest.BodyPublishers.noBody( )).build( );
		final HttpResponse<Void> headResponse = HTTP_CLIENT.send(headRequest, HttpResponse.BodyHandlers.discarding( ));
		final HttpHeaders headers = headResponse.headers( );
		
		// Check if Accept-Ranges is set to "bytes"
		// If so, we can perform a partial download
		if("bytes".equalsIgnoreCase(headers.firstValue("Accept-Ranges").orElse("")))
		{
			final long fileSize = Long.parseLong(headers.firstValue("Content-Length").orElseThrow(( ) -> new RuntimeException("The server didn't provide the Content-Length header")));
			long existingFileSize = Files.exists(path) ? Files.size(path) : 0L;
			
			if(existingFileSize >= fileSize)
			{
				existingFileSize = 0L;
			}
			
			// Ensure the parent directory, if needed, exists
			Files.createDirectories(path.getParent( ));
			
			// Attempt to download the file
			try(final RandomAccessFile output = new RandomAccessFile(path.toFile( ), "rw"))
			{
				// Perform a request with the Range header, and get the response as an InputStream
				final HttpRequest getRequest = HttpRequest.newBuilder( ).uri(URI.create(url)).header("Range", "bytes=" + existingFileSize + "-").build( );
				final HttpResponse<InputStream> getResponse = HTTP_CLIENT.send(getRequest, HttpResponse.BodyHandlers.ofInputStream( ));
				
				try(final InputStream is = getResponse.body( ))
				{
					final int statusCode = getResponse.statusCode( );
					
					if(statusCode == 200)
					{
						existingFileSize = 0L;
					}
					else if(statusCode != 206)
					{
						if(handlerCompleted != null) handlerCompleted.handle(false);
						return;
					}
					
					// Now read bytes from the stream into its file
					isCanceled = false;
					output.setLength(existingFileSize);
					output.seek(existingFileSize);
					
					int bytesRead;
					final byte[] buffer = new byte[MAX_CHUNK_SIZE];
					
					while((bytesRead = is.read(buffer)) != -1)
					{
						// Stop if canceled
						if(isCanceled) return;
						
						// Write the read bytes to the file
						output.write(buffer, 0, bytesRead);
						existingFileSize += bytesRead;
						
						// Call the progress handler
						if(handlerProgress != null) handlerProgress.handle(existingFileSize, fileSize);
					}
				}
			}
			
			// Call the completed handler
			if(handlerCompleted != null) handlerCompleted.handle(true);
		}
		else
		{
			// Call the completed handler unsuccessfully
			if(handlerCompleted != null) handlerCompleted.handle(false);
		}
	}
	
	/**
	 * Cancels the file download.
	 */
	public void cancel( )
	{
		isCanceled = true;
	}
	
	/**
	 * Represents a handler used for receiving file data progress.
	 */
	@FunctionalInterface
	public interface DownloadProgressHandler
	{
		/**
		 * Handles the download progress.
		 *
		 * @param existingFileSize The current downloaded data size, in bytes.
		 * @param fileSize         The total data size, in bytes.
		 */
		void handle(long existingFileSize, long fileSize);
	}
	
	/**
	 * Represents a handler used for when the download process has been completed.
	 */
	@FunctionalInterface
	public interface OnDownloadCompletedHandler
	{
		/**
		 * Handles the completed download.
		 *
		 * @param isSuccessful {@code true} if successful.
		 */
		void handle(boolean isSuccessful);
	}
	
}
