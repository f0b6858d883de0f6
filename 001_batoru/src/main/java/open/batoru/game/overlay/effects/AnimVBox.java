/*
 * Stacks child nodes vertically at full width, each at its preferred height with a fixed gap
 * between them, and can animate the children sliding into a new order. While a reorder animation
 * runs, layout is frozen and add, addFirst and remove calls are queued instead of being applied.
 * When the tracker reports that every slide has finished, the translations are reset, the children
 * are replaced by the new order, and the queued changes run in the order they were requested.
 */
package open.batoru.game.overlay.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Interpolator;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Region;

import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;

/**
 * VBox that can be rearranged with animations.
 */
public class AnimVBox extends Region {
    private double spacing = 10;
    /**
     * Changes requested during an animation are replayed after the final order is set, so they act
     * on the reordered list.
     */
    private final List<Runnable> mutationQueue = new ArrayList<>();
    /**
     * True from the start of animateReorder until its finish callback; it gates both the mutation
     * methods and layout.
     */
    private boolean isInAnimation;

    public AnimVBox() {
        // Lets clicks in the empty gaps reach nodes underneath instead of being caught by this
        // region's bounds.
        setPickOnBounds(false);
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
        requestLayout();
    }

    public void add(Node node) {
        if (!isInAnimation) {
            getChildren().add(node);
        } else {
            mutationQueue.add(() -> getChildren().add(node));
        }
    }

    public void addFirst(Node node) {
        if (!isInAnimation) {
            getChildren().addFirst(node);
        } else {
            mutationQueue.add(() -> getChildren().addFirst(node));
        }
    }

    public void remove(Node node) {
        if (!isInAnimation) {
            getChildren().remove(node);
        } else {
            mutationQueue.add(() -> getChildren().remove(node));
        }
    }

    @Override
    public ObservableList<Node> getChildren() {
        return super.getChildren();
    }

    @Override
    protected void layoutChildren() {
        // Skipping layout keeps each child's layoutY at its starting position, so the translate
        // animation is measured from that position.
        if (isInAnimation) {
            return;
        }

        double y = 0;
        for (Node child : getChildren()) {
            // With spacing 10 and three children that are each 30 high, the children land at y 0,
            // 40 and 80.
            double height = child.prefHeight(-1);
            child.resizeRelocate(0, y, getWidth(), height);
            y += height + spacing;
        }
    }

    /**
     * Precondition: sortedNodes holds every current child, because each child's end position is
     * looked up there and a missing one fails on unboxing. Every child must also be an
     * OverlayEffectsSidebarEntry.
     */
    public void animateReorder(List<? extends Node> sortedNodes, double durationMillis) {
        isInAnimation = true;

        Map<Node, Double> startY = new HashMap<>();
        Map<Node, Double> endY = new HashMap<>();

        double y = 0;

        for (Node node : sortedNodes) {
            double height = node.prefHeight(-1);
            endY.put(node, y);
            y += height + spacing;
        }

        for (Node node : getChildren()) {
            startY.put(node, node.getLayoutY());
        }

        AnimationTracker tracker = new AnimationTracker(getChildren().size());
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, getChildren().size());

        // Each child gets a linear slide by endY minus startY. For example, a child at 80 moving
        // to the top gets diffY -80 and sits at translateY -40 halfway through.
        for (int i = 0; i < getChildren().size(); i++) {
            var entry = (OverlayEffectsSidebarEntry)getChildren().get(i);
            var ani = new TrackableTranslateTransition(entry,
                    durationMillis, startY.get(entry), endY.get(entry));
            ani.setAnimationTracker(tracker);
            seqAni.getAnimationList(i).add(ani);
        }

        tracker.setOnTrackerAllFinished(() -> {
            // Translations return to zero before the real order is applied and layout places the
            // nodes at their end positions, so no node is displaced twice.
            for (Node node : getChildren()) {
                node.setTranslateY(0);
            }

            getChildren().setAll(sortedNodes);
            requestLayout();

            for (Runnable r : mutationQueue) {
                r.run();
            }
            mutationQueue.clear();

            isInAnimation = false;
        });

        seqAni.play();
    }

    private static class TrackableTranslateTransition extends TrackableAnimation {
        private final Node node;
        private final double diffY;

        /**
         * Only the difference is kept, so the node moves relative to its current layout position
         * rather than to absolute coordinates.
         */
        public TrackableTranslateTransition(Node node, double duration, double startY, double endY) {
            setStaticCycleDuration(duration);
            setInterpolator(Interpolator.LINEAR);

            this.node = node;
            this.diffY = endY - startY;
        }

        @Override
        protected void interpolate(double frac) {
            node.setTranslateY(diffY * frac);
        }
    }
}
