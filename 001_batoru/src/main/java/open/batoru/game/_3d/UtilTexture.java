/*
 * Provides pixel-by-pixel texture operations, each of which returns a new WritableImage and leaves
 * its input unchanged. The operations are greyscale conversion, tinting by brightness, centring a
 * scaled copy on a blank canvas, and alpha-compositing two images. LayeredTexturedMesh uses
 * combine to stack layer maps.
 */
package open.batoru.game._3d;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Вспомогательный класс для преобразования текстур.
 */
public class UtilTexture {
    
    public static WritableImage grayscale(Image image) {
        PixelReader reader = image.getPixelReader();
        
        // Starts as a pixel copy with the width and height truncated to int, then every pixel is
        // overwritten below.
        WritableImage texture = new WritableImage(
            reader, (int)image.getWidth(), (int)image.getHeight()
        );
        
        PixelWriter writer = texture.getPixelWriter();

        for (int x = 0; x < texture.getWidth(); x++) {
            for (int y = 0; y < texture.getHeight(); y++) {
                writer.setColor(x, y, reader.getColor(x, y).grayscale());
            }
        }
        
        return texture;
    }
    
    /**
     * Распространить заданный цвет {@code color} на исходную текстуру {@code image},
     * включая все оттенки. Прозрачные места не затрагиваются.
     */
    public static WritableImage colorize(Image image, Color color) {
        PixelReader reader = image.getPixelReader();
        
        WritableImage texture = new WritableImage(
            reader, (int)image.getWidth(), (int)image.getHeight()
        );
        
        PixelWriter writer = texture.getPixelWriter();
        Color original;
        double alpha, brightness;
        
        for (int x = 0; x < texture.getWidth(); x++) {
            for (int y = 0; y < texture.getHeight(); y++) {
                original = reader.getColor(x, y);
                alpha = original.getOpacity();
                brightness = original.getBrightness();
                
                // Nearly transparent pixels (alpha under 0.05) and dark pixels (brightness under
                // 0.2) are copied unchanged, which keeps outlines and shadows.
                if (alpha < 0.05 || brightness < 0.2) {
                    writer.setColor(x, y, original);
                } else {
                    // Each channel of the tint is scaled by the pixel's HSB brightness and the
                    // original alpha is kept, e.g. tint (1,0.5,0) at brightness 0.5 gives
                    // (0.5,0.25,0). The tint's own opacity is ignored.
                    Color tinted = new Color(
                        color.getRed() * brightness, 
                        color.getGreen() * brightness,
                        color.getBlue() * brightness,
                        alpha
                    );
                    writer.setColor(x, y, tinted);
                }
            }
        }
        
        return texture;
    }
    
    /**
     * Перенести изображение {@code image} на канвас размером {@code width * height} с заданной альфой {@code alpha}.
     * Изображение будет размещено в центре канваса.
     * 
     * @param width ширина канваса
     * @param height высота канваса
     * @param image исходная текстура
     * @param alpha значение альфы результирующей текстуры
     * @param scale коэффициент увеличения изображения
     */
    public static WritableImage canvas(int width, int height, Image image, double alpha, double scale) {
        int scaledW = (int)(image.getWidth() * scale);
        int scaledH = (int)(image.getHeight() * scale);
        // Centring offsets, e.g. a 100 by 100 image at scale 1.5 on a 200 by 200 canvas becomes
        // 150 by 150 at offset 25. The code assumes the scaled image fits inside the canvas.
        int offsetX = (width - scaledW) / 2;
        int offsetY = (height - scaledH) / 2;
        PixelReader reader = image.getPixelReader();
        // A fresh WritableImage is fully transparent, so every pixel outside the scaled image
        // stays clear.
        WritableImage texture = new WritableImage(width, height);
        PixelWriter writer = texture.getPixelWriter();
        Color color;
        double pixelX, pixelY;

        for (int x = 0; x < scaledW; x++) {
            for (int y = 0; y < scaledH; y++) {
                // Nearest-neighbour sampling, e.g. target x 149 at scale 1.5 reads source 99.33,
                // truncated to 99.
                pixelX = x / scale;
                pixelY = y / scale;
                
                // Guards the source read against rounding past the edge.
                if (pixelX >= 0 && pixelX < image.getWidth() && pixelY >= 0 && pixelY < image.getHeight()) {
                    color = reader.getColor((int)pixelX, (int)pixelY);

                    // Only when alpha is not 1 is a new colour built, with opacity multiplied by
                    // alpha.
                    if (alpha != 1) {
                        Color newColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getOpacity() * alpha);
                        writer.setColor(x + offsetX, y + offsetY, newColor);
                    } else {
                        writer.setColor(x + offsetX, y + offsetY, color);
                    }
                }
            }
        }
        
        return texture;
    }
    
    /**
     * Наложить один слой изображения поверх другого с учетом значений альфы для каждого пикселя поверх размера изображения {@code imageBelow}.
     */
    public static WritableImage combine(Image imageBelow, Image imageOver) {
        PixelReader readerBelow = imageBelow.getPixelReader();
        PixelReader readerOver = imageOver.getPixelReader();
        // The output takes imageBelow's size, and imageOver is read at the same coordinates, so it
        // must be at least that large.
        WritableImage texture = new WritableImage(readerBelow, (int)imageBelow.getWidth(), (int)imageBelow.getHeight());
        PixelWriter writer = texture.getPixelWriter();
        Color c1, c2;
        double a1, a2, a;
        double r, g, b;
        
        for (int x = 0; x < texture.getWidth(); x++) {
            for (int y = 0; y < texture.getHeight(); y++) {
                c1 = readerBelow.getColor(x, y);
                c2 = readerOver.getColor(x, y);
                a1 = c1.getOpacity(); a2 = c2.getOpacity();
                // Standard over-compositing with the first image in front: its opacity a1 counts
                // in full and the second fills only the remaining 1 - a1. Half-transparent red
                // over opaque blue gives a = 1 and colour (0.5,0,0.5), and an opaque first pixel
                // hides the second completely.
                a = a1 + a2 * (1 - a1);
                
                if (a != 0) {
                    r = (c1.getRed() * a1 + c2.getRed() * a2 * (1 - a1)) / a;
                    g = (c1.getGreen() * a1 + c2.getGreen() * a2 * (1 - a1)) / a;
                    b = (c1.getBlue() * a1 + c2.getBlue() * a2 * (1 - a1)) / a;
                } else {
                    // Where both pixels are fully transparent the result is transparent black,
                    // which avoids dividing by zero.
                    r = g = b = 0;
                }
                
                writer.setColor(x, y, new Color(r, g, b, a));
            }
        }
        
        return texture;
    }
    
    private UtilTexture() {}
}
