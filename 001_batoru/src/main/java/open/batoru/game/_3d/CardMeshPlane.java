package open.batoru.game._3d;

import javafx.scene.image.Image;

import open.batoru.game.FieldConst;

/**
 * Плоскость карты (лицо или рубашка), целая или один треугольник разбиения для разрушения.
 * Разбиение: 4 ряда по 10 треугольников; в каждом ряду крайние куски по 3 треугольника, а
 * средний прямоугольник разрезан обеими диагоналями на 4.
 */
public class CardMeshPlane extends LayeredTexturedMesh {
    
    private static final int SHATTER_ROWS = 4, SHATTER_ROW_FACES = 10;
    private static final double SHATTER_END_PIECE_WIDTH = 70;
    /**
     * Face j of a row lies at the x-mirrored place of face MIRROR_ROW[j] of the same row.
     */
    private static final int[] MIRROR_ROW = {9, 8, 7, 3, 6, 5, 4, 2, 1, 0};
    private static final double[][] SHATTER_FACES = buildShatterFaces();
    
    /**
     * The whole card.
     */
    public CardMeshPlane(Image texture) {
        super(texture);
        float w = FieldConst.FIELD_CARD_WIDTH / 2f, h = FieldConst.FIELD_CARD_HEIGHT / 2f;
        getMesh().getPoints().setAll(-w, -h, 0, w, -h, 0, -w, h, 0, w, h, 0);
        getMesh().getTexCoords().setAll(0, 0, 1, 0, 0, 1, 1, 1);
        getMesh().getFaces().setAll(0, 0, 2, 2, 1, 1, 2, 2, 3, 3, 1, 1);
    }
    
    /**
     * Only triangle faceIndex of the shatter tessellation, at its place on the card.
     */
    public CardMeshPlane(Image texture, int faceIndex) {
        super(texture);
        double[] face = getShatterFace(faceIndex);
        for (int i = 0; i < 6; i += 2) {
            getMesh().getPoints().addAll((float)face[i], (float)face[i + 1], 0);
            getMesh().getTexCoords().addAll((float)(face[i] / FieldConst.FIELD_CARD_WIDTH + 0.5), (float)(face[i + 1] / FieldConst.FIELD_CARD_HEIGHT + 0.5));
        }
        getMesh().getFaces().setAll(0, 0, 1, 1, 2, 2);
    }
    
    public static int getTotalFaces(boolean shattered) {
        return shattered ? SHATTER_FACES.length : 2;
    }
    
    public static int utilGetYSymmetricalFace(int faceIndex) {
        return faceIndex - faceIndex % SHATTER_ROW_FACES + MIRROR_ROW[faceIndex % SHATTER_ROW_FACES];
    }
    
    /**
     * x0, y0, x1, y1, x2, y2 of a shatter triangle, wound to face -Z like the whole plane.
     */
    static double[] getShatterFace(int faceIndex) {
        return SHATTER_FACES[faceIndex];
    }
    
    private static double[][] buildShatterFaces() {
        double xl = -FieldConst.FIELD_CARD_WIDTH / 2.0, xa = xl + SHATTER_END_PIECE_WIDTH, xb = -xa;
        double[][] faces = new double[SHATTER_ROWS * SHATTER_ROW_FACES][];
        
        for (int r = 0; r < SHATTER_ROWS; r++) {
            double y0 = -FieldConst.FIELD_CARD_HEIGHT / 2.0 + r * FieldConst.FIELD_CARD_HEIGHT / (double)SHATTER_ROWS;
            double y1 = y0 + FieldConst.FIELD_CARD_HEIGHT / (double)SHATTER_ROWS, ym = (y0 + y1) / 2;
            double[][] row = {
                // Left end piece: a fan from the middle of the card's edge.
                {xl, y0, xa, y0, xl, ym}, {xl, ym, xa, y0, xa, y1}, {xl, ym, xa, y1, xl, y1},
                // Middle: top, right, bottom, left quarters around the centre.
                {xa, y0, xb, y0, 0, ym}, {xb, y0, xb, y1, 0, ym}, {xb, y1, xa, y1, 0, ym}, {xa, y1, xa, y0, 0, ym},
                null, null, null
            };
            for (int j = 0; j < SHATTER_ROW_FACES; j++) {
                double[] f = row[j] != null ? row[j] : row[MIRROR_ROW[j]].clone();
                if (row[j] == null) {
                    f[0] = -f[0];
                    f[2] = -f[2];
                    f[4] = -f[4];
                }
                // +Y points down, so a negative cross product is the winding that faces -Z.
                if ((f[2] - f[0]) * (f[5] - f[1]) - (f[3] - f[1]) * (f[4] - f[0]) > 0) {
                    f = new double[]{f[0], f[1], f[4], f[5], f[2], f[3]};
                }
                faces[r * SHATTER_ROW_FACES + j] = f;
            }
        }
        return faces;
    }
    
}
