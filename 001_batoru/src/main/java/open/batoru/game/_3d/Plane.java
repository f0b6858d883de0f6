package open.batoru.game._3d;

import javafx.scene.image.Image;

/**
 * Плоский прямоугольник с текстурой, центрированный на своём начале координат.
 */
public class Plane extends TexturedMesh {
    
    /**
     * Which texture edges are pulled in by half a texel, so the opposite edge does not bleed
     * into them.
     */
    public enum TextureTrimMode { NONE, FRAME, UPPER_EDGE, LOWER_EDGE }
    
    public Plane(double size, Image texture) {
        this(size, size, texture);
    }
    
    public Plane(double width, double height, Image texture) {
        this(width, height, texture, TextureTrimMode.NONE);
    }
    
    public Plane(double width, double height, Image texture, TextureTrimMode trimMode) {
        super(texture);
        float w = (float)width / 2, h = (float)height / 2;
        // TL, TR, BL, BR. Callers mirror a plane by rewriting the tex coords in this order.
        getMesh().getPoints().setAll(-w, -h, 0, w, -h, 0, -w, h, 0, w, h, 0);
        
        // Sized from the map actually set, which may be the error image.
        Image map = getMaterial().getDiffuseMap();
        float du = map != null && map.getWidth() > 0 ? (float)(0.5 / map.getWidth()) : 0;
        float dv = map != null && map.getHeight() > 0 ? (float)(0.5 / map.getHeight()) : 0;
        float u0 = trimMode == TextureTrimMode.FRAME ? du : 0;
        float v0 = trimMode == TextureTrimMode.FRAME || trimMode == TextureTrimMode.UPPER_EDGE ? dv : 0;
        float v1 = trimMode == TextureTrimMode.FRAME || trimMode == TextureTrimMode.LOWER_EDGE ? 1 - dv : 1;
        getMesh().getTexCoords().setAll(u0, v0, 1 - u0, v0, u0, v1, 1 - u0, v1);
        // This winding faces -Z, toward the camera.
        getMesh().getFaces().setAll(0, 0, 2, 2, 1, 1, 2, 2, 3, 3, 1, 1);
    }
    
}
