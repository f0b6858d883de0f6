package open.batoru.ui.home;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A panel of the online service on the home tab. Its controls go in the content box, which is the
 * first child of the stack, so a subclass can lay other nodes over it.
 */
public abstract class HomePanelOnline extends StackPane {
	
	private final VBox content = new VBox();
	
	//-------------------------------------------------------------------------------------------------------
	public HomePanelOnline() {
		content.setPadding(new Insets(10));
		content.setAlignment(Pos.CENTER);
		content.setSpacing(10);
		content.getStyleClass().add("ui_home_panel");
		getChildren().add(content);
	}
	//-------------------------------------------------------------------------------------------------------
	public VBox getContent() {
		return content;
	}
	//-------------------------------------------------------------------------------------------------------
}
