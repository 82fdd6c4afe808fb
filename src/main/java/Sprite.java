import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: frames, each a PNG image, and animations, each a list of frame numbers. Its bytes,
 * from load's offset: the frame count (1 byte); for each frame the PNG's length (2 bytes,
 * little-endian) and the PNG; the animation count (1 byte); for each animation its length n
 * (1 byte) and n frame numbers (1 byte each).
 * prepare(x, y, w, h) builds each frame as the w by h part of its PNG at (x, y); -1 for w or h
 * means up to the image's edge. In the drawing calls, anchor is a Graphics anchor (0 is the top
 * left corner) and dx, dy are added to x, y.
 */
public final class Sprite {

    public byte[] data;
    private int offset;
    private Image[] frames;
    private byte[][] animations;

    public Sprite() {
    }

    public final void load(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public final void prepare(int x, int y, int w, int h) {
        int pos = offset;
        // Counts are read as unsigned bytes, so up to 255 frames and 255 animations.
        frames = new Image[data[pos++] & 0xff];
        for(int i = 0; i < frames.length; i++) {
            int length = GameState.readShort(data, pos);
            Image image = Image.createImage(data, pos + 2, length);
            // For example, with a 48-px-wide PNG, x 24 and w −1 give a 24-px-wide frame.
            frames[i] = Image.createImage(image, x, y, w < 0 ? image.getWidth() - x : w, h < 0 ? image.getHeight() - y : h, 0);
            pos += 2 + length;
        }
        animations = new byte[data[pos++] & 0xff][];
        for(int i = 0; i < animations.length; i++) {
            // An animation length is unsigned too, up to 255 frame numbers.
            animations[i] = new byte[data[pos++] & 0xff];
            System.arraycopy(data, pos, animations[i], 0, animations[i].length);
            pos += animations[i].length;
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int dx, int dy) {
        g.drawImage(frames[frame], x + dx, y + dy, anchor);
    }

    public final void draw(Graphics g, int frame, int x, int y, int anchor, int dx, int dy) {
        drawFrame(g, frame, x, y, anchor, dx, dy);
    }

    public final void drawAnimationFrame(Graphics g, int anim, int i, int x, int y, int anchor, int dx, int dy) {
        // i indexes the animation's list and must be below getFrameCount(anim).
        drawFrame(g, animations[anim][i], x, y, anchor, dx, dy);
    }

    public final int getFrameCount(int anim) {
        return animations[anim].length;
    }

}
