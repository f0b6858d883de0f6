package welterel.update.operations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import welterel.Main;

/**
 * Represents an update operation that deletes a file from the game directory or an entry from the game JAR.
 */
public class FileDeleteOperation extends UpdateOperation
{
	
	/**
	 * The path of the file to delete (relative to the game root, or the JAR entry name).
	 */
	private final String path;
	/**
	 * Specifies whether to instead delete the entry of this path from the game JAR.
	 */
	private final boolean isJarOperation;
	
	/**
	 * Creates an update operation that deletes a file.
	 *
	 * @param path           The path of the file to delete (relative to the game root, or the JAR entry name).
	 * @param isJarOperation Specifies whether to instead delete the entry of this path from the game JAR.
	 */
	public FileDeleteOperation(final String path, final boolean isJarOperation)
	{
		this.path = path;
		this.isJarOperation = isJarOperation;
	}
	
	@Override
	public void exec( )
	{
		try
		{
			if(isJarOperation) Main.getJarReader( ).remove(Path.of(path));
			else Files.deleteIfExists(Path.of(Main.getGameDirectory( ) + path));
		}
		catch(IOException ex)
		{
			System.err.println(ex.getMessage( ));
			setAsCompleted(OperationStatus.FAIL);
			return;
		}
		
		setAsCompleted(OperationStatus.SUCCESS);
	}
	
	/**
	 * Gets the path of the file to delete.
	 *
	 * @return The path.
	 */
	public String getPath( )
	{
		return path;
	}
	
}
