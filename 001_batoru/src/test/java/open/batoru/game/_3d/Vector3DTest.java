/*
 * Checks that Vector3D's static add and subtract return new vectors and leave their operands
 * unchanged. It also checks that ZERO refuses setX and stays all zeros after being used in add.
 */
package open.batoru.game._3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class Vector3DTest {

    private static double[] xyz(Vector3D v) {
        return new double[]{v.getX(), v.getY(), v.getZ()};
    }

    @Test
    void arithmeticMakesNewVectorsAndZeroStaysZero() {
        Vector3D a = new Vector3D(1, 2, 3), b = new Vector3D(10, 20, 30);
        assertArrayEquals(new double[]{11, 22, 33}, xyz(Vector3D.add(a, b)));
        assertArrayEquals(new double[]{9, 18, 27}, xyz(Vector3D.subtract(b, a)));
        // The copy constructor adds the offsets per axis: (1, 2, 3) plus (1, -1, 0) gives (2, 1,
        // 3).
        assertArrayEquals(new double[]{2, 1, 3}, xyz(new Vector3D(a, 1, -1, 0)));
        assertArrayEquals(new double[]{1, 2, 3}, xyz(a));

        Vector3D.add(Vector3D.ZERO, b);
        assertThrows(UnsupportedOperationException.class, () -> Vector3D.ZERO.setX(5));
        assertArrayEquals(new double[]{0, 0, 0}, xyz(Vector3D.ZERO));
    }
}
