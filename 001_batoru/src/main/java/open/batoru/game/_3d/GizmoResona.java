/*
 * Builds a radar of at most five concentric textured circles pushed back along z, each an inner
 * (non-static) object tied to its parent. The parent only counts descents. Each markAsDescended
 * call on any circle increments the shared counter read by getDescendedCirclesCount, so marking
 * the same circle twice counts twice.
 */
package open.batoru.game._3d;

import javafx.scene.image.Image;

import open.batoru.UtilRandom;

/**
 * Радар резоны.
 */
public class GizmoResona extends Group3D {
    
    /**
     * Класс окружности радара.
     */
    public class GizmoResonaCircle extends Group3D {
        
        private final int id;
        private final Plane mesh;
        /**
         * The size given to Plane grows by id: id 0 gets 744 and id 4 gets 744 + 4 * 140 = 1304.
         */
        private static final int SIZE_INITIAL = 744, SIZE_STEP = 140;
        
        public GizmoResonaCircle(int id) {
            this.id = id;
            // The texture file number is id + 1, so circle 0 loads circle1.png.
            mesh = new Plane(SIZE_INITIAL + id * SIZE_STEP, new Image("file:images/textures/gfx/resona/circle" + (id + 1) + ".png"));
            setTransZ(-2000);
            // Odd ids take the random draw minus 360, which looks the same on screen but changes
            // the stored angle that later rotations start from.
            setRotateZ(UtilRandom.get_z(360) - (id % 2 == 0 ? 0 : 360));
            getChildren().add(mesh);
            setMouseTransparent(true);
        }
        
        /**
         * Отметить окружность как опустившуюся.
         */
        public void markAsDescended() {
            numDescendedCircles++;
        }
        
        public int getCircleId() { return id; }
        public Plane getMesh() { return mesh; }
    }
    
    public static final int MAX_CIRCLES = 5;
    
    private final GizmoResonaCircle[] listCircles;
    private int numDescendedCircles;
    
    public GizmoResona(int numCircles) {
        // The count is capped at MAX_CIRCLES, so 8 gives 5 circles, and a negative count makes the
        // array allocation throw.
        listCircles = new GizmoResonaCircle[Math.min(numCircles, MAX_CIRCLES)];
        
        for (int i = 0; i < listCircles.length; ++i) {
            listCircles[i] = new GizmoResonaCircle(i);
            getChildren().add(listCircles[i]);
        }
    }
    
    public GizmoResonaCircle getCircle(int circleId) {
        // Returns null instead of throwing for an id outside 0 to count - 1.
        return circleId >= 0 && circleId < listCircles.length ? listCircles[circleId] : null;
    }
    
    public int getCirclesCount() { return listCircles.length; }
    public int getDescendedCirclesCount() { return numDescendedCircles; }
    
}
