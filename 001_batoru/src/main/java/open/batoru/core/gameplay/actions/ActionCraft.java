/*
 * Creates a new card for a player from an image set and places it in that player's reveal zone. A
 * craft gizmo is shown at the same zone while the card assembles from shuffled shatter fragments.
 * dispatch sets up the card index, 3D card and gizmo, then playAssembleAnimation runs all fragment
 * animations plus one gizmo animation under a single tracker. When the tracker finishes, the
 * shatter and gizmo are removed and the action completes. The new index is the data table's value.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;

import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.GizmoCraft;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationCardShatterFragment;
import open.batoru.game.animations.AnimationGizmoCraft;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.ui.UI;

public class ActionCraft extends GameAction<CardIndex> {
    private final Game.GamePlayerRole rolePlayer;
    private final String imageSet;

    public ActionCraft(Game.GamePlayerRole rolePlayer, String imageSet) {
        this.rolePlayer = rolePlayer;
        this.imageSet = imageSet;
    }

    @Override
    protected void dispatch() {
        // A fresh index is created for the player in the REVEALED location, and the image set is
        // applied to that id.
        CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().createFreeIndex(this.rolePlayer, GameConst.CardLocation.REVEALED);
        cardIndex.setImageSet(cardIndex.getId(), this.imageSet);
        this.getDataTable().add(cardIndex);
        
        Card3D card3D = new Card3D(null);
        card3D.setCardIndex(cardIndex);
        
        // Flag 8 is set as the base value only if the card does not already have it.
        if(!cardIndex.getIndexedInstance().isState(8)) {
            cardIndex.getIndexedInstance().getCardStateFlags().setBaseValue(8);
        }
        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
        
        // Vertical only when the card type is not horizontal and the image set mask is not
        // VERTICAL; otherwise the card is rotated 90 degrees.
        boolean isVertical = !CardConst.CardType.isCardInHorizontalOrientation(cardIndex.getCardReference().getType())
                             && CardLoader.getImageSetMaskType(cardIndex.getImageSet()) != CardDataImageSet.MaskType.VERTICAL;
        
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.rolePlayer);
        card3D.setTranslate(field.getRevealZone().getNextCardOrigin());

        if(!isVertical) {
            card3D.setRotateZ(90);
        }
        
        field.getChildren().add(card3D);
        card3D.setOwnerZone(field.getRevealZone());
        
        GizmoCraft gizmoCraft = new GizmoCraft(isVertical);
        gizmoCraft.setTranslate(field.getRevealZone().getNode());
        
        // The gizmo turns 180 degrees to match a flipped reveal zone.
        if(field.getRevealZone().isFlipped()) {
            gizmoCraft.setRotateZ(180);
        }
        field.getChildren().add(gizmoCraft);
        this.playAssembleAnimation(gizmoCraft, card3D);
    }
    
    private void playAssembleAnimation(GizmoCraft gizmoCraft, Card3D card3D) {
        // The card is split into fragment nodes, and a shuffled copy sets the order in which they
        // reassemble.
        card3D.shatter();
        List<Node> listFragments = new ArrayList<>(card3D.getShatter().getChildren());
        Collections.shuffle(listFragments);

        // One count per fragment plus one for the gizmo animation; for example, 20 fragments give
        // a tracker of 21.
        AnimationTracker tracker = new AnimationTracker(card3D.getShatter().getChildren().size() + 1);
        tracker.setOnTrackerAllFinished(() -> {
                    card3D.removeShatter();
                    UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.rolePlayer).getChildren().remove(gizmoCraft);

                    this.setAsCompleted();
        });

        // List 0 holds the gizmo animation, and list i + 1 holds fragment i.
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, listFragments.size() + 1);

        AnimationCardShatterFragment aniAssemble = null;

        for(int i = 0; i < listFragments.size(); i++) {
            Node node = listFragments.get(i);
            aniAssemble = new AnimationCardShatterFragment((Group3D) node, false, true);
            if(i > 0) {
                // Fragment 0 starts at once; fragment i waits i * 25 plus a random offset from
                // UtilRandom.get(-25, 25), so fragment 4 waits about 100 give or take 25.
                aniAssemble.setDelay((i * 25) + UtilRandom.get(-25, 25));
            }

            aniAssemble.setAnimationTracker(tracker);
            seqAni.getAnimationList(i + 1).add(aniAssemble);
        }

        // The gizmo runs until 300 ms after the last fragment created in the loop finishes, using
        // that fragment's delay plus its cycle duration.
        AnimationGizmoCraft aniCraft = new AnimationGizmoCraft(gizmoCraft, aniAssemble.getDelay().toMillis()
                                                                                + aniAssemble.getCycleDuration().toMillis() + 300 /*extra 0.3 s after the last fragment*/);
        aniCraft.setAnimationTracker(tracker);
        seqAni.getAnimationList(0).add(aniCraft);

        seqAni.play();
    }
}
