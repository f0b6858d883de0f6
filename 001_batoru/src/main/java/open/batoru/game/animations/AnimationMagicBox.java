/*
 * Swings the two lids of a 3D box about their vertical axis to open or close it over 500 ms,
 * easing out when opening and easing in when closing. playAnimations creates a left lid and a
 * right lid in the zone, animates both, and removes them afterwards. When a card is revealed on
 * opening, a particle spray over that card takes over the removal of the lids.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.image.Image;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.MagicBoxLid;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationMagicBox extends TrackableAnimation
{	
	private static final Image TEXTURE_LIFEBURST = new Image("file:images/textures/gfx/lifeburst.png");
	private static final Image TEXTURE_STAR = new Image("file:images/textures/gfx/magic_box/star.png");
	
	private final Group3D magicBoxLid;
	
	private final double startAngle;
	private final double diffAngle;
	
	private static final int DURATION = 500;
	
	public AnimationMagicBox(MagicBoxLid magicBoxLid, boolean isClosing)
	{
		setCycleDuration(AnimationMagicBox.DURATION);
		setInterpolator(isClosing ? Interpolator.EASE_IN : Interpolator.EASE_OUT);
		
		this.magicBoxLid = magicBoxLid;
		// Closing starts from plus or minus 90 degrees and ends at 0. Opening goes from 0 to 90
		// for the left lid, or to -90 for the right lid, because diffAngle is subtracted: for the
		// left lid opening, 0 minus -90 gives 90.
		this.startAngle = (isClosing ? (magicBoxLid.isLeft() ? 90 : -90) : 0);
		this.diffAngle = (90 * (isClosing ? 1 : -1) * (magicBoxLid.isLeft() ? 1 : -1));
	}
	
	@Override
	public void interpolate(double frac)
	{
		magicBoxLid.setRotateY(startAngle - diffAngle * frac);
	}
	
	public static void playAnimations(CardIndex cardIndex, Zone zone, boolean isClosing)
	{
		MagicBoxLid lid1 = new MagicBoxLid(true);
		MagicBoxLid lid2 = new MagicBoxLid(false);
		
		lid1.addToZone(zone);
		lid2.addToZone(zone);
		
		AnimationMagicBox aniBox1 = new AnimationMagicBox(lid1, isClosing);
		AnimationMagicBox aniBox2 = new AnimationMagicBox(lid2, isClosing);
		
		if (!isClosing && cardIndex != null)
		{
			boolean hasLifeBurst = cardIndex.getIndexedInstance().findLifeBurstAbility().isPresent();
			
			AnimationCardEmojiSpray aniSpray = new AnimationCardEmojiSpray(
				cardIndex.getSourceCard3D(), 5, 5, 250, 250, 60, 360, 200, 250,
				hasLifeBurst ? () -> TEXTURE_LIFEBURST : () -> TEXTURE_STAR
			);
			
			if (!hasLifeBurst)
				aniSpray.colorize(GameConst.CardUnderType.ZONE_MAGIC_BOX.getColor());
			
			// The spray waits 100 ms before it starts. Lid removal is tied to the end of the
			// spray, so the lids stay in the zone until the particles finish.
			aniSpray.setOnAnimationFinished(() -> 
			{
				lid1.removeFromZone();
				lid2.removeFromZone();
			});
			
			aniSpray.setDelay(100);
			aniSpray.play();
		}
		else
		{
			aniBox1.setOnAnimationFinished(() -> 
			{
				lid1.removeFromZone();
				lid2.removeFromZone();
			});
		}
		
		aniBox1.play();
		aniBox2.play();
	}
}
