/*
 * Holds one named layer of colours and maps for LayeredTexturedMesh. Each property left null makes
 * the layer skip it when the material is rebuilt. The alias is not unique, so several layers can
 * share one.
 */
package open.batoru.game._3d;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * Модель слоя для карты. Используется в {@link LayeredTexturedMesh}.
 */
public class TextureLayer {
    
    /**
     * Внешняя — базовая иконка карты.<br>
     * Нерегламентированная — эффекты, связанные с игровыми действиями.<br>
     * Внутренняя — основополагающие эффекты, связанные с параметрами карты. Всегда размещается ниже прочих.
     */
    public enum LayerPriority { RULE, EFFECT, LOW }
    
    private final String alias;
    /**
     * Sets where the layer is inserted. RULE goes to the front, EFFECT before the first existing
     * EFFECT, and LOW to the end, with the front applied last.
     */
    private final LayerPriority priority;
    /**
     * Set only through the setters below. The mesh reads them only while it is rebuilding its
     * material.
     */
    private Color diffuseColor, specularColor;
    private Image diffuseMap, specularMap, selfIlluminationMap;
       
    public TextureLayer(String alias, LayerPriority priority) {
        this.alias = alias;
        this.priority = priority;
    }
    
    public String getAlias() { return alias; }
    public LayerPriority getPriority() { return priority; }
    
    /**
     * Changing a value after the layer is added does not rebuild the mesh material, which is
     * rebuilt only when its layer list changes.
     */
    public void setDiffuseColor(Color color) { this.diffuseColor = color; }
    public void setDiffuseMap(Image image) { diffuseMap = image; }
    public void setSpecularColor(Color color) { this.specularColor = color; }
    public void setSpecularMap(Image image) { this.specularMap = image; }
    public void setSelfIlluminationMap(Image image) { this.selfIlluminationMap = image; }
    
    public Color getDiffuseColor() { return diffuseColor; }
    public Image getDiffuseMap() { return diffuseMap; }
    public Color getSpecularColor() { return specularColor; }
    public Image getSpecularMap() { return specularMap; }
    public Image getSelfIlluminationMap() { return this.selfIlluminationMap; }
}
