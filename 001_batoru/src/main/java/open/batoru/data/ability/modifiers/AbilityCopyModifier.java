/*
 * Copies the abilities that the handler accepts from a card picked by a target filter onto each
 * card this modifier is enabled on, and takes them back off on disable. The filter's exported
 * table is fetched on the first enable and the same table object is reused afterwards.
 * shouldForceUpdate requests a refresh once that filter first yields data. One list of copies is
 * shared by every card the modifier is enabled on.
 */
package open.batoru.data.ability.modifiers;

import java.util.ArrayList;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityFunctionalConditionalHandler;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.game.overlay.log.LogEntryAbility;
import open.batoru.ui.UI;

public class AbilityCopyModifier extends ConstantModifier {

    private final TargetFilter filter;
    private final AbilityFunctionalConditionalHandler handler;

    private DataTable<CardIndex> cachedData;
    private int lastSize;

    private final ArrayList<Ability> copiedAbilities = new ArrayList<>();

    public AbilityCopyModifier(TargetFilter filter, AbilityFunctionalConditionalHandler handler) {
        this.filter = filter;
        this.handler = handler;
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        // While lastSize is 0 each call re-reads the filter size and returns true when it becomes
        // non-zero; once lastSize is set, it returns false.
        if (lastSize == 0) {
            lastSize = filter.getExportedData().size();
            return lastSize != 0;
        } return false;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        if (cachedData == null) cachedData = filter.getExportedData();

        if (cachedData.isEmpty()) return;

        lastSize = cachedData.size();

        // The copy source is whichever card the table's get() returns.
        CardIndex source = cachedData.get();

        source.getIndexedInstance().getAbilityList().stream()
                .filter(handler::handle)
                .forEach(ability -> {
                    Ability abilityCopy = cardIndex.getIndexedInstance().copyAbility(ability);
                    // A null result from copyAbility means nothing was attached, so nothing is
                    // recorded for removal.
                    if (abilityCopy != null) copiedAbilities.add(abilityCopy);
                });
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        if (!copiedAbilities.isEmpty()) {
            copiedAbilities.forEach(abilityCopy -> {
                cardIndex.getIndexedInstance().removeAbilitySafe(abilityCopy);
                // UI log changes are posted to the JavaFX application thread through runLater.
                Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(
                        LogEntryAbility.newAttachedAbilityLogEntry(new EventAbilityGain(cardIndex, abilityCopy,
                                getSourceAbility()), LogEntryAbility.AbilityState.LOST)));

            });

            // After constant updates finish, the card's abilities are fully cleared, skipped if
            // the index no longer has an instance by then.
            Game.getCurrentGame().getGameRules().getEffectProcessor().addConstantUpdatePostProcessingJob(() -> {
                if (cardIndex.getIndexedInstance() != null) cardIndex.getIndexedInstance().clearAllAbilitiesSafe();
            });

            // Emptying the list makes a repeated disable a no-op.
            copiedAbilities.clear();
        }
    }

}
