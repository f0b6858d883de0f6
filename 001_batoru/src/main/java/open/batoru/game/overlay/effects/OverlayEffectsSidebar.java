/*
 * Shows pending effects as a narrow column of entries. Entries whose source bucket is the turn
 * player's go in the top animated stack, the others go in the bottom stack, and an arrow glyph
 * separates the two. Most public calls look up an entry by its source ability and forward to it;
 * the others create or remove entries. The column becomes visible when an effect is added and is
 * hidden by clearAll or by a removal that leaves both stacks empty. reorderEffects turns a table
 * of per-position offsets into a new order and hands it to the stack's slide animation.
 */
package open.batoru.game.overlay.effects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.parsers.LanguageParser;

public class OverlayEffectsSidebar {
    /**
     * Outer column holding the top stack, the separator and the bottom stack; getNode hands this
     * to the scene.
     */
    private final VBox node = new VBox();
    private final AnimVBox containerEffectsTop = new AnimVBox();
    private final AnimVBox containerEffectsBottom = new AnimVBox();
    private final StackPane nodeSeparator = new StackPane();

    public OverlayEffectsSidebar() {
        node.setSpacing(10.0);
        StackPane.setAlignment(node, Pos.CENTER_LEFT);
        node.setMaxWidth(24.0);
        node.setPickOnBounds(false);

        nodeSeparator.setLayoutX(7);
        nodeSeparator.setMaxWidth(24.0);
        nodeSeparator.setMaxHeight(14.5);

        Text separator = new Text("▼");
        separator.setFill(Color.KHAKI);
        separator.setFont(Font.font(LanguageParser.getString("UI_FONT"), 16));
        nodeSeparator.getChildren().add(separator);

        node.getChildren().addAll(containerEffectsTop, nodeSeparator, containerEffectsBottom);
        // Hidden until the first effect is added.
        node.setVisible(false);
    }

    private AnimVBox getContainerByGroup(OverlayEffectsSidebarEntry entry) {
        // Uses the group fixed when the entry was built, so a removal targets the same stack the
        // entry was added to.
        return entry.isInTopGroup() ? containerEffectsTop : containerEffectsBottom;
    }

    private void addToEffectsContainer(OverlayEffectsSidebarEntry entry, boolean isLast) {
        if (isLast) {
            getContainerByGroup(entry).add(entry);
        } else {
            getContainerByGroup(entry).addFirst(entry);
        }
    }

    private void removeFromEffectsContainer(OverlayEffectsSidebarEntry entry) {
        // The balloon lives in a separate overlay pane, so it must be taken down explicitly or it
        // would stay on screen after the entry is gone.
        entry.hideEffectBalloon();
        getContainerByGroup(entry).remove(entry);
    }

    private Optional<OverlayEffectsSidebarEntry> getEffectEntryBySource(Ability sourceAbility) {
        // Picks the stack by whether the ability's owner is the turn player, compares abilities by
        // identity and returns the first match. An empty result makes every caller below do
        // nothing.
        if (sourceAbility.getAbilityOwner() == Game.getCurrentGame().getGameRules().getTurnPlayer()) {
            return containerEffectsTop.getChildren()
                    .stream()
                    .map(OverlayEffectsSidebarEntry.class::cast)
                    .filter(e -> e.getSourceAbility() == sourceAbility)
                    .findFirst();
        } else {
            return containerEffectsBottom.getChildren()
                    .stream()
                    .map(OverlayEffectsSidebarEntry.class::cast)
                    .filter(e -> e.getSourceAbility() == sourceAbility)
                    .findFirst();
        }
    }

    public void addEffect(Ability ability) {
        // Appends at the end; the two-argument form with isLast false inserts at the front
        // instead.
        addEffect(ability, true);
    }

    public void addEffect(Ability ability, boolean isLast) {
        OverlayEffectsSidebarEntry entry = new OverlayEffectsSidebarEntry(ability);
        addToEffectsContainer(entry, isLast);
        node.setVisible(true);
    }

    public void confirmNonMandatoryEffect(Ability ability) {
        getEffectEntryBySource(ability)
                .ifPresent(entry -> entry.setOpacity(1.0));
    }

    public void removeEffect(Ability ability) {
        getEffectEntryBySource(ability)
                .ifPresent(entry -> {
                    removeFromEffectsContainer(entry);

        // Checked after each removal. While a stack is animating, the removal is only queued, so
        // the child list can still be non-empty here.
        if (containerEffectsTop.getChildren().isEmpty() && containerEffectsBottom.getChildren().isEmpty()) {
            node.setVisible(false);
        }
                });
    }

    public void setEffectAsWaitingCutInResponse(Ability ability, boolean set) {
        getEffectEntryBySource(ability)
                .ifPresent(entry -> entry.setAsWaitingCutInResponse(set));
    }

    public void reorderEffects(EffectBucket sourceBucket, DataTable<Integer> dataSortedOrderDiffs) {
        // The bucket is compared by identity with the turn player's bucket to choose the stack.
        boolean isTop = Game.getCurrentGame().getGameRules().getEffectProcessor().getTurnPlayerBucket() == sourceBucket;
        AnimVBox container = isTop ? containerEffectsTop : containerEffectsBottom;

        // The table must hold exactly one more value than the stack has entries. On a mismatch,
        // only a warning is logged and the order is left alone. The last value is never read.
        if (dataSortedOrderDiffs.size() - 1 != container.getChildren().size()) {
            Log.printMessage(true, "Warning: Effect order list differs from side bar list. (" +
                    dataSortedOrderDiffs.size() + " != " + container.getChildren().size() + ")");
            return;
        }

        // Open balloons are closed first because they were positioned for the old order.
        container.getChildren().forEach(node -> ((OverlayEffectsSidebarEntry)node).hideEffectBalloon());

        List<OverlayEffectsSidebarEntry> newOrder = new ArrayList<>(Collections.nCopies(container.getChildren().size(), null));

        // Each value is the offset from an entry's old index to its new one. Children A, B, C with
        // offsets 2, 0, -2 end up as C, B, A. The offsets must form a permutation; otherwise a
        // slot stays null or an index falls outside the list.
        for (int i = 0; i < container.getChildren().size(); i++) {
            int diff = dataSortedOrderDiffs.get(i);
            int newIndex = i + diff;
            newOrder.set(newIndex, (OverlayEffectsSidebarEntry)container.getChildren().get(i));
        }

        // Each slide takes 100 milliseconds.
        container.animateReorder(newOrder, 100);
    }

    public void setEffectChosenModes(Ability ability, int bitsModes, ModalChoiceRepeatTracker choiceRepeatTracker) {
        getEffectEntryBySource(ability)
                .ifPresent(entry -> entry.setChosenModes(bitsModes, choiceRepeatTracker));
    }

    public void setEffectChosenOption(Ability ability, String option) {
        getEffectEntryBySource(ability)
                .ifPresent(entry -> entry.setChosenOption(option));
    }

    public void setEffectChosenTarget(Ability ability, Game.GamePlayerRole sourceTargetRole, CardIndex target) {
        getEffectEntryBySource(ability)
                .ifPresent(entry -> entry.setChosenTarget(sourceTargetRole, target));
    }

    public final void clearAll() {
        // Clears the child lists directly, bypassing the queue AnimVBox uses during an animation.
        node.setVisible(false);
        containerEffectsTop.getChildren().clear();
        containerEffectsBottom.getChildren().clear();
        nodeSeparator.setLayoutY(0);
    }

    public final VBox getNode() {
        return node;
    }
}
