/*
 * Measurement results and the font size live in static fields, so all instances share them and the
 * last painter constructed sets fontSize. drawAligned and drawColoredText both lift y by 12 pixels
 * and draw with anchor 0, which MIDP treats as top-left, so they do any alignment by shifting x
 * themselves.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//TextPainter — draws text with alignment flags, splitting multi-line text on "\n";
//also loads a 256-byte table from /mc.
public final class TextPainter {

    private static int fontSize = 0;
    public int spacing;
    public int[] margins = new int[2];
    public int[] offsets = new int[3];
    public Font font;
    public static int color = 0;
    private static byte[] resourceBytes;
    public static int maxWidth;
    public static int totalHeight;

    public TextPainter(int size) {
        spacing = 0;
        fontSize = size;
        color = 0xffffff;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
        margins[0] = 4;
        margins[1] = 14;
        offsets[0] = 0;
        offsets[1] = 0;
        offsets[2] = 0;
        InputStream inputstream = getClass().getResourceAsStream("/mc");
        resourceBytes = new byte[256];
        try {
            // A single read may fill fewer than 256 bytes; a missing resource or a read failure is
            // swallowed.
            inputstream.read(resourceBytes);
            inputstream.close();
            return;
        } catch(Exception _ex) {
            return;
        }
    }

    public static int getFontSize() {
        return fontSize;
    }


    public final void drawLines(Graphics graphics, String text, int x, int y, int anchor) {
        // Each line goes through drawAligned one font height lower, so the anchor is applied to
        // each line separately.
        String as[] = splitLines(text);
        int l = font.getHeight();
        for(int i1 = 0; i1 < as.length; i1++)
            drawAligned(graphics, as[i1], x, y + i1 * l, anchor);

    }

    private static String[] toStringArray(Vector vector) {
        String as[] = new String[vector.size()];
        Enumeration enumeration = vector.elements();
        int i = 0;
        while(enumeration.hasMoreElements())  {
        	// Trimming removes the newline that splitLines leaves on each piece, along with any
        	// leading or trailing spaces.
        	as[i] = ((String)enumeration.nextElement()).trim();
        	i++;
        }
        return as;
    }

    /**
     * Each piece keeps its newline until toStringArray trims it, so "ab\ncd" gives "ab" and "cd";
     * a trailing newline adds no empty line, and an empty string gives no lines.
     */
    private static String[] splitLines(String s) {
        Vector vector = new Vector();
        String s1 = "";
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            s1 += c;
            if(c == '\n' || i == s.length() - 1) {
                vector.addElement(s1);
                s1 = "";
            }
        }

        return toStringArray(vector);
    }

    public final void measure(String s) {
        // For an empty string both maxWidth and totalHeight end as 0.
        maxWidth = 0;
        String as[] = splitLines(s);
        for(int i = 0; i < as.length; i++) {
            int j = 0;
            if((j = font.stringWidth(as[i])) > maxWidth)
                maxWidth = j;
        }

        totalHeight = as.length * font.getHeight();
    }

    public final void drawColoredText(Graphics graphics, String text, int x, int y, int rgb, int l) {
        y -= 12;
        measure(text);
        graphics.setColor(rgb);
        graphics.setFont(font);
        // Draws in colour rgb, ignoring the static color field; the measurement only updates
        // maxWidth and totalHeight, and l is unused.
        graphics.drawString(text, x, y, 0);
    }

    public final void drawAligned(Graphics graphics, String text, int x, int y, int anchor) {
        y -= 12;
        // Measures only for an anchor that holds one of these; RIGHT wins over HCENTER, and the
        // vertical ones move nothing. For a 40-pixel line, centring moves x left by 20.
        if((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            measure(text);
            if((anchor & Graphics.RIGHT) != 0)
                x -= maxWidth;
            else
            if((anchor & Graphics.HCENTER) != 0)
                x -= maxWidth >> 1;
        }
        // Always draws white, whatever the static color holds.
        graphics.setColor(0xffffff);
        graphics.setFont(font);
        graphics.drawString(text, x, y, 0);
    }

    public final int getLineHeight() {
        return font.getHeight();
    }

    public static void resetColor() {
        color = 0xffffff;
    }

    public static void setColor(int i) {
        color = i;
    }

    public final int measureHeight(String s) {
        int i = 1;
        int j = s.length();
        // Counts one line plus one for each newline; unlike splitLines, a trailing newline counts,
        // so "ab\n" measures two lines. The search ends once the newline found is the last
        // character.
        for(int k = s.indexOf('\n'); k != -1; k = k >= j - 1 ? -1 : s.indexOf('\n', k + 1))
            i++;

        return font.getHeight() * i;
    }

}
