/*
 * Swaps the visible card stacks of two SIGNI zones over 500 ms. The non-attached cards of each
 * zone slide sideways to the other zone's next card position. When the animation ends, the card
 * list data is handed across. Attached cards at the start of each list stay where they are.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationZoneExchange extends TrackableAnimation
{
	private final ZoneSIGNI zone1;
	private final ZoneSIGNI zone2;
	
	private final int offset1;
	private final int offset2;
	
	private double zone1CardOriginStartX;
	private double zone1CardOriginDiffX;
	
	private double zone2CardOriginStartX;
	private double zone2CardOriginDiffX;
	
	private static final int DURATION = 500;
	
	public AnimationZoneExchange(ZoneSIGNI zone1, ZoneSIGNI zone2)
	{
		setCycleDuration(AnimationZoneExchange.DURATION);
		setInterpolator(Interpolator.LINEAR);
		
		//make zone 1 the one with more (non-attached) cards
		this.zone1 = (zone1.getTotalCards() - zone1.getAttachedZoneCardsNum() < zone2.getTotalCards() - zone2.getAttachedZoneCardsNum() ? zone2 : zone1);
		// On a tie, the two zones keep the order in which they were passed.
		this.zone2 = (zone1.getTotalCards() - zone1.getAttachedZoneCardsNum() < zone2.getTotalCards() - zone2.getAttachedZoneCardsNum() ? zone1 : zone2);
		
		// Each offset marks where that zone's non-attached cards begin in its card list.
		this.offset1 = this.zone1.getAttachedZoneCardsNum();
		this.offset2 = this.zone2.getAttachedZoneCardsNum();
		
		setOnAnimationFinished(() -> ZoneSIGNI.transferCardListData(zone1, zone2));
	}
	
	@Override
	public void play()
	{
		// If both zones are the same, there is nothing to swap, so play returns without starting
		// the animation.
		if (zone1 == zone2)
			return;
		
		zone1CardOriginStartX = zone1.getNextCardOrigin().getX();
		zone1CardOriginDiffX = zone2.getNextCardOrigin().getX() - zone1CardOriginStartX;
		
		if (zone2.getTopCard() != null)
		{
			zone2CardOriginStartX = zone2.getNextCardOrigin().getX();
			zone2CardOriginDiffX = zone1.getNextCardOrigin().getX() - zone2CardOriginStartX;
		}
			
		super.play();
	}
	
	@Override
	protected void interpolate(double frac)
	{
		for (int i = offset1; i < zone1.getTotalCards(); i++)
		{
			Card3D card3D = zone1.getZoneCardList().get(i);
			card3D.setTransX(zone1CardOriginStartX + zone1CardOriginDiffX * frac);
			// The depth is shifted by the difference in attached counts so that a moving stack
			// lines up with the other zone's attached cards. With offsets 0 and 2, a card at index
			// 0 goes from z 0 to -8, which is the depth of index 2.
			card3D.setTransZ(i * -4 - (offset2 - offset1) * 4 * frac);
		}
		
		for (int i = offset2; i < zone2.getTotalCards(); i++)
		{
			Card3D card3D = zone2.getZoneCardList().get(i);
			card3D.setTransX(zone2CardOriginStartX + zone2CardOriginDiffX * frac);
			card3D.setTransZ(i * -4 - (offset1 - offset2) * 4 * frac);
		}
	}
}
