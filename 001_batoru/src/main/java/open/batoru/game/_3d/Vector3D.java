package open.batoru.game._3d;

/**
 * Изменяемый трехмерный вектор: позиция или углы поворота узла.
 */
public class Vector3D {
    
    public enum VectorType { ORIGIN, ROTATION }
    
    /**
     * Shared by many zones as their card rotation, so its setter throws.
     */
    public static final Vector3D ZERO = new Vector3D(0, 0, 0) {
        @Override public void setX(double x) { throw new UnsupportedOperationException(); }
    };
    
    private double x, y, z;
    
    public Vector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    /**
     * A snapshot of the node's translation (ORIGIN) or rotation angles (ROTATION).
     */
    public Vector3D(Group3D node, VectorType type) {
        this(type == VectorType.ORIGIN ? node.getTransX() : node.getRotateX(),
             type == VectorType.ORIGIN ? node.getTransY() : node.getRotateY(),
             type == VectorType.ORIGIN ? node.getTransZ() : node.getRotateZ());
    }
    
    public Vector3D(Vector3D base, double dx, double dy, double dz) {
        this(base.x + dx, base.y + dy, base.z + dz);
    }
    
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    
    public void setX(double x) { this.x = x; }
    
    public static Vector3D add(Vector3D a, Vector3D b) {
        return new Vector3D(a.x + b.x, a.y + b.y, a.z + b.z);
    }
    
    public static Vector3D subtract(Vector3D a, Vector3D b) {
        return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
    }
    
}
