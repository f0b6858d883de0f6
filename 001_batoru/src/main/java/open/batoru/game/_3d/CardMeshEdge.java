package open.batoru.game._3d;

import javafx.scene.shape.CullFace;

import open.batoru.Main;
import open.batoru.core.Deck;
import open.batoru.game.FieldConst;

/**
 * Боковая грань карты между лицом (Z -4) и рубашкой (Z 0), окрашенная по краю рубашки колоды.
 */
public class CardMeshEdge extends TexturedMesh {
    
    /**
     * The rim around the whole card. A null deck type counts as LRIG, as in Card3D.
     */
    public CardMeshEdge(Deck.DeckType deckType) {
        this(deckType, new double[]{
            -FieldConst.FIELD_CARD_WIDTH / 2.0, -FieldConst.FIELD_CARD_HEIGHT / 2.0, FieldConst.FIELD_CARD_WIDTH / 2.0, -FieldConst.FIELD_CARD_HEIGHT / 2.0,
            FieldConst.FIELD_CARD_WIDTH / 2.0, FieldConst.FIELD_CARD_HEIGHT / 2.0, -FieldConst.FIELD_CARD_WIDTH / 2.0, FieldConst.FIELD_CARD_HEIGHT / 2.0
        });
    }
    
    /**
     * The side walls of one shatter triangle of {@link CardMeshPlane}.
     */
    public CardMeshEdge(Deck.DeckType deckType, int faceIndex) {
        this(deckType, CardMeshPlane.getShatterFace(faceIndex));
    }
    
    private CardMeshEdge(Deck.DeckType deckType, double[] outline) {
        super(deckType == Deck.DeckType.MAIN ? Main.getImageCache().getMainCardBackImage() : Main.getImageCache().getLRIGCardBackImage());
        int n = outline.length / 2;
        for (int i = 0; i < n; i++) {
            getMesh().getPoints().addAll((float)outline[2 * i], (float)outline[2 * i + 1], (float)-FieldConst.FIELD_CARD_THICKNESS,
                                         (float)outline[2 * i], (float)outline[2 * i + 1], 0);
            int a = 2 * i, b = 2 * ((i + 1) % n);
            getMesh().getFaces().addAll(a, 0, b, 0, a + 1, 0, b, 0, b + 1, 0, a + 1, 0);
        }
        // One sample from the back's border tints the whole rim.
        getMesh().getTexCoords().setAll(0.01f, 0.5f);
        getRender().setCullFace(CullFace.NONE);
    }
    
}
