package welterel.update.operations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import welterel.Main;

/**
 * Represents an update operation that clears the compiled card classes, so the client recompiles every card at its next start.
 */
public class SpecialForceRecompileOperation extends SpecialUpdateOperation
{
	
	@Override
	public void exec( )
	{
		final Path compiled = Path.of(Main.getGameDirectory( ) + "cards/compiled");
		
		if(Files.exists(compiled))
		{
			try(final Stream<Path> paths = Files.walk(compiled))
			{
				// Deepest paths first, so each directory is empty when it is deleted
				for(final Path path : paths.sorted(Comparator.reverseOrder( )).toList( )) Files.delete(path);
			}
			catch(IOException ex)
			{
				System.err.println(ex.getMessage( ));
				setAsCompleted(OperationStatus.FAIL);
				return;
			}
		}
		
		setAsCompleted(OperationStatus.SUCCESS);
	}
	
}
