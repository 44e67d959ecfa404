import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Test helper: a Graphics that keeps where a screen draws its images, to read
 * what the screen shows (its art is blank placeholders).
 */
public final class Drawn extends Graphics
{
    /**
     * Each entry is the {x, y} of one drawImage call; the image and anchor are not kept.
     */
    private final Vector places = new Vector();

    /* paints the current screen's content on a new Drawn */
    public static Drawn paint()
    {
        final Drawn g = new Drawn();
        Phone.serially(() -> ((BaseCanvas) Phone.current()).paintContent(g));
        return g;
    }

    /**
     * True when some image was drawn at exactly x, y.
     */
    public boolean has(int x, int y)
    {
        for (int i = 0; i < places.size(); i++)
        {
            int[] p = (int[]) places.elementAt(i);
            if (p[0] == x && p[1] == y)
                return true;
        }
        return false;
    }

    /* the number drawn from x, y with the 4×7 digit strip, one digit every 5 pixels */
    public int number(int x, int y)
    {
        int n = 0;
        for (;; x += 5)
        {
            int digit = 0;
            while (digit < 10 && !has(x, y - digit * 7))
                digit++;
            if (digit == 10)
                return n;
            n = n * 10 + digit;
        }
    }

    public void drawImage(Image img, int x, int y, int anchor)
    {
        places.addElement(new int[] { x, y });
    }

    /**
     * Only image positions are recorded: clip queries return zeros and other drawing is ignored.
     */
    public void setClip(int x, int y, int width, int height) {}
    public int getClipX() { return 0; }
    public int getClipY() { return 0; }
    public int getClipWidth() { return 0; }
    public int getClipHeight() { return 0; }
    public void setColor(int rgb) {}
    public void setFont(Font font) {}
    public void fillRect(int x, int y, int width, int height) {}
    public void drawRect(int x, int y, int width, int height) {}
    public void drawLine(int x1, int y1, int x2, int y2) {}
    public void drawString(String s, int x, int y, int anchor) {}
}
