package welterel.ui.operations;

import javafx.scene.control.ListView;

/**
 * The list of versions and operations, in the order they were found.
 */
public class OperationList extends ListView<OperationEntry> {
    public void addOperation(OperationEntry entry) {
        getItems().add(entry);
    }

    public void removeOperation(OperationEntry entry) {
        getItems().remove(entry);
    }
}
