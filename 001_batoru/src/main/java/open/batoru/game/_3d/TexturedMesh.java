/*
 * Sets up a textured mesh node: an empty TriangleMesh rendered by a MeshView with one Phong
 * material whose diffuse map is the given texture. Subclasses fill in the mesh geometry.
 * LayeredTexturedMesh overrides getMaterial to expose its composite.
 */
package open.batoru.game._3d;

import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import open.batoru.Main;

/**
 * Трехмерный мэш с текстурой.
 */
public abstract class TexturedMesh extends Group3D{
    
    private final MeshView render;
    private final TriangleMesh mesh;
    private final PhongMaterial material;
    
    public TexturedMesh(Image texture) {
        render = new MeshView();
        mesh = new TriangleMesh();
        material = new PhongMaterial();
        // A null texture leaves the diffuse map unset, and a texture that failed to load is
        // replaced by the image cache's error image.
        material.setDiffuseMap(texture != null ? (texture.isError() ? Main.getImageCache().getErrorImage() : texture) : null);
        render.setMesh(mesh);
        render.setMaterial(material);
        getChildren().add(render);
    }
        
    public final MeshView getRender() { return render; }
    public final TriangleMesh getMesh() { return mesh; }
    /**
     * Not final, so subclasses can return a different material than the one the renderer started
     * with.
     */
    public PhongMaterial getMaterial() { return material; }
    
}
