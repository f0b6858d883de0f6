/*
 * Downloads a card source file to a temporary cards folder and, on success, moves it over the live
 * copy and deletes its matching compiled class files. A failed download or any I/O error marks the
 * operation as failed.
 */
package welterel.update.operations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javafx.scene.control.ProgressBar;

import welterel.Main;
import welterel.web.HTTPFileDownloader;

public class CardDownloadOperation extends DownloadUpdateOperation
{
	
	private ProgressBar progressBar;

	public CardDownloadOperation(final String version, final String path)
	{
		// Every path below is derived from this .java name by swapping its suffix.
		super(version, path + ".java");
	}
	
	@Override
	public HTTPFileDownloader.OnDownloadCompletedHandler getOnDownloadCompletedHandler()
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
				// Strips the downloads/temp segment, e.g. game/downloads/temp/cards/A.java becomes
				// game/cards/A.java.
				final Path path = Path.of(getTemporaryPath().toString().replace("downloads" + File.separatorChar + "temp" + File.separatorChar, ""));
				Files.move(getTemporaryPath(), path, StandardCopyOption.REPLACE_EXISTING);
				
				// Clear the corresponding compiled files
				final Path targetPathCompiled = Path.of(Main.getGameDirectory( ) + "cards/compiled/open/batoru/data/cards/" + getPath( ).replace(".java", ".class"));
				// Also targets the nested class file, e.g. A$IndexedInstance.class.
				final Path targetPathCompiled2 = Path.of(Main.getGameDirectory( ) + "cards/compiled/open/batoru/data/cards/" + getPath( ).replace(".java", "$IndexedInstance.class"));
				
				Files.deleteIfExists(targetPathCompiled);
				Files.deleteIfExists(targetPathCompiled2);
			}
			catch(IOException ex)
			{
				System.err.println(ex.getMessage( ));
				setAsCompleted(OperationStatus.FAIL);
				return;
			}
			
			// Reached only after a successful download, so this reports SUCCESS.
			setAsCompleted(isSuccessful ? OperationStatus.SUCCESS : OperationStatus.FAIL);
		};
	}
	
	@Override
	public Path getTemporaryPath( )
	{
		return Paths.get(Main.getGameDirectory( ) + "downloads/temp/cards/" + getPath( ));
	}
	
}
