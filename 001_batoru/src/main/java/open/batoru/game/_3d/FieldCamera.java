package open.batoru.game._3d;

import javafx.scene.PerspectiveCamera;

import open.batoru.game.FieldConst;

/**
 * Камера поля на поворотной опоре: сама камера отодвинута назад от опоры, а опора смещена к центру
 * поля и наклонена.
 */
public class FieldCamera extends Group3D {
    
    private final PerspectiveCamera camera = new PerspectiveCamera(true);
    
    public FieldCamera() {
        camera.setFieldOfView(FieldConst.FIELD_3D_CAMERA_FOV);
        camera.setNearClip(FieldConst.FIELD_3D_CAMERA_NEARCLIP);
        camera.setFarClip(FieldConst.FIELD_3D_CAMERA_FARCLIP);
        camera.setTranslateZ(FieldConst.FIELD_3D_CAMERA_DISTANCE);
        getChildren().add(camera);
        
        setTranslate(FieldConst.FIELD_3D_CAMERA_XOFFSET, FieldConst.FIELD_3D_CAMERA_YOFFSET, FieldConst.FIELD_3D_CAMERA_ZOFFSET);
        setRotateX(FieldConst.FIELD_3D_CAMERA_YAWOFFSET);
    }
    
    public PerspectiveCamera getCamera() {
        return camera;
    }
    
}
