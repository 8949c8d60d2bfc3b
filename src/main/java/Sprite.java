/*
 * A drawable rectangle of an image, which may hold several equal frames laid side by side or
 * stacked, starting from an offset. drawFrame turns the anchor into a top-left corner and passes
 * the frame's source rectangle to DecathlonCanvas.drawClippedImage. The name-based constructor
 * makes a single frame that covers the whole image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public Image image;
    /**
     * offsetX and offsetY locate frame 0 in the source image; neither constructor sets paddingX or
     * paddingY, so they stay 0.
     */
    public int width, height, frameCount, offsetX, offsetY, paddingX, paddingY;
    public boolean horizontal;

    /**
     * animLength is ignored. The whole image is one frame with a count of 1.
     */
    public Sprite(int animLength, String name) {
        image = Platform.loadImage(name);
        width = image.getWidth();
        height = image.getHeight();
        offsetX = offsetY = 0;
        horizontal = false;

        frameCount = 1;
    }

    /**
     * fc frames of w by h pixels, taken from img starting at (ox, oy).
     */
    public Sprite(int w, int h, int ox, int oy, boolean horiz, int fc, Image img) {
        width = w;
        height = h;
        offsetX = ox;
        offsetY = oy;
        horizontal = horiz;
        frameCount = fc;
        try {
            image = img;
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns the whole source image whatever the index.
     */
    public Image getFrame(int i) {
        return image;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        drawFrame(g, 0, x, y, anchor);
    }

    public void drawFrame(Graphics g, int index, int x, int y, int anchor) {
        try {
            // Anchors are applied by hand: for example, width 20 with HCENTER at x 50 gives a left
            // edge of 40, while LEFT and TOP leave the point as the corner.
            if ((anchor & Graphics.HCENTER) != 0) x -= width >> 1;
            else if ((anchor & Graphics.RIGHT) != 0) x -= width;
            if ((anchor & Graphics.VCENTER) != 0) y -= height >> 1;
            else if ((anchor & Graphics.BOTTOM) != 0) y -= height;
            // frames are laid out side by side or stacked in the source image
            if (horizontal)
              DecathlonCanvas.drawClippedImage(image, offsetX + index * width, offsetY, width, height, g, x, y);
            else
              DecathlonCanvas.drawClippedImage(image, offsetX, offsetY + index * height, width, height, g, x, y);
        } catch (Exception e) {
        }
    }
}
