package open.batoru.ui;

import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Text;

/**
 * A label drawn with a black outline around its glyphs, readable over card art.
 */
public class OutlinedText extends StackPane {

	private final Text text = new Text();

	public OutlinedText(double outlineWidth) {
		// The stroke lies outside the glyphs, so it never covers the fill.
		text.setStroke(Color.BLACK);
		text.setStrokeWidth(outlineWidth);
		text.setStrokeType(StrokeType.OUTSIDE);
		getChildren().add(text);
		// Kept at its own size, so the parent's alignment places it.
		setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
	}

	public Text getText() {
		return text;
	}

	public void setText(String value) {
		text.setText(value);
	}
}
