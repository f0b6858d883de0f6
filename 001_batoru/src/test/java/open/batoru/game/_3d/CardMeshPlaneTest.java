/*
 * Checks CardMeshPlane's shatter faces. With true there are 40 faces. The Y-symmetrical mapping
 * pairs each face with one whose corners equal the original's with X negated, and mapping twice
 * returns the same face. Every triangle has the same winding.
 */
package open.batoru.game._3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CardMeshPlaneTest {

    /** The face's corners as sorted "x,y" strings, so vertex order does not matter. */
    private static String corners(double[] face, int signX) {
        String[] p = new String[3];
        for (int i = 0; i < 3; i++) {
            // Adding 0.0 turns -0.0 into 0.0, so a negated zero prints the same as a plain one.
            p[i] = (signX * face[2 * i] + 0.0) + "," + face[2 * i + 1];
        }
        Arrays.sort(p);
        return String.join(" ", p);
    }

    @Test
    void mirrorFaceIsItsOwnInverseAndSitsAtTheMirroredPlace() {
        int total = CardMeshPlane.getTotalFaces(true);
        assertEquals(40, total);
        for (int i = 0; i < total; i++) {
            int m = CardMeshPlane.utilGetYSymmetricalFace(i);
            assertEquals(i, CardMeshPlane.utilGetYSymmetricalFace(m));
            assertEquals(corners(CardMeshPlane.getShatterFace(i), -1), corners(CardMeshPlane.getShatterFace(m), 1));
            // Every triangle faces -Z, like the whole plane.
            double[] f = CardMeshPlane.getShatterFace(i);
            // This is the 2D cross product of the two edges from the first corner; its sign gives
            // the winding, and every face must be negative.
            assertTrue((f[2] - f[0]) * (f[5] - f[1]) - (f[3] - f[1]) * (f[4] - f[0]) < 0);
        }
    }
}
