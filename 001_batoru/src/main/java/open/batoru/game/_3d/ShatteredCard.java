/*
 * Builds the shattered form of a card from per-face pieces. For each face index it makes a front
 * plane, an edge and a back plane, then gathers them into fragment groups that become this node's
 * children. The front takes the card's face texture, or its back texture when the card has no
 * indexed instance.
 */
package open.batoru.game._3d;

import javafx.scene.Node;

import open.batoru.core.Deck;

/**
 * Анимация разрушения поверженной карты.
 */
public class ShatteredCard extends Group3D {
    
    public ShatteredCard(Card3D source) {
        Group3D fragment = new Group3D();
                        
        for (int i = 0; i < CardMeshPlane.getTotalFaces(true); i++) {
            // The edge mesh depends on whether the source is a main-deck card or an LRIG card.
            CardMeshEdge fragmentEdge = new CardMeshEdge(
                Card3D.isMainDeckCard(source) ? Deck.DeckType.MAIN : Deck.DeckType.LRIG,
                i
            );
            CardMeshPlane fragmentFace = new CardMeshPlane(
                (source.getCardIndex().getIndexedInstance() != null ? source.getCardMeshFace() : source.getCardMeshBack())
                    .getMaterial().getDiffuseMap(),
                i
            );
            CardMeshPlane fragmentBack = new CardMeshPlane(
                source.getCardMeshBack().getMaterial().getDiffuseMap(),
                CardMeshPlane.utilGetYSymmetricalFace(i)
            );
            fragmentFace.setTransZ(-4);
            fragmentBack.setRotateY(180);
            fragment.getChildren().addAll(new Node[]{fragmentFace, fragmentEdge, fragmentBack});
                        
            //Часть фейсов объединяется во фрагменты по три, остальные остаются одиночными.
            if (i >= 2 && (i < 7 || i >= 9) && (i < 10 || i >= 12) && (i < 17 || i >= 19) &&
                (i < 20 || i >= 22) && (i < 27 || i >= 29) && (i < 30 || i >= 32) && (i < 37 || i >= 39)
            ) {
                // A fragment closes only when the condition holds, so faces 0 to 2 form one group,
                // faces 3 to 6 each stand alone, and 7 to 9, 10 to 12, 17 to 19, 20 to 22, 27 to
                // 29, 30 to 32 and 37 to 39 form triples.
                this.getChildren().add(fragment);
                fragment = new Group3D();
            }
        }
    }
}
