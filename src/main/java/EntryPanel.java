/*
 * Holds a fixed number of numeric entry fields, each kept as a raw value string plus a display
 * text that format builds from it with digit grouping for the chosen radix. The editing methods
 * change the value and then rebuild the text and reset or recompute the scroll offset, so the two
 * stay in step. paintItems draws each text right-aligned with glyph images shared by all panels,
 * and loadImages must fill those images before any painting. Scroll offsets count the characters
 * hidden on the right, and arrow images mark text hidden on either side.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Input/display panel: editable numeric entry fields whose values can be
 * shown in decimal, binary, octal, or hexadecimal formatting.
 */
public final class EntryPanel
{

    /**
     * Height in pixels of each field's content area. The frame adds 2 pixels, and the arrows are
     * centred against this height.
     */
    public int rowHeight = 16;

    /**
     * When set, paintItems draws a frame around each field, filled with color, or with black for
     * the selected field.
     */
    private boolean framed;

    private int size;
    public int selected;
    public int highlighted;
    public int color;
    /**
     * True while a field has not been typed into. The next appended character then replaces the
     * value instead of extending it.
     */
    public boolean[] freshEntry;
    /**
     * Locked fields ignore appendChar and deleteChar, but toggleSign and setValue still change
     * them.
     */
    public boolean[] locked;

    /**
     * paintItems loops over ys.length rather than size, so this array decides how many fields are
     * drawn.
     */
    public int[] ys;
    public int[] xs;
    public int[] widths;
    /**
     * A positive entry caps the decimal value that typing can reach. Zero means there is no cap.
     */
    public int[] maxValues;
    /**
     * Number of text characters hidden past the right edge. Zero shows the rightmost end.
     */
    private int[] scrollOffsets;
    /**
     * values holds the raw number, such as "-1234.5". texts holds what is drawn from it, such as
     * "-1,234.5".
     */
    public String[] values;
    public String[] texts;

    private static Image[] digitImages;
    private static Image[] arrowImages;

    /**
     * Turns digit grouping in format on or off for every panel at once.
     */
    public static boolean grouping;

    public EntryPanel(int size, boolean framed)
    {
        this.framed = framed;
        selected = 0;
        this.size = size;
        freshEntry = new boolean[size];
        locked = new boolean[size];
        xs = new int[size];
        ys = new int[size];
        widths = new int[size];
        maxValues = new int[size];
        scrollOffsets = new int[size];
        values = new String[size];
        texts = new String[size];

        for (int i = 0; i < size; i++)
        {
            freshEntry[i] = true;
            locked[i] = false;
            xs[i] = 1;
            widths[i] = 123;
            maxValues[i] = 0;
            scrollOffsets[i] = 0;
            values[i] = "0";
            texts[i] = "0";
        }
    }

    public static void loadImages()
    {
        try
        {
            grouping = true;
            // Nineteen glyphs: indexes 0 to 15 are the digits and hex letters, 16 is minus, 17 the
            // radix point and 18 the comma, matching the indexes drawValue picks.
            digitImages = new Image[19];
            arrowImages = new Image[4];

            // Byte lengths of the encoded images packed one after another in the resource, in
            // glyph order. Each createImage call decodes the slice that starts at pos.
            final int widths[] =
            {
                158, 160, 168, 165, 167, 165, 164, 165, 159, 164, 164, 159, 162, 162, 159, 160, 158, 159, 158
            };
            byte[] digitStrip = Main.instance.readResource("/digits");
            int pos = 0;
            for (int i = 0; i < digitImages.length; i++)
            {
                int width = widths[i];
                digitImages[i] = Image.createImage(digitStrip, pos, width);
                pos += width;
            }

            // Arrow frame i is the 8-pixel-wide strip that starts at column i * 8 of the sprite.
            // It is copied by drawing the sprite shifted left into a blank 8 by 16 image.
            Image arrowSprite = Image.createImage("/arrows.png");
            for (int i = 0; i < arrowImages.length; i++)
            {
                arrowImages[i] = Image.createImage(8, 16);
                Graphics g = arrowImages[i].getGraphics();
                g.drawImage(arrowSprite, -i * 8, 0, 0);
            }

            System.gc();
        }
        catch (Exception e)
        {
            /* do nothing */
        }
    }

    /**
     * Fills the box, outlines it in grey when selected or in a darkened panel colour otherwise,
     * then overdraws the right and bottom edges in white.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, boolean selected)
    {
        g.setClip(x, y, w, h);

        g.setColor(selected ? 0 : color);
        g.fillRect(x, y, w, h);

        if (selected)
        {
            g.setColor(128, 128, 128);
        }
        else
        {
            g.setColor(BaseCanvas.darkenColor(color, 3));
        }
        g.drawRect(x, y, w - 1, h - 1);

        g.setColor(255, 255, 255);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
        g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
    }

    /**
     * Draws the text from the right edge leftwards, skipping the characters hidden on the right.
     * Digits and letters advance 8 pixels, minus 7, and point, comma and space 4. For "1,234" the
     * glyphs start at x+w-8, -16, -24, then the comma at -28 and the 1 at -36.
     */
    private void drawValue(Graphics g, int x, int y, int w, int h, int index)
    {
        g.setClip(x, y, w, h);
        int xPos = x + w;
        // Centres the 9-pixel-high glyphs vertically in the row.
        int digitYPos = y + ((h - 9) >>> 1);

        String text = texts[index];
        int offset = scrollOffsets[index];
        for (int i = text.length() - offset - 1; i >= 0; i--)
        {
            int xStep = 0, imageIndex;
            switch (text.charAt(i))
            {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                imageIndex = text.charAt(i) - '0';
                break;
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                imageIndex = text.charAt(i) - 'A' + 10;
                break;
            case '.':
                imageIndex = 17;
                xStep = 4;
                break;
            case ' ':
                imageIndex = -1;
                xStep = 4;
                break;
            case '-':
                imageIndex = 16;
                xStep = 1;
                break;
            case ',':
                imageIndex = 18;
                xStep = 4;
                break;
            default:
                imageIndex = text.charAt(i) - '0';
                break;
            }

            xPos -= 8 - xStep;

            // Stops at the first glyph that would start fully left of the field. The clip set
            // above hides the part of a glyph that straddles the left edge.
            if (xPos > x - 8)
            {
                if (xPos < 0)
                {
                    xPos = 0;
                }
                if (imageIndex >= 0 && imageIndex <= 18)
                {
                    g.drawImage(digitImages[imageIndex], xPos, digitYPos, 0);
                }
            }
            else
            {
                break;
            }
        }

        if (offset > 0) /* text hidden on the right */
        {
            // The highlighted field uses arrow frame 1 on the right and frame 0 on the left. Other
            // fields use frames 3 and 2.
            int arrow = (index == highlighted) ? 1 : 3;
            g.drawImage(arrowImages[arrow], x + w - 8, y + ((rowHeight - 16) / 2), 0);
        }

        if (measureWidth(text, offset) > w) /* text hidden on the left */
        {
            int arrow = (index == highlighted) ? 0 : 2;
            g.drawImage(arrowImages[arrow], x, y + ((rowHeight - 16) / 2), 0);
        }
    }

    /**
     * Saves the caller's clip and restores it after the loop, because drawFrame and drawValue each
     * replace the clip with their own field's box.
     */
    public final void paintItems(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        for (int i = 0; i < ys.length; i++)
        {
            int x = xs[i];
            int y = ys[i];

            if (framed)
            {
                // The frame is one pixel larger on each side than the content area, which is drawn
                // at x + 1, y + 1.
                drawFrame(g, x, y, widths[i] + 2, rowHeight + 2, (i == selected));
            }
            drawValue(g, x + 1, y + 1, widths[i], rowHeight, i);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /*
     * Appends a character to the value of the selected field if it is valid
     * for the radix and the value still fits.
     */
    public final void appendChar(char ch, int radix)
    {
        if (locked[selected])
        {
            return;
        }

        boolean newEntry = freshEntry[selected];
        final String oldValue = values[selected];
        String newValue = oldValue + ch;

        /* typed on, a field with a maximum takes only digits, up to the maximum */
        if (maxValues[selected] > 0 && !freshEntry[selected] && (ch < '0' || ch > '9' ||
                Integer.valueOf(newValue).longValue() > maxValues[selected]))
        {
            return;
        }

        // Length limits apply only when extending an existing value, and they bound the digits by
        // ArbitraryDecimal.MAX_DIGITS bits. Binary allows MAX_DIGITS digits and hex MAX_DIGITS /
        // 4. For octal with MAX_DIGITS 8, a third digit is accepted only after a first digit below
        // 4, so "37" can become "377" but "47" cannot grow.
        int length = oldValue.length();
        boolean ok = true;
        if (newEntry == false)
        {
            switch (radix)
            {
            case 2:
                ok = length < ArbitraryDecimal.MAX_DIGITS;
                break;
            case 8:
                // With a leading minus this gives a negative number, so it never trips the
                // first-digit test.
                int firstDigit = oldValue.charAt(0) - '0';
                switch (ArbitraryDecimal.MAX_DIGITS)
                {
                case 8:
                    ok = !(length >= 2 && (firstDigit >= 4 || length >= 3));
                    break;
                case 16:
                    ok = !(length >= 5 && (firstDigit >= 2 || length >= 6));
                    break;
                case 32:
                    ok = !(length >= 10 && (firstDigit >= 4 || length >= 11));
                    break;
                case 64:
                    ok = !(length >= 21 && (firstDigit >= 2 || length >= 22));
                    break;
                default:
                    break;
                }
                break;
            case 16:
                ok = (length << 2) < ArbitraryDecimal.MAX_DIGITS;
                break;
            }

            if (ok == false)
            {
                return;
            }
        }

        // Rejects characters outside the radix's digits. Minus is allowed in binary, octal and
        // decimal, and the point only in decimal. For radix 16, only the point is refused here.
        if ((radix == 2 && (ch != '0' && ch != '1' && ch != '-')) ||
                (radix == 8 && ((ch < '0' || ch > '7') && ch != '-')) ||
                (radix == 10 && ((ch < '0' || ch > '9') && ch != '-' && ch != '.')))
        {
            return;
        }
        else if (radix == 16) /* no radix point in hexadecimal */
        {
            if (ch == '.')
            {
                return;
            }
        }

        // A fresh field, or one holding just "0", is replaced by the typed character, and a point
        // becomes "0.". Otherwise the character is appended.
        if (newEntry == true)
        {
            newValue = ((ch == '.') ? "0." : String.valueOf(ch));
            newEntry = false;
        }
        else
        {
            newValue = (oldValue.compareTo("0") == 0) ? ((ch == '.') ? "0." : String.valueOf(ch)) : (oldValue + ch);
        }
        freshEntry[selected] = newEntry;
        values[selected] = newValue;
        // Resetting the offset to zero keeps the newest digit, at the right end, in view.
        scrollOffsets[selected] = 0;
        texts[selected] = format(newValue, radix);
    }

    /**
     * Removes the last character. An emptied value or a lone minus falls back to "0", so "-7"
     * becomes "0". freshEntry is left as it is.
     */
    public final void deleteChar(int radix)
    {
        if (locked[selected])
        {
            return;
        }

        String oldValue = values[selected];
        String newValue;

        if (oldValue.length() >= 1)
        {
            newValue = oldValue.substring(0, oldValue.length() - 1);
            if ((newValue.compareTo("") == 0) ||
                    (newValue.compareTo("-") == 0))
            {
                newValue = "0";
            }
        }
        else
        {
            newValue = "0";
        }
        values[selected] = newValue;
        scrollOffsets[selected] = 0;
        texts[selected] = format(newValue, radix);
    }

    /**
     * Adds or strips a leading minus: "5" becomes "-5", "-5" becomes "5" and "0.5" becomes "-0.5",
     * while a bare "0" stays unchanged. It goes through setValue, so the scroll is recomputed and
     * the lock is not checked.
     */
    public final void toggleSign(int radix)
    {
        String newValue;

        String oldValue = values[selected];
        if (oldValue.length() > 0)
        {
            char first = oldValue.charAt(0);
            if (first != '0' || oldValue.length() > 1)
            {
                newValue = (first != '-') ? '-' + oldValue :
                    oldValue.substring(1, oldValue.length());
            }
            else
            {
                newValue = oldValue;
            }
        }
        else
        {
            newValue = "0";
        }

        setValue(selected, newValue, radix);
    }

    /**
     * Adds a point only if the value has none, and always validates it as decimal.
     */
    public final void addDecimal()
    {
        String s = values[selected];
        if (s.indexOf('.') == -1)
        {
            appendChar('.', 10);
        }
    }

    public final void setValue(int i, String value, int radix)
    {
        values[i] = value;
        texts[i] = format(value, radix);
        updateScroll(i);
    }

    /**
     * Integer.valueOf throws NumberFormatException for values holding a point or lying outside the
     * int range.
     */
    public final int getValue(int i)
    {
        return Integer.valueOf(values[i]).intValue();
    }

    /**
     * Rebuilds every text for a new radix. The scroll is recomputed only when the text at its
     * current offset fits, so a field that still overflows keeps its offset.
     */
    public final void reformatAll(int radix)
    {
        for (int i = 0; i < size; i++)
        {
            texts[i] = format(values[i], radix);
            if (measureWidth(texts[i], scrollOffsets[i]) <= widths[i])
            {
                updateScroll(i);
            }
        }
    }

    /**
     * Inserts a separator every groupSize integer digits, counting leftwards from the radix point
     * and leaving the fraction untouched. Decimal uses commas every three digits, binary and hex
     * use spaces every four, and octal spaces every three. For example, "-1234567.5" keeps ".5",
     * gains ",567" and ",234", then has the leftover "-1" prepended, giving "-1,234,567.5".
     */
    private static String format(String x, int radix)
    {
        if (!grouping)
        {
            return x;
        }

        int groupSize = 3;
        String separator = ",";
        if (radix == 2 || radix == 16)
        {
            groupSize = 4;
            separator = " ";
        }
        else if (radix == 8)
        {
            separator = " ";
        }

        String radixPoint = "";
        int start = x.indexOf('.');
        if (start == -1)
        {
            start = x.length();
        }
        else
        {
            radixPoint = x.substring(start);
        }

        String temp = radixPoint;
        int count = 0;
        for (int i = start - 1; i >= 0; i--)
        {
            count++;
            // No separator goes right after a leading minus, so "-123" stays "-123".
            if (count == groupSize && i > 0 && x.charAt(i - 1) != '-')
            {
                temp = new StringBuffer(separator).append(
                        x.substring(i, i + groupSize)).append(temp).toString();
                count = 0;
            }
        }
        if (count > 0)
        {
            temp = new StringBuffer(x.substring(0, count)).append(temp).toString();
        }

        return temp;
    }

    /**
     * Estimates the pixel width of the visible part: 4 for each comma or space and 8 for every
     * other character. "1,234" at offset 0 gives 4 * 8 + 4 = 36.
     */
    private static int measureWidth(String text, int scrollOffset)
    {
        int count = 0;
        for (int i = text.length() - scrollOffset - 1; i >= 0; i--)
        {
            char ch = text.charAt(i);
            if (ch == ',' || ch == ' ')
            {
                count++;
            }
        }

        return (text.length() - scrollOffset - count) * 8 + count * 4;
    }

    /**
     * When the text is too wide, walks from the left adding 4 per separator and 9 per other
     * character until the sum passes the width. It then hides on the right everything from that
     * character onward, so the left end of the number shows.
     */
    public final void updateScroll(int i)
    {
        String text = texts[i];

        if (measureWidth(text, 0) < widths[i])
        {
            scrollOffsets[i] = 0;
        }
        else
        {
            int width = 0, idx = 0;
            while (idx < text.length())
            {
                char ch = text.charAt(idx++);
                width += (ch == ',' || ch == ' ') ? 4 : 9;
                if (width > widths[i])
                {
                    break;
                }
            }
            scrollOffsets[i] = text.length() - idx + 1;
        }
    }

    /**
     * True when characters are hidden on the right, or when the text, at 8 pixels per character,
     * is wider than the field.
     */
    public final boolean isOverflowing(int index)
    {
        int offset = scrollOffsets[index];

        return (offset <= 0 && ((texts[index].length() - offset) * 8) <= widths[index]) ? false : true;
    }

    /**
     * Each step hides one more character on the right, and stops once the remaining text fits.
     */
    public final void scrollLeft()
    {
        if (measureWidth(texts[selected], scrollOffsets[selected]) >
                widths[selected])
        {
            scrollOffsets[selected]++;
        }
    }

    public final void scrollRight()
    {
        if (scrollOffsets[selected] > 0)
        {
            scrollOffsets[selected]--;
        }
    }

    public final void selectPrev()
    {
        if (size <= 1)
        {
            return;
        }

        // Wraps from the first field to the last, while selectNext wraps the other way. Both move
        // the highlight with the selection.
        selected = ((selected > 0) ? selected : size) - 1;
        highlighted = selected;
    }

    public final void selectNext()
    {
        if (size <= 1)
        {
            return;
        }

        selected = (selected < size - 1) ? selected + 1 : 0;
        highlighted = selected;
    }

    /**
     * Drops the per-field arrays, so the panel must not be painted or edited afterwards.
     */
    public final void release()
    {
        freshEntry = null;
        locked = null;
        ys = null;
        scrollOffsets = null;
        values = null;
        texts = null;

        System.gc();
    }

    /**
     * loadImages must run again before any panel is painted.
     */
    public static void releaseImages()
    {
        digitImages = null;
        arrowImages = null;

        System.gc();
    }

}
