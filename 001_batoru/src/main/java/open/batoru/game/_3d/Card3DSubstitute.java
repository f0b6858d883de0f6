package open.batoru.game._3d;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.game.FieldZone;
import open.batoru.ui.UI;

/**
 * <p>
 * Represents a substitute of a {@link Card3D} object. Substitute card can't be referenced directly as it's only used as a visual substitute.
 * </p>
 */
public class Card3DSubstitute extends Card3D {
	
	private final Card3D source;
	
	/**
	 * <p>
	 * Creates a substitute card that follows a specified source card index.
	 * </p>
	 *
	 * @param source The source 3D card object.
	 */
	public Card3DSubstitute(Card3D source) {
		// The deck type is always MAIN, so the back is the main card back whatever the source is.
		super(Deck.DeckType.MAIN);
		this.source = source;
		// The source's CardIndex is shared without registering this substitute as its source card.
		adoptCardIndex(source);
		
		getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.TANABATA));		
		// These handlers replace the ones installed by the superclass constructor.
		installSubstituteMouseEvents();
	}
	
	private void installSubstituteMouseEvents() {
		setOnMouseEntered(e -> {
			UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(getCardIndex());			
			if(source.getOwnerZone() instanceof FieldZone) ((FieldZone)(source.getOwnerZone())).getZoneMesh().fireEvent(e);
		});
		
		setOnMouseExited(e -> {
			if(source.getOwnerZone() instanceof FieldZone) ((FieldZone)(source.getOwnerZone())).getZoneMesh().fireEvent(e);
		});
		
		// Clicks are reported as the source card, never as the substitute.
		setOnMouseClicked(e -> Game.getCurrentGame().getPlayerControl().onCardClicked(source));
	}
	
	/**
	 * <p>
	 * Gets originating 3D card object which this substitute is the replacement.
	 * </p>
	 *
	 * @return Originating 3D card object which this substitute is the replacement.
	 */
	public Card3D getSource() {
		return source;
	}
	
}
