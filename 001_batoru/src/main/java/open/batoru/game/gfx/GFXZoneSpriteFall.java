/*
 * Shows sprites falling onto one zone of the field. The constructor builds `count` planes that
 * share one texture, gives each its own looping animation, and puts them all in a single group.
 * That group is placed at the zone's translation. Each animation waits a random delay before its
 * first fall. Every cycle it picks a new random spot inside the zone and a new random rotation,
 * then eases the sprite from `-fallHeight` on Z down to the zone's level. `onAttached` adds the
 * group to the role's player field, and `onDetached` stops every animation before removing the
 * group.
 */
package open.batoru.game.gfx;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.CullFace;
import javafx.util.Duration;

import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

/**
 * GFX Zone Sprite Fall
 */
public class GFXZoneSpriteFall extends GFX {
    
    private final Game.GamePlayerRole rolePlayer;
    private final Group3D node = new Group3D();
    private final double fallHeight;
    private final double fallDuration;
    private final Zone zone;
    private final List<TrackableAnimation> animations = new ArrayList<>();
    
    /**
     * Construct GFX Zone Sprite Fall
     * @param rolePlayer GamePlayerRole
     * @param location CardLocation
     * @param textureName File name
     * @param count Sprite count
     * @param width Sprite width
     * @param height Sprite height
     * @param fallHeight Fall height in pixels
     * @param fallDuration Fall duration in millis
     * @param colorRGB Diffuse Color RGB. Can be null
     */
    public GFXZoneSpriteFall(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, int count, int width, int height, int fallHeight, int fallDuration, int[] colorRGB){
        zone = FieldData.getZoneByLocation(rolePlayer, location);
        if(zone == null) throw new IllegalArgumentException();
        this.fallHeight = fallHeight;
        this.fallDuration = fallDuration;
        Image texture = new Image("file:images/textures/gfx/"+textureName+".png");
        for(int i = 0; i < count; i++){
            // Init fall node
            Plane fallNode = new Plane(width, height, texture);
            if(colorRGB != null) fallNode.getMaterial().setDiffuseColor(Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2]));
            fallNode.getRender().setCullFace(CullFace.NONE);
            // Sprites stay hidden until their first `interpolate` call, so one still waiting on
            // its delay is never seen at a default position.
            fallNode.setVisible(false);
            // Init animation
            AnimationSpriteFall aniFall = new AnimationSpriteFall(fallNode);
            // A random delay from 0 to `fallDuration` spreads out the first drops so the sprites
            // do not fall together.
            aniFall.setDelay(Duration.millis(UtilRandom.get(0, fallDuration)));
            aniFall.play();
            animations.add(aniFall);
            // Save data
            node.getChildren().add(fallNode);
        }
        // Init node
        node.setTranslate(zone.getNode());
        node.setMouseTransparent(true);
        this.rolePlayer = rolePlayer;
    }
    
    @Override
    public void onAttached() {
         UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().addLast(node);
    }
    
    @Override
    public void onDetached() {
        // Each animation is stopped here; left running, they would keep restarting after the group
        // leaves the scene.
        for(TrackableAnimation ani : animations)
            ani.stop();
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(node);
    }
    
    /**
     * Fall animation class
     */
    public class AnimationSpriteFall extends TrackableAnimation {
        
        private final Group3D fallNode;
        private Vector3D startPos;
        private Vector3D rot;
        
        /**
         * Init animation
         * @param fallNode Node to move
         */
        public AnimationSpriteFall(Group3D fallNode){
            setInterpolator(Interpolator.EASE_OUT);
            setCycleDuration(Duration.millis(fallDuration));
            this.fallNode = fallNode;
            // When a fall ends, it restarts with no delay, and `play()` picks a new position and
            // rotation, so each sprite loops until `onDetached`.
            setOnAnimationFinished(() -> {
                setDelay(Duration.ZERO);
                play();
            });
        }
        
        @Override
        public void play(){
            // X falls in [-width/2, width/2] and Y in [-height/2, height/2] of the zone, and Z
            // starts `fallHeight` above it.
            fallNode.setTranslate(UtilRandom.get(-zone.getWidth()/2, zone.getWidth()/2), UtilRandom.get(-zone.getHeight()/2, zone.getHeight()/2), -fallHeight);
            startPos = new Vector3D(fallNode, Vector3D.VectorType.ORIGIN); 
            rot = new Vector3D(UtilRandom.get(-360, 360), UtilRandom.get(-360, 360), UtilRandom.get(-360, 360));
            super.play();
        }
        
        @Override
        public void interpolate(double frac) {
            fallNode.setVisible(true);
            // Z goes from the start value to 0 as `frac` goes from 0 to 1. For example, with a
            // start of -300 and `frac` 0.5, Z = -300 - (-150) = -150.
            fallNode.setTransZ(startPos.getZ() - (startPos.getZ() * frac));
            fallNode.setRotate(rot, frac);
        }
    }
}
