/*
 * One line of text in the operation list. Its colour marks its state (grey working, green done,
 * red failed), and its text can be extended with download progress.
 */
package welterel.ui.operations;

import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class OperationEntry extends HBox {
    private final Text text;
    /**
     * Kept so each progress update rebuilds the line from the base text instead of appending to
     * the previous one.
     */
    private final String originalText;

    public OperationEntry(String textString) {
        setSpacing(10);

        text = new Text(textString);
        getChildren().add(text);
        originalText = text.getText();
    }

    public void updateProgress(double percent, long existingFileSize, long fileSize) {
        text.setText(originalText + " (" + formatBytes(existingFileSize) + "/" + formatBytes(fileSize) + ") [" + String.format("%.2f", percent) + "%]");
    }

    public void markAsWorking() {
        text.setFill(Color.GREY);
    }

    public void markAsCompleted() {
        text.setFill(Color.GREEN);
    }

    public void markAsFailed() {
        text.setFill(Color.RED);
    }

    private static String formatBytes(long bytes) {
        // Uses binary units: 1536 bytes gives "1.50 kB" and 3145728 gives "3.00 MB". The decimal
        // mark follows the default locale.
        if (bytes < 1024) { // 2^10
            return bytes + " B";
        } else if (bytes < 1048576) { // 2^20
            return String.format("%.2f kB", (bytes / (double) 1024));
        } else {
            return String.format("%.2f MB", (bytes / (double) 1048576));
        }
    }
}
