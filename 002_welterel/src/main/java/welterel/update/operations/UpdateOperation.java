package welterel.update.operations;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import welterel.Main;
import welterel.ui.operations.OperationEntry;

/**
 * Represents a generic update operation.
 */
public abstract class UpdateOperation
{
	
	/**
	 * The operation entry to be updated.
	 */
	private OperationEntry entry;
	/**
	 * Specifies whether the operation failed to finish.
	 */
	private boolean hasFailed;
	
	/**
	 * The handler used for when the update operation is completed.
	 */
	private OnOperationCompletedHandler handler;
	
	/**
	 * Executes the update operation.
	 */
	public abstract void exec( );
	
	/**
	 * Sets a handler for when the operation is completed.
	 *
	 * @param handler The handler to use.
	 */
	public void setOnOperationCompleted(final OnOperationCompletedHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Marks this operation as completed.
	 *
	 * @param status {@link OperationStatus#SUCCESS} or {@link OperationStatus#FAIL}.
	 */
	public void setAsCompleted(final OperationStatus status)
	{
		if(handler != null) Platform.runLater(( ) -> handler.handle(status));
	}
	
	/**
	 * Adds this operation to the UI operation list.
	 *
	 * @param data The operation data to display.
	 */
	public void addUIOperation(final String data)
	{
		entry = new OperationEntry(data);
		Main.getUI( ).getOperationList( ).addOperation(entry);
	}
	
	/**
	 * Removes this operation from the UI operation list.
	 */
	public void removeUIOperation( )
	{
		Main.getUI( ).getOperationList( ).removeOperation(entry);
	}
	
	/**
	 * Update the associated operation entry to indicate that it is now working.
	 */
	public void startUIOperation( )
	{
		entry.markAsWorking( );
	}
	
	/**
	 * Update the associated operation entry to indicate that it has now completed.
	 */
	public void completeUIOperation( )
	{
		entry.markAsCompleted( );
	}
	
	/**
	 * Update the associated operation entry to indicate that it has failed.
	 */
	public void failUIOperation( )
	{
		entry.markAsFailed( );
		hasFailed = true;
	}
	
	/**
	 * Checks if the update operation failed as a whole.
	 *
	 * @return {@code true} if so.
	 */
	public boolean hasFailed( )
	{
		return hasFailed;
	}
	
	/**
	 * Updates the associated operation entry's progress.
	 *
	 * @param percent          The progress percentage.
	 * @param existingFileSize The current file size, in bytes.
	 * @param fileSize         The total file size, in bytes.
	 */
	public void updateEntryProgress(final double percent, final long existingFileSize, final long fileSize)
	{
		entry.updateProgress(percent, existingFileSize, fileSize);
	}
	
	/**
	 * Updates the associated operation entry to indicate that it has been submitted for processing, then executes this update operation.
	 *
	 * @param latch A synchronization aid that allows a thread to wait until a set of operations being performed in other threads completes.<br>
	 *              If not necessary, pass {@code null}.
	 */
	public void run(final CountDownLatch latch)
	{
		// Update the associated operation entry to indicate that it has been submitted for processing
		Platform.runLater(this::startUIOperation);
		
		// Set the handler for when the operation gets completed
		setOnOperationCompleted(status ->
		{
			// Update the status icon in the operation list depending on the result
			if(status == OperationStatus.SUCCESS) completeUIOperation( );
			else failUIOperation( );
			
			// Scroll the ListView to the latest processed entry
			Main.getUI( ).getOperationList( ).scrollTo(entry);
			
			if(latch != null) latch.countDown( );
		});
		
		// Execute the update operation
		exec( );
	}
	
	/**
	 * Specifies the different possibilities about an operation's completion status.
	 */
	public enum OperationStatus
	{
		SUCCESS, FAIL
	}
	
	/**
	 * A functional interface for handling completed operations.
	 */
	@FunctionalInterface
	public interface OnOperationCompletedHandler
	{
		/**
		 * Handles a completed update operation.
		 *
		 * @param status The operation's completion status.
		 */
		void handle(OperationStatus status);
	}
	
}
