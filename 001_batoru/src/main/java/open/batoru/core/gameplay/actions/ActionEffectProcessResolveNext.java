/*
 * Resolves the next ability of its bucket when the bucket holds any, and completes either way.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;

public class ActionEffectProcessResolveNext extends GameAction<Object> {

    private final EffectBucket sourceBucket;

    public ActionEffectProcessResolveNext(EffectBucket sourceBucket) {
        this.sourceBucket = sourceBucket;
    }

    @Override
    protected void dispatch() {
        treatAsMidEffAction();

        if (sourceBucket.getAbilitiesNum() > 0) {
            sourceBucket.resolveNext();
        }
        setAsCompleted();
    }
}
