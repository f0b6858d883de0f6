/*
 * Wraps a JavaFX Group in one fixed chain of translate, three axis rotations and a scale, so
 * position, orientation and size can be set component by component and read back. Only the
 * translation setters report changes, through a single optional handler that gets the full
 * resulting vector. The rotation and scale setters never notify anyone.
 */
package open.batoru.game._3d;

import javafx.scene.Group;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

/**
 * Аналог {@link Group}, но связывающий основные аспекты.
 */
public class Group3D extends Group {

    /**
     * Функция которая обрабатывает событие когда трансляция объекта меняется.
     */
    @FunctionalInterface
    public interface OnVectorChangedHandler {
        void handle(double x, double y, double z);
    }
    
    /**
     * Every setter edits these transform objects in place. The list and its order are fixed once
     * in the constructor.
     */
    private final Translate translate;
    private final Rotate rotateX, rotateY, rotateZ;
    private final Scale scale;
    /**
     * At most one listener. Null means translation changes go unreported.
     */
    private OnVectorChangedHandler handlerTranslate;
    
    public Group3D() {
        translate = new Translate();
        rotateX = new Rotate();
        rotateY = new Rotate();
        rotateZ = new Rotate();
        scale = new Scale();
        rotateX.setAxis(Rotate.X_AXIS);
        rotateY.setAxis(Rotate.Y_AXIS);
        rotateZ.setAxis(Rotate.Z_AXIS);
        // JavaFX applies the last transform in the list to the node first, so the node is scaled,
        // then rotated about X, Y and Z, then translated. Rotation and scale therefore never move
        // the translation itself.
        getTransforms().addAll(new Transform[]{translate, rotateZ, rotateY, rotateX, scale});
    }
    
    //Трансляция.
    public void setTranslate(double x, double y, double z) {
        translate.setX(x);
        translate.setY(y);
        translate.setZ(z);
        // Notifies once, after all three components are set, so the handler never sees a
        // half-updated position.
        notifyTranslateChanged();
    }
    
    public void setTranslate(double x, double y) {
        translate.setX(x);
        translate.setY(y);
        // Z keeps its previous value.
        notifyTranslateChanged();
    }
    
    public void setTranslate(Group3D node) {
        translate.setX(node.getTransX());
        translate.setY(node.getTransY());
        translate.setZ(node.getTransZ());
        notifyTranslateChanged();
    }
    
    public void setTranslate(Vector3D vector) {
        translate.setX(vector.getX());
        translate.setY(vector.getY());
        translate.setZ(vector.getZ());
        notifyTranslateChanged();
    }
    
    public void setTranslate(Vector3D vector1, Vector3D vector2, double scalar) {
        translate.setX(vector1.getX() + vector2.getX() * scalar);
        translate.setY(vector1.getY() + vector2.getY() * scalar);
        translate.setZ(vector1.getZ() + vector2.getZ() * scalar);
        // Sets vector1 + vector2 * scalar, e.g. (0,0,0), (10,20,0) and 0.5 give (5,10,0), which
        // lets callers step along a direction.
        notifyTranslateChanged();
    }
    
    public void setTransX(double x) {
        translate.setX(x);
        notifyTranslateChanged();
    }
    
    public void setTransY(double y) {
        translate.setY(y);
        notifyTranslateChanged();
    }
    
    public void setTransZ(double z) {
        translate.setZ(z);
        notifyTranslateChanged();
    }
    
    /**
     * These read this class's Translate transform, not Node.getTranslateX and its siblings, which
     * stay separate.
     */
    public double getTransX() { return translate.getX(); }
    public double getTransY() { return translate.getY(); }
    public double getTransZ() { return translate.getZ(); }
    
    private void notifyTranslateChanged() {
        if (handlerTranslate != null) {
            handlerTranslate.handle(translate.getX(), translate.getY(), translate.getZ());
        }
    }
    
    public void setOnTranslate(OnVectorChangedHandler handlerTranslate) {
        // Replaces any earlier handler. Passing null turns notification off.
        this.handlerTranslate = handlerTranslate;
    }
    
    //Вращение.
    public void setRotate(double x, double y, double z) {
        rotateX.setAngle(x);
        rotateY.setAngle(y);
        rotateZ.setAngle(z);
    }
    
    /**
     * Copies only the three angles from the other node, not its pivot.
     */
    public void setRotate(Group3D node) {
        rotateX.setAngle(node.getRotateX());
        rotateY.setAngle(node.getRotateY());
        rotateZ.setAngle(node.getRotateZ());
    }
    
    public void setRotate(Vector3D vector) {
        rotateX.setAngle(vector.getX());
        rotateY.setAngle(vector.getY());
        rotateZ.setAngle(vector.getZ());
    }
    
    public void setRotate(Vector3D vector, double scalar) {
        // Scales every angle, e.g. (0,90,180) with 0.5 gives (0,45,90).
        rotateX.setAngle(vector.getX() * scalar);
        rotateY.setAngle(vector.getY() * scalar);
        rotateZ.setAngle(vector.getZ() * scalar);
    }
    
    public void setRotate(Vector3D vector1, Vector3D vector2, double scalar) {
        rotateX.setAngle(vector1.getX() + vector2.getX() * scalar);
        rotateY.setAngle(vector1.getY() + vector2.getY() * scalar);
        rotateZ.setAngle(vector1.getZ() + vector2.getZ() * scalar);
    }
    
    public void setRotateX(double x) { rotateX.setAngle(x); }
    public void setRotateY(double y) { rotateY.setAngle(y); }
    public void setRotateZ(double z) { rotateZ.setAngle(z); }
    
    public double getRotateX() { return rotateX.getAngle(); }
    public double getRotateY() { return rotateY.getAngle(); }
    public double getRotateZ() { return rotateZ.getAngle(); }
    
    //Центр вращения.
    public void setPivot(double x, double y, double z) {
        // All three rotations share one pivot, so they all turn about the same point.
        rotateX.setPivotX(x);
        rotateY.setPivotX(x);
        rotateZ.setPivotX(x);
        rotateX.setPivotY(y);
        rotateY.setPivotY(y);
        rotateZ.setPivotY(y);
        rotateX.setPivotZ(z);
        rotateY.setPivotZ(z);
        rotateZ.setPivotZ(z);
    }
    
    //Масштабирование.
    public void setScale(double factor) {
        // Uniform scale. The same factor goes to all three axes.
        scale.setX(factor);
        scale.setY(factor);
        scale.setZ(factor);
    }
    
}
