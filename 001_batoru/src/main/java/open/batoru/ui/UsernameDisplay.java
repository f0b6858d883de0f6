/*
 * Renders a username as bold 12-point text, coloured by the user's first badge and followed by
 * badge icons whose tooltips show at once. Horizontal orientation puts the text and icons in one
 * row. Vertical orientation puts the text above a single icon or above a row of all icons. box and
 * boxBadges stay null when no container is built, and the alignment and style setters then do
 * nothing.
 */
package open.batoru.ui;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import open.batoru.networking.UsernameData;
import open.batoru.parsers.BadgesParser;
import open.batoru.parsers.LanguageParser;

public class UsernameDisplay extends Group {

	private final Orientation orientation;
	private final Text text;
	private Pane box;
	private HBox boxBadges;

	public UsernameDisplay(String username, Orientation orientation) {
		this.orientation = orientation;
		this.text = new Text(username);
		text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
		Integer[] badgeIds = UsernameData.getBadgeIds(username);
		// Null or empty badge data, or an unknown first badge, leaves only the plain uncoloured
		// text and skips all other badges.
		if (badgeIds != null && badgeIds.length > 0) {
			BadgesParser.PlayerBadge primaryBadge = BadgesParser.getBadge(badgeIds[0]);
			if (primaryBadge == null) {
				getChildren().add(text);
				return;
			}
			text.setStyle("-fx-fill: " + primaryBadge.hexColor());
			if (orientation == Orientation.HORIZONTAL) {
				HBox container = new HBox(text);
				container.setSpacing(5);
				getChildren().add(container);
				box = container;
				// The loop starts at index 0, so the primary badge's icon comes first. Ids that
				// getBadge cannot resolve are skipped.
				for (int badgeId : badgeIds) {
					BadgesParser.PlayerBadge badge = BadgesParser.getBadge(badgeId);
					if (badge != null) {
						container.getChildren().add(newBadgeIcon(badge));
					}
				}
			} else {
				VBox container = new VBox(text);
				container.setSpacing(5);
				getChildren().add(container);
				box = container;
				// With one id, the primary badge already resolved is added directly. With several,
				// all resolvable icons share one row under the text.
				if (badgeIds.length == 1) {
					container.getChildren().add(newBadgeIcon(primaryBadge));
				} else {
					HBox containerBadges = new HBox();
					containerBadges.setSpacing(5);
					for (int badgeId : badgeIds) {
						BadgesParser.PlayerBadge badge = BadgesParser.getBadge(badgeId);
						if (badge != null) {
							containerBadges.getChildren().add(newBadgeIcon(badge));
						}
					}
					container.getChildren().add(containerBadges);
					boxBadges = containerBadges;
				}
			}
		} else {
			getChildren().add(text);
		}
	}


	private ImageView newBadgeIcon(BadgesParser.PlayerBadge badge) {
		ImageView imageIcon = new ImageView(badge.imageIcon());
		// Picking on bounds lets the tooltip show over the icon's transparent pixels too.
		imageIcon.setPickOnBounds(true);
		Tooltip tooltip = new Tooltip(badge.title());
		tooltip.setShowDelay(Duration.ZERO);
		Tooltip.install(imageIcon, tooltip);
		return imageIcon;
	}

	public void setTextAlignment(TextAlignment textAlignment) {
		text.setTextAlignment(textAlignment);
	}

	public void setTextWrappingWidth(int wrappingWidth) {
		text.setWrappingWidth(wrappingWidth);
	}

	public void setBoxAlignment(Pos alignment) {
		if (box == null) {
			return;
		}
		// The cast matches the container type the constructor chose from the orientation. In
		// vertical mode the badge row, if there is one, is aligned too.
		if (orientation == Orientation.HORIZONTAL) {
			((HBox) box).setAlignment(alignment);
		} else {
			((VBox) box).setAlignment(alignment);
			if (boxBadges != null) {
				boxBadges.setAlignment(alignment);
			}
		}
	}

	public void setBoxStyle(String cssClass, boolean set) {
		if (box == null) {
			return;
		}
		if (set) {
			box.getStyleClass().add(cssClass);
		} else {
			// Removes one occurrence of the class, so a class added twice needs two removals.
			box.getStyleClass().remove(cssClass);
		}
	}

}
