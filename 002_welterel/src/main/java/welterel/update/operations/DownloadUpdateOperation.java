package welterel.update.operations;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.scene.control.ProgressIndicator;

import welterel.Main;
import welterel.ui.ProgressPanel;
import welterel.web.HTTPFileDownloader;

/**
 * Represents an update operation that has to download a file.
 */
public abstract class DownloadUpdateOperation extends UpdateOperation
{
	
	/**
	 * The version to download from.
	 */
	private final String version;
	/**
	 * The path of the file to download (relative to the server and game root).
	 */
	private final String path;
	
	/**
	 * The progress bar used for displaying this operation's progress.
	 */
	private ProgressPanel.LockableProgressBar progressBar;
	
	/**
	 * The object used to lock and release the main thread.
	 */
	private static final Object lock = new Object( );
	
	/**
	 * Creates an update operation that has to download a file.
	 *
	 * @param version The version to download from.
	 * @param path    The path of the file to download (relative to the server and game root).
	 */
	public DownloadUpdateOperation(final String version, final String path)
	{
		this.version = version;
		this.path = path;
	}
	
	/**
	 * Executes the update operation, possibly locking the main processing thread to wait for an available progress bar.
	 */
	@Override
	public void exec( )
	{
		// Grab a free ProgressBar to use
		progressBar = Main.getUI( ).getProgressPanel( ).getNextFreeProgressBar( );
		
		if(progressBar == null)
		{
			// If no ProgressBar can be found, lock the main processing thread
			// This will be unlocked (through the object) when an ongoing thread has finished
			// They will then notify the main processing thread through the same object
			synchronized(lock)
			{
				try
				{
					lock.wait( );
				}
				catch(InterruptedException ex)
				{
					System.err.println(ex.getMessage( ));
				}
			}
			
			// When the main processing thread is unlocked, perform the download operation
			exec( );
			return;
		}
		
		// Lock a temporary-acquired ProgressBar
		// This will be unlocked at the end of the thread
		// That way, two or more threads won't be attempting to use it at the same time
		// Each ProgressBar will be used sequentially
		progressBar.setLocked(true);
		Platform.runLater(( ) -> progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS));
		
		// Attempt to download the file
		final HTTPFileDownloader downloader = new HTTPFileDownloader((existingFileSize, fileSize) -> Platform.runLater(( ) ->
		{
			final double percent = 100d * existingFileSize / fileSize;
			progressBar.setProgress(percent / 100d);
			
			// Update the progress bar and text in the operation entry
			updateEntryProgress(percent, existingFileSize, fileSize);
		}));
		
		downloader.setOnDownloadCompleted(getOnDownloadCompletedHandler( ));
		
		try
		{
			if(!isRelativeToRoot(getPath( ))) throw new IOException("Invalid file path: " + getPath( ));
			
			downloader.download(Main.getUpdateBase( ) + version + "/files/" + getPath( ), getTemporaryPath( ));
		}
		catch(IOException | InterruptedException ex)
		{
			System.err.println("Failed to download file: " + ex.getMessage( ));
			setAsCompleted(OperationStatus.FAIL);
		}
	}
	
	@Override
	public void setAsCompleted(final OperationStatus status)
	{
		super.setAsCompleted(status);
		
		// Increment the overall progress
		Platform.runLater(( ) -> Main.getUI( ).getProgressPanel( ).incrementOverallProgress( ));
		
		// Unlock and release the progress bar
		if(progressBar != null)
		{
			progressBar.setLocked(false);
			
			// Signal the main processing thread to unlock itself if it was previously locked
			synchronized(lock)
			{
				lock.notify( );
			}
		}
	}
	
	/**
	 * Checks that a path is relative and does not lead outside the directory it is resolved against.
	 *
	 * @param path The path to check.
	 * @return {@code true} if so.
	 */
	private static boolean isRelativeToRoot(final String path)
	{
		final Path normalized = Paths.get(path).normalize( );
		return normalized.getRoot( ) == null && !normalized.startsWith("..");
	}
	
	/**
	 * Gets the handler to use for when the file download completes.<br>
	 * The {@code isSuccessful} parameter indicates whether the download was a success.
	 *
	 * @return The handler.
	 */
	protected abstract HTTPFileDownloader.OnDownloadCompletedHandler getOnDownloadCompletedHandler( );
	
	/**
	 * Gets the path to use for the temporary (potentially invalid or outdated) download file.
	 *
	 * @return The temp file path.
	 */
	protected abstract Path getTemporaryPath( );
	
	/**
	 * Gets the path of the file to download (relative to the server and game root).
	 *
	 * @return The path.
	 */
	public String getPath( )
	{
		return path;
	}
	
}
