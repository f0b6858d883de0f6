package welterel.update.operations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import welterel.Main;
import welterel.web.HTTPFileDownloader;

/**
 * Represents an update operation that downloads a file to its place in the game directory.
 */
public class FileDownloadOperation extends DownloadUpdateOperation
{
	
	/**
	 * Specifies whether to instead add this operation's downloaded file into the game JAR.
	 */
	private final boolean isJarOperation;
	
	/**
	 * Creates an update operation that directly downloads a file to its place in the game directory.
	 *
	 * @param version        The version to download from.
	 * @param path           The path of the file to download (relative to the server and game root).
	 * @param isJarOperation Specifies whether to instead add this operation's downloaded file into the game JAR.
	 */
	public FileDownloadOperation(final String version, final String path, final boolean isJarOperation)
	{
		super(version, path);
		this.isJarOperation = isJarOperation;
	}
	
	@Override
	public HTTPFileDownloader.OnDownloadCompletedHandler getOnDownloadCompletedHandler( )
	{
		return isSuccessful ->
		{
			if(!isSuccessful)
			{
				setAsCompleted(OperationStatus.FAIL);
				return;
			}
			
			try
			{
				if(isJarOperation)
				{
					// Add a JAR entry to the JAR reader
					Main.getJarReader( ).add(getTemporaryPath( ), Path.of(getPath( )));
	
					// Delete the temporary file
					Files.deleteIfExists(getTemporaryPath( ));
				}
				else
				{
					final Path targetPath = Path.of(getTemporaryPath( ).toString( ).replace("downloads" + File.separatorChar + "temp" + File.separatorChar, ""));
					
					// Ensure the parent directory, if needed, exists in the game directory
					Files.createDirectories(targetPath.getParent( ));
					
					// Now attempt to move the temporary file to its place in the game directory
					Files.move(getTemporaryPath( ), targetPath, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			catch(IOException ex)
			{
				System.err.println(ex.getMessage( ));
				setAsCompleted(OperationStatus.FAIL);
				return;
			}
			
			setAsCompleted(isSuccessful ? OperationStatus.SUCCESS : OperationStatus.FAIL);
		};
	}
	
	@Override
	public Path getTemporaryPath( )
	{
		return Paths.get(Main.getGameDirectory( ) + "downloads/temp/" + getPath( ));
	}
	
}
