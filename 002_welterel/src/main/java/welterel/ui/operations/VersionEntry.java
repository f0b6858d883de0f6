package welterel.ui.operations;

public class VersionEntry extends OperationEntry {
    public VersionEntry(String version) {
        // Child 0 is the Text that OperationEntry adds.
        super(version);

        // Make the version label bold
        getChildren().get(0).setStyle("-fx-font-weight: bold;");
    }
}
