/*
 * Base for the content of one main tab: a StackPane root whose first child is a BorderPane.
 * Subclasses place their layout in border regions with addToTab and stack overlays above it with
 * addToTabRoot. The selection hooks do nothing unless overridden.
 */
package open.batoru.ui;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public abstract class UITab implements UI.Selectable {

	private final StackPane root;
	private final BorderPane content;

	public UITab() {
		root = new StackPane();
		content = new BorderPane();
		root.getChildren().add(content);
	}

	public Node getTabRoot() {
		return root;
	}

	public void onSelected() {
	}

	public void onDeselected() {
	}

	public enum Position {
		TOP,
		RIGHT,
		CENTER,
		BOTTOM,
		LEFT
	};

	protected final void addToTab(Node node, Position pos, Insets margin) {
		switch (pos) {
			case TOP:
				content.setTop(node);
				break;
			case RIGHT:
				content.setRight(node);
				break;
			case CENTER:
				content.setCenter(node);
				break;
			case BOTTOM:
				content.setBottom(node);
				break;
			case LEFT:
				content.setLeft(node);
				break;
		}
		BorderPane.setMargin(node, margin);
	}

	protected final void addToTabRoot(Node node) {
		// Without this, the overlay's empty bounds would catch clicks meant for the content
		// underneath.
		node.setPickOnBounds(false);
		root.getChildren().add(node);
	}

}
