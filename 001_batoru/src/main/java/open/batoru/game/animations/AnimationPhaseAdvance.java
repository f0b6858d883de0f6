/*
 * Announces a new game phase with a khaki-on-black banner that slides in from the right of the
 * field overlay, holds, and then slides out to the left. Each play call builds the banner,
 * measures the overlay width, and queues two identical slide steps that share that width and the
 * banner group. The group is removed from the overlay when the second slide finishes.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public class AnimationPhaseAdvance extends TrackableSequentialTransition
{
	private final AnimationTracker tracker;
	private final GameConst.GamePhase phase;
	private final Group group = new Group();
	
	private double width;
	
	public AnimationPhaseAdvance(AnimationTracker tracker, GameConst.GamePhase phase)
	{
		super(tracker);
		
		this.tracker = tracker;
		this.phase = phase;
		
		group.setMouseTransparent(true);
	}
	
	@Override
	public void play()
	{
		width = UI.getTabGame().getFieldSceneOverlay().getRootNode().getWidth();
		
		StackPane node = new StackPane();
		
		node.setBackground(UIConst.Style.BACKGROUND_BLACK);
		node.setBorder(UIConst.Style.BORDER_KHAKI);
		node.setMinSize(500, 40);
		node.setMaxSize(node.getMinWidth(), node.getMinHeight());
		node.setPadding(new Insets(10));
	
		Text text = new Text(phase.getLongLabel());
		text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24));
		text.setFill(Color.KHAKI);
		
		node.getChildren().add(text);
		group.getChildren().add(node);
		
		// The group starts width/2 + 250 to the right, and each slide moves it left by the same
		// amount. With a width of 1600 it goes from 1050 to 0, then to -1050.
		group.setTranslateX(UI.getTabGame().getFieldSceneOverlay().getRootNode().getWidth()/2 + 250);
		// addFirst puts the banner at the back of the overlay's stacking order, beneath the
		// overlay's other children.
		UI.getTabGame().getFieldSceneOverlay().getRootNode().getChildren().addFirst(group);
		StackPane.setAlignment(node, Pos.CENTER_RIGHT);
		
		AnimationSlide aniSlide1 = new AnimationSlide();
		AnimationSlide aniSlide2 = new AnimationSlide();
		
		// The delay on the second slide holds the banner in place between the two moves.
		aniSlide2.setDelay(250);
		
		aniSlide1.setAnimationTracker(tracker);
		aniSlide2.setAnimationTracker(tracker);
		
		getAnimationList().add(aniSlide1);
		getAnimationList().add(aniSlide2);
		
		aniSlide2.setOnAnimationFinished(() -> UI.getTabGame().getFieldSceneOverlay().getRootNode().getChildren().remove(group));
		
		super.play();
	}
	
	private class AnimationSlide extends TrackableAnimation
	{
		private double startX;
		
		public AnimationSlide()
		{
			setStaticCycleDuration(200);
			setInterpolator(Interpolator.LINEAR);
		}
		
		@Override
		public void play()
		{
			// The start position is read at play time rather than at construction, so the second
			// slide continues from where the first one stopped.
			startX = group.getTranslateX();
			super.play();
		}
		
		protected void interpolate(double frac)
		{
			group.setTranslateX(startX - ((width/2 + 250) * frac));
		}
	}
}
