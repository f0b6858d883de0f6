/*
 * Draws a textured mesh whose visible material is rebuilt from the base material plus an ordered
 * stack of texture layers whenever that stack changes. Adding a layer inserts it at a position set
 * by its priority, and every add or remove that changes the list calls updateMaterial. That method
 * starts again from the base material each time and folds the layers in from the end of the list
 * to index 0. Edits made to a layer object after it was added are not picked up until the list
 * changes again.
 */
package open.batoru.game._3d;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

/**
 * Многослойный трехмерный мэш с текстурой. При каждой смене состава слоёв создается новый
 * материал, который копирует основной материал {@link #getMaterial()} берёт от него оригинальную текстуру,
 * после чего последовательно переносит все оригинальные текстуры и тинты от слоев в новый материал
 * в том порядке, в котором они были размещены.
 */
public class LayeredTexturedMesh extends TexturedMesh {

    private final List<TextureLayer> listLayers;
    /**
     * Holds the composite built by updateMaterial, or null while there are no layers.
     */
    private PhongMaterial material;
    
    public LayeredTexturedMesh(Image texture) {
        super(texture);
        listLayers = new ArrayList<>();
    }
    
    public void addTextureLayer(TextureLayer layer) {
        // RULE layers fall through the switch with 0, so they go to the front of the list, which
        // is applied last.
        int addPos = 0;
        
        switch (layer.getPriority()) {
            case EFFECT: {
                TextureLayer layerEff = listLayers.stream()
                    .filter(textureLayer -> textureLayer.getPriority() == TextureLayer.LayerPriority.EFFECT)
                    .findFirst().orElse(null);

                if (layerEff != null) {
                    // A new EFFECT goes just before the first existing EFFECT. With none present
                    // it takes index 0.
                    addPos = listLayers.indexOf(layerEff);
                }
            } break;
            
            case LOW:
                // LOW goes to the end of the list, which updateMaterial applies first, putting it
                // under all the others.
                addPos = listLayers.size();
        }
        
        listLayers.add(addPos, layer);
        updateMaterial();
    }
    
    public int getTextureLayerCount(String alias) {
        return (int)listLayers.stream().filter(layer -> layer.getAlias().equals(alias)).count();
    }
    
    public boolean containsTextureLayer(String alias) {
        return listLayers.stream().anyMatch(layer -> layer.getAlias().equals(alias));
    }
    
    public void removeTextureLayer(String alias) {
        for (TextureLayer layer : listLayers) {
            if (layer.getAlias().equals(alias)) {
                // Removes only the first layer with this alias. The break right after removal also
                // keeps the for-each from going on over a list it just changed, which would risk a
                // ConcurrentModificationException.
                listLayers.remove(layer);
                updateMaterial();
                break;
            }
        }
    }
    
    public void removeTextureLayer(TextureLayer layer) {
        // TextureLayer does not override equals, so this removes that exact object only.
        if (listLayers.remove(layer)) {
            updateMaterial();
        }
    }
    
    public void removeAllTextureLayers(String alias) {
        int oldSize = listLayers.size();
        listLayers.removeIf(layer -> layer.getAlias().equals(alias));
        
        // Rebuilds only if something was actually removed.
        if (oldSize != listLayers.size()) {
            updateMaterial();
        }
    }
    
    public void clearTextureLayers() {
        listLayers.clear();
        updateMaterial();
    }
    
    private void updateMaterial() {
        if (listLayers.isEmpty()) {
            // With no layers the renderer goes back to the base material, and getMaterial returns
            // it again.
            getRender().setMaterial(super.getMaterial());
            material = null;
            return;
        }
        
        PhongMaterial materialNew = new PhongMaterial();
        // super.getMaterial reads the base material, not the previous composite, so each rebuild
        // starts fresh and effects never pile up.
        materialNew.setDiffuseColor(super.getMaterial().getDiffuseColor());
        materialNew.setDiffuseMap(super.getMaterial().getDiffuseMap());
        materialNew.setSpecularColor(super.getMaterial().getSpecularColor());
        materialNew.setSpecularMap(super.getMaterial().getSpecularMap());
        materialNew.setSelfIlluminationMap(super.getMaterial().getSelfIlluminationMap());
        
        // Walks from the last index to 0, so layers near the front are applied last and end up on
        // top.
        for (int i = listLayers.size() - 1; i >= 0; --i) {
            TextureLayer layer = listLayers.get(i);
            
            if (layer.getDiffuseColor() != null) {
                // Replaces the colour outright if the current one is the Color.WHITE constant.
                // Otherwise it blends halfway, e.g. red (1,0,0) with a blue layer gives
                // (0.5,0,0.5).
                materialNew.setDiffuseColor(materialNew.getDiffuseColor()
                    .interpolate(layer.getDiffuseColor(), materialNew.getDiffuseColor() == Color.WHITE ? 1.0 : 0.5));
            }
            
            if (layer.getDiffuseMap() != null) {
                // combine treats its first argument as the front image (see UtilTexture), so this
                // layer's map is painted over what has built up so far, and the result takes the
                // layer map's size.
                materialNew.setDiffuseMap(materialNew.getDiffuseMap() == null ? layer.getDiffuseMap() : UtilTexture.combine(layer.getDiffuseMap(), materialNew.getDiffuseMap()));
            }
            
            if (layer.getSpecularColor() != null) {
                materialNew.setSpecularColor(materialNew.getSpecularColor()
                    .interpolate(layer.getSpecularColor(), materialNew.getSpecularColor() == Color.WHITE ? 1.0 : 0.5));
            }
            
            if (layer.getSpecularMap() != null) {
                // The specular map is replaced outright, not blended.
                materialNew.setSpecularMap(layer.getSpecularMap());
            }
            
            if (layer.getSelfIlluminationMap() != null) {
                // Here the arguments are reversed, so the built-up map stays in front and the
                // layer shows only through its transparent pixels.
                materialNew.setSelfIlluminationMap(materialNew.getSelfIlluminationMap() == null ? layer.getSelfIlluminationMap() : UtilTexture.combine(materialNew.getSelfIlluminationMap(), layer.getSelfIlluminationMap()));
            }
        }

        getRender().setMaterial(materialNew);
        material = materialNew;
    }

    @Override
    public PhongMaterial getMaterial() {
        // Gives callers the composite while layers exist, otherwise the base material.
        return material == null ? super.getMaterial() : material;
    }
    
}
