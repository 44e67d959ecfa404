/*
 * Shows a month grid of solar days with the matching lunar day under each, plus four input screens
 * opened from a menu, and does all date arithmetic itself from packed per-year codes read from the
 * "/lyd" resource. buildGrid turns month and year into gridStart, gridEnd and one packed lunar
 * date per day in cells; the draw methods read only those fields, so every change of month or year
 * must be followed by buildGrid before the next paint. screenMode picks the grid (0) or input
 * screens 1 to 4, which onCancel opens and onCommand closes, each bringing its own images and
 * commands. toJulianDay turns solar dates into day counts that feed day differences, weekdays and
 * the stem and branch slices drawn from canChiImage.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image atlases are drawn by clipping to one slice and drawing the whole image shifted left by
 * that slice's offset, so only the slice shows; the draw methods then reset the clip to the full
 * screen.
 */
public final class CalendarScreen extends BaseCanvas
{
    /**
     * bitMasks[i] is 1 << i; lunarMonthDays uses entry monthIndex - 1 to test one month-length bit
     * of a year code, and index 12 serves the leap month (monthIndex 13).
     */
    private static final int[] bitMasks = {
        1, 2, 4, 8, 16, 32, 64, 128,
        256, 512, 1024, 2048, 4096
    };
    /**
     * Pixel widths of the twelve month names laid side by side in monthsImage; a month's left edge
     * is the sum of the widths before it, e.g. month 3 starts at 14 + 20 = 34.
     */
    private static final int[] monthWidths = {
        14, 20, 17, 21, 16, 20, 20, 19,
        19, 34, 26, 30
    };
    /**
     * Left edges of digits 0 to 9 in yearDigitsImage; each is the previous edge plus that digit's
     * width from digitWidths, e.g. 10 + 9 = 19 for digit 2.
     */
    private static final int[] digitOffsets = {
        0, 10, 19, 28, 38, 48, 58, 68, 77, 87
    };
    private static final int[] digitWidths = {
        10, 9, 9, 10, 10, 10, 10, 9, 10, 10
    };
    /**
     * Left edges of the 37 slices of canChiImage; slice i spans textOffsets[i] to textOffsets[i] +
     * textWidths[i]. Callers index it as stem 0 to 9, branch + 10, lunar month + 21 and weekday +
     * 21, with 34 and 36 used directly and 35 reached through the literal 735 in drawNumber.
     */
    private static final int[] textOffsets = {
        0, 20, 30, 49, 70, 89, 100, 124,
        141, 167, 186, 197, 215, 233, 252, 271,
        282, 300, 315, 338, 356, 377, 391, 425,
        447, 466, 486, 514, 539, 564, 591, 619,
        649, 674, 706, 735, 758
    };
    /**
     * Widths matching textOffsets entry for entry; drawCanChiSegment returns them so callers can
     * advance x.
     */
    private static final int[] textWidths = {
        20, 10, 19, 21, 19, 11, 24, 17,
        26, 19, 11, 18, 18, 19, 19, 11,
        18, 15, 23, 18, 21, 14, 34, 22,
        19, 20, 28, 25, 25, 27, 28, 30,
        25, 32, 29, 23, 44
    };
    /**
     * Thirteen edges for twelve names in zodiacImage: name i spans zodiacOffsets[i] to
     * zodiacOffsets[i + 1], so the last entry only closes name 11.
     */
    private static final int[] zodiacOffsets = {
        0, 89, 177, 316, 441, 495, 559, 705,
        785, 888, 1000, 1093, 1179
    };
    /**
     * Fourteen {day, month} rows listed on screen 4, each drawn with its weekday in the chosen
     * year; a day of 0 marks the row whose date is computed from the lunar year code instead.
     * scrollRow stops at 7, so the visible rows scrollRow to scrollRow + 6 never pass index 13.
     */
    private static final byte[][] obsTable = {
        {1, 1}, {0, 0}, {14, 2}, {8, 3},
        {26, 3}, {30, 4}, {1, 5}, {1, 6},
        {19, 8}, {2, 9}, {20, 10}, {20, 11},
        {22, 12}, {25, 12}
    };
    /**
     * When set, the info panel covers the grid below its first row, and drawSelectionBar and
     * drawDayGrid draw only that first row.
     */
    private boolean showInfo;
    /**
     * Set on screen 2 once a valid date is confirmed; any digit key or key -8 clears it so stale
     * results vanish while typing.
     */
    private boolean showResult;
    /**
     * Raw resource bytes; from offset 12000 each year holds three bytes, read by readYearCode.
     */
    private byte[] lydData;
    /**
     * One packed lunar date per solar day of the shown month, at index day - 1: lunar day in bits
     * 18 to 22, lunar month in bits 14 to 17, absolute lunar year in bits 0 to 13, leap flag in
     * bit 23 and negative-year flag in bit 24. 31 entries cover the longest month.
     */
    private int[] cells;
    /**
     * Solar date shown on screen 0; every key and move handler keeps year within -4000 to 9999,
     * and buildGrid shortens day to the month's length.
     */
    private int day;
    private int month;
    private int year;
    /**
     * Grid position (0 to 6) of day 1 in a seven-column layout where position = row * 7 + column.
     */
    private int gridStart;
    /**
     * Grid position of the month's last day, gridStart + days - 1.
     */
    private int gridEnd;
    /**
     * Grid position of the highlighted day, kept so that day = selectedCell - gridStart + 1.
     */
    private int selectedCell;
    /**
     * 0 is the month grid; 1 enters a date to jump to, 2 shows results derived from one entered
     * date, 3 counts the days between two dates, 4 lists fixed rows for a chosen year.
     */
    private int screenMode;
    /**
     * Absolute day distance from screen 3; 0 means nothing to show, so paintContent skips the
     * numbers.
     */
    private int dayCount;
    /**
     * First visible row of the screen 4 list, 0 to 7; each row is 13 px tall.
     */
    private int scrollRow;
    /**
     * Set to null while screens 2 and 4 are up and reloaded when they close; drawContent draws it
     * unconditionally, so it must be loaded whenever screens 0 or 1 paint.
     */
    private Image bgImage;
    /**
     * Vertical strip of digits 7 px apart, loaded only for screens 2, 3 and 4 and used by
     * drawNumber.
     */
    private Image digitImage;
    /**
     * Strip of solar day numbers, 18 px per day, day d starting at (d - 1) * 18.
     */
    private Image dayStripImage;
    /**
     * Two strips of lunar day numbers, 18 px per day; index 1 serves cells flagged as a leap
     * month, index 0 all others.
     */
    private Image dayImages[];
    private Image monthsImage;
    private Image yearDigitsImage;
    private Image signImage;
    private Image dmyImage;
    private Image labelImage;
    private Image daycntImage;
    private Image canChiImage;
    private Image yourDateImage;
    private Image zodiacImage;
    private Image obsDaysImage;
    private Image obsDatesImage;
    /**
     * okCommand and cancelCommand are shown while screens 1 to 3 are open and backCommand while
     * screen 4 is, in place of toolsCommand and optionsCommand; onCommand tells them apart by
     * identity.
     */
    private Command okCommand;
    private Command cancelCommand;
    private Command backCommand;

    public CalendarScreen()
    {
        // cells and lydData must exist before setToday, since buildGrid fills the first and reads
        // year codes from the second.
        cells = new int[31];
        lydData = Main.instance.readResource("/lyd");
        loadImages();
        initMenu();
        setToday();
        showInfo = false;
        screenMode = 0;
        panelColor = 6416294;
        titleColor = 762368;
        EntryPanel.grouping = false;
        okCommand = new Command("\u0110\u1ED3ng \u00FD", Command.OK, 1);
        cancelCommand = new Command("H\u1EE7y b\u1ECF", Command.BACK, 1);
        backCommand = new Command("Tr\u1EDF lui", Command.BACK, 1);
    }

    /**
     * The first failing load ends the try block and the exception is swallowed, leaving that image
     * and every later one in the list null.
     */
    private void loadImages()
    {
        try
        {
            dayImages = new Image[2];
            bgImage = Image.createImage("/calenbg.png");
            dayStripImage = Image.createImage("/dl.png");
            dayImages[0] = Image.createImage("/ds.png");
            dayImages[1] = Image.createImage("/dsl.png");
            monthsImage = Image.createImage("/months.png");
            yearDigitsImage = Image.createImage("/yeardigit.png");
            signImage = Image.createImage("/bc.png");
            dmyImage = Image.createImage("/dmy.png");
            labelImage = Image.createImage("/lbldmy.png");
            canChiImage = Image.createImage("/canchi.png");
        }
        catch(Exception exception) { }
    }

    /**
     * Installs a six-item submenu in the shared MenuController state with only item 0 enabled and
     * checked; item 0 being checked is what makes drawContent draw the lunar numbers, and onCancel
     * case 0 toggles it.
     */
    private static void initMenu()
    {
        MenuController.loadSubmenu("/menucalen.png", 6);
        MenuController.enabledItems = new boolean[6];
        MenuController.checkedItems = new boolean[6];
        MenuController.checkedItems[0] = MenuController.enabledItems[0] = true;
    }

    private void drawHeader(Graphics graphics)
    {
        int monthOffset = 0;
        for(int m = 0; m < month - 1; m++)
            monthOffset += monthWidths[m];

        int monthWidth = monthWidths[month - 1];
        int right;
        if(month == 10)
        {
            right = 125;
        } else
        if(month == 11)
        {
            right = 121;
        } else
        {
            right = 124;
        }
        // Example, month 3: width 17 and right edge 124 give monthX 107, and the strip is drawn at
        // 107 - 34 = 73, putting the name's first pixel column at x = 107.
        int monthX = right - monthWidth;
        graphics.setClip(monthX, 2, monthWidth, 30);
        graphics.drawImage(monthsImage, monthX - monthOffset, 0, 0);
        // Splits |year| into at most four digits stored right-aligned; firstDigit is the leading
        // digit's index, so 2024 gives {2, 0, 2, 4} with firstDigit 0 and total width 9 + 10 + 9 +
        // 10 = 38, while 7 gives firstDigit 3. Year 0 still yields one digit because each pass
        // stores a digit before testing rest.
        int yearWidth = 0;
        int rest = Math.abs(year);
        int firstDigit = 0;
        int digits[] = new int[4];
        for(int pos = 3; pos >= 0; pos--)
        {
            digits[pos] = rest % 10;
            rest /= 10;
            yearWidth += digitWidths[digits[pos]];
            if(rest == 0)
            {
                firstDigit = pos;
                break;
            }
        }

        // Subtraction binds tighter than the shift, so this halves width - yearWidth to centre the
        // year, then moves it 2 px right.
        int digitX = (width - yearWidth >> 1) + 2;
        for(int pos = firstDigit; pos < 4; pos++)
        {
            int digitWidth = digitWidths[digits[pos]];
            graphics.setClip(digitX, 4, digitWidth, 14);
            graphics.drawImage(yearDigitsImage, digitX - digitOffsets[digits[pos]], 5, 0);
            digitX += digitWidth;
        }

        graphics.setClip(0, 0, width, height);
        // The digits always show |year|; a negative year only adds a separate image at (6, 7).
        if(year < 0)
            graphics.drawImage(signImage, 6, 7, 0);
    }

    /**
     * Draws the solar day numbers into the grid row by row from dayStripImage, where pixel column
     * k * 18 begins day k + 1. Each row is one draw clipped to the cells it covers, with the strip
     * shifted so the row's first cell shows the right day.
     */
    private void drawSelectionBar(Graphics graphics)
    {
        int rowY = 34;
        int cellCount = gridEnd - gridStart + 1;
        // With the info panel only the first row is drawn, and on screen 1 only the first three
        // rows (21 positions).
        if(showInfo)
            cellCount = 7 - gridStart;
        else
        if(screenMode == 1)
            cellCount = 21 - gridStart;
        // stripOffset counts days already drawn, so each later row starts at day stripOffset + 1.
        int stripOffset = 7 - gridStart;
        int firstRowCells = 7 - gridStart;
        graphics.setClip(1 + gridStart * 18, 34, firstRowCells * 18, 7);
        graphics.drawImage(dayStripImage, 1 + gridStart * 18, 34, 0);
        // Example, gridStart 3 and 31 days: the first row shows days 1 to 4, three full rows days
        // 5 to 25, and the last partial row days 26 to 31 (remaining 6).
        int remaining = cellCount - firstRowCells;
        for(rowY += 18; remaining >= 7; rowY += 18)
        {
            graphics.setClip(1, rowY, 126, 7);
            graphics.drawImage(dayStripImage, 1 - stripOffset * 18, rowY, 0);
            remaining -= 7;
            stripOffset += 7;
        }

        // When remaining is 0 this clip has zero width and nothing is drawn.
        graphics.setClip(1, rowY, remaining * 18, 7);
        graphics.drawImage(dayStripImage, 1 - stripOffset * 18, rowY, 0);
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Draws the lunar day under each solar day, 6 px tall at y 42 + row * 18, drawing runs of
     * consecutive lunar days in one call because their images lie side by side in dayImages. A run
     * is the rest of a row unless it crosses the end of a lunar month, where it is split, and
     * lunar day 1 is drawn specially with the month number.
     */
    private void drawDayGrid(Graphics graphics)
    {
        int cellX = gridStart * 18 + 1;
        int cellY = 42;
        // run is the number of cells left in the current row; last is the final index into cells
        // to draw, cut short like drawSelectionBar when the info panel or screen 1 is showing.
        int run = 7 - gridStart;
        int last = gridEnd - gridStart;
        if(showInfo)
            last = 7 - gridStart;
        else
        if(screenMode == 1)
            last = 21 - gridStart;
        int index = 0;
        while(index <= last) 
        {
            int cell = cells[index];
            int lunarDay = (0x7c0000 & cell) >>> 18;
            int lunarMonth = (0x3c000 & cell) >>> 14;
            int leap = (0x800000 & cell) >>> 23;
            // runEndDay is the lunar day the run would end on without a month change; past 29 it
            // may have wrapped, and the only non-wrapping case left is ending on day 30 with the
            // end cell also 30.
            int runEndDay = lunarDay + run - 1;
            int endCell = cells[(index + run) - 1];
            int endDay = (0x7c0000 & endCell) >>> 18;
            int clipX;
            int clipCells;
            // the run crosses into a new lunar month: draw only the part before it
            if(runEndDay > 29 && (runEndDay != 30 || endDay != 30))
            {
                // After a wrap the end cell holds the new month's day count within the run, so
                // endDay cells belong to the new month and run - endDay to the old. Example: run 7
                // from lunar 27 in a 29-day month holds 27, 28, 29, 1, 2, 3, 4, so endDay is 4 and
                // before is 3; the loop then resumes at day 1 with run 4 and cellX moved 54 px.
                int before = run - endDay;
                graphics.setClip(cellX, cellY, before * 18, 6);
                graphics.drawImage(dayImages[leap], cellX - (lunarDay - 1) * 18, cellY, 0);
                index += before;
                run -= before;
                // Keeps the rest of a split run from reaching past last on the final row.
                if((index + run) - 1 > last)
                    run = (last - index) + 1;
                cellX += before * 18;
                continue;
            }
            // For day 1 the run's first cell is left out here and drawn separately below.
            if(lunarDay == 1)
            {
                clipX = cellX + 18;
                clipCells = run - 1;
            } else
            {
                clipX = cellX;
                clipCells = run;
            }
            graphics.setClip(clipX, cellY, clipCells * 18, 6);
            graphics.drawImage(dayImages[leap], cellX - (lunarDay - 1) * 18, cellY, 0);
            if(lunarDay == 1)
            {
                // The day-1 cell takes the month number from the same strip at (lunarMonth - 1) *
                // 18, adds a one-pixel mark at slashX, blue for normal and red for leap months,
                // then overdraws its left 11 pixels with the day-1 image shifted left by 17 -
                // slashX. One-digit months put the mark at 10, two-digit ones at 6.
                int slashX = lunarMonth < 10 ? 10 : 6;
                graphics.setClip(cellX, cellY, 18, 6);
                graphics.drawImage(dayImages[leap], cellX - (lunarMonth - 1) * 18, cellY, 0);
                if(leap == 0)
                    graphics.setColor(0, 0, 255);
                else
                    graphics.setColor(196, 0, 0);
                graphics.drawLine(cellX + slashX, cellY + 5, cellX + slashX, cellY + 5);
                graphics.setClip(cellX, cellY, 11, 6);
                graphics.drawImage(dayImages[leap], cellX - (17 - slashX), cellY, 0);
            }
            index += run;
            // Later rows start at column 0 with up to seven cells, fewer on the last row.
            run = last - index + 1 < 7 ? last - index + 1 : 7;
            cellX = 1;
            cellY += 18;
        }
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Draws one 13-px-tall slice of canChiImage and returns its width so callers can advance x.
     */
    private int drawCanChiSegment(Graphics graphics, int x, int y, int segment)
    {
        int segmentWidth = textWidths[segment];
        graphics.setClip(x, y, segmentWidth, 13);
        graphics.drawImage(canChiImage, x - textOffsets[segment], y, 0);
        return segmentWidth;
    }

    /**
     * Draws stem slice stem, then branch slice branch + 10, each followed by a 3-px gap, and
     * returns the x after the second gap; both indices must already be reduced with mod.
     */
    private int drawCanChiPair(Graphics graphics, int x, int y, int stem, int branch)
    {
        int segmentWidth = drawCanChiSegment(graphics, x, y, stem);
        x += segmentWidth + 3;
        segmentWidth = drawCanChiSegment(graphics, x, y, branch + 10);
        x += segmentWidth + 3;
        return x;
    }

    /**
     * Covers the area below the header with a panel for the selected day: its date text, then stem
     * and branch pairs for day, month and year at y 50, 64 and 78, and the hour slices at y 106.
     * The day pair comes from the day count, the month and year pairs from the packed cell.
     */
    private void drawInfoPanel(Graphics graphics)
    {
        // October 1582 has 21 grid days (see daysInMonth), so days after the 4th map to the 15th
        // onward before the day count is taken; the date text still shows the grid day.
        int solarDay = day;
        if(year == 1582 && month == 10 && solarDay > 4)
            solarDay += 10;
        // Bit 24 of the selected day's cell restores the sign of the lunar year.
        int cell = cells[selectedCell - gridStart];
        int lunarMonth = (0x3c000 & cell) >>> 14;
        int lunarYear = 0x3fff & cell;
        int leap = (0x800000 & cell) >>> 23;
        if((0x1000000 & cell) > 0)
            lunarYear = -lunarYear;
        int julianDay = toJulianDay(solarDay, month, year);
        // The day stem below, mod(julianDay + 10, 10), equals mod(julianDay, 10).
        int dayBranch = mod(julianDay + 2, 12);
        graphics.setColor(255, 255, 164);
        graphics.fillRect(0, 30, width - 1, height - 30);
        graphics.setColor(100, 100, 0);
        graphics.drawRect(0, 30, width - 1, (height - 30) - 1);
        graphics.setColor(200, 200, 0);
        graphics.fillRect(3, 33, width - 6, 15);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        String dateText = String.valueOf(day) + "/" + String.valueOf(month) + "/" + String.valueOf(Math.abs(year));
        if(year < 0)
            dateText = dateText + " TCN";
        graphics.setColor(0, 0, 0);
        graphics.drawString(dateText, (width - font.stringWidth(dateText)) / 2, 30 + (18 - font.getHeight()) / 2 + 2, 0);
        graphics.drawImage(dmyImage, 4, 52, 0);
        drawCanChiPair(graphics, 42, 50, mod(julianDay + 10, 10), dayBranch);
        // Example, lunar year 2024 month 1: stem mod(24288 + 1 + 3, 10) = 2 and branch mod(2, 12)
        // = 2.
        int x = drawCanChiPair(graphics, 42, 64, mod(lunarYear * 12 + lunarMonth + 3, 10), mod(lunarMonth + 1, 12));
        // The month-name slice, lunarMonth + 21 (22 to 33), starts 1 px closer than the 3-px gap
        // drawCanChiPair left.
        x--;
        int segmentWidth = drawCanChiSegment(graphics, x, 64, lunarMonth + 21);
        x += segmentWidth + 3;
        // A leap month adds the first 5 px of slice 34 after the month name.
        if(leap != 0)
        {
            graphics.setClip(x, 64, 5, 11);
            graphics.drawImage(canChiImage, x - textOffsets[34], 64, 0);
            graphics.setClip(0, 0, width, height);
        }
        // Example, lunar year 2024: stem mod(2030, 10) = 0 and branch mod(2032, 12) = 4.
        drawCanChiPair(graphics, 42, 78, mod(lunarYear + 6, 10), mod(lunarYear + 8, 12));
        // one bit per hour segment, chosen by the day's branch
        short hourMasks[] = {
            3372, 843, 3282, 2868, 717, 1203
        };
        // The mask is read twice: this pass sums widths to centre the row and the next draws. Bit
        // b, from 11 down to 0, selects slice 21 - b, so bit 11 is slice 10 and bit 0 slice 21.
        // Example: mask 3372 has bits 11, 10, 8, 5, 3 and 2 set, selecting slices 10, 11, 13, 16,
        // 18 and 19; branches six apart share a mask through dayBranch % 6.
        int hoursWidth = 0;
        short mask = hourMasks[dayBranch % 6];
        for(int bit = 11; bit >= 0; bit--)
        {
            if((mask >>> bit & 1) == 1)
                hoursWidth += textWidths[21 - bit] + 3;
        }

        // The total includes a 3-px gap after the last slice too; the +4 moves the start 2 px
        // right of plain centring.
        int hourX = (width - hoursWidth + 4) / 2;
        for(int bit = 11; bit >= 0; bit--)
        {
            if((mask >>> bit & 1) == 1)
                hourX += drawCanChiSegment(graphics, hourX, 106, 21 - bit) + 3;
        }

        System.gc();
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Paints screen 0 back to front: background, header, the 16x16 highlight under selectedCell so
     * the numbers stay on top, solar numbers, lunar numbers while menu item 0 is checked, then the
     * info panel and finally any open menu. Nothing is drawn once disposed is set.
     */
    private void drawContent(Graphics graphics)
    {
        if(disposed)
            return;
        graphics.drawImage(bgImage, 0, 0, 0);
        drawHeader(graphics);
        graphics.setColor(140, 200, 0);
        // Row is selectedCell / 7 and column selectedCell % 7 at the same 18-px pitch as the
        // numbers; e.g. selectedCell 10 lands at (56, 51).
        graphics.fillRect(2 + (selectedCell % 7) * 18, 33 + (selectedCell / 7) * 18, 16, 16);
        drawSelectionBar(graphics);
        if(MenuController.checkedItems[0])
            drawDayGrid(graphics);
        if(showInfo)
            drawInfoPanel(graphics);
        if(MenuController.menuState > 0)
            MenuController.drawMenu(graphics, width, height);
    }

    /**
     * Draws value in 4x7 digits from digitImage, 5 px apart, most significant first; digits are
     * collected least significant first and read back in reverse. A value of 0 or less draws no
     * digits. With withSuffix, canChiImage slice 35 (offset 735, width 23) follows after a 4-px
     * gap.
     */
    private void drawNumber(Graphics graphics, int x, int y, int value, boolean withSuffix)
    {
        int count = 0;
        int digits[] = new int[10];
        for(; value > 0; value /= 10)
            digits[count++] = value % 10;

        for(int pos = count - 1; pos >= 0; pos--)
        {
            graphics.setClip(x, y, 4, 7);
            // Digit d sits d * 7 px down the strip, so shifting y up by that selects it.
            graphics.drawImage(digitImage, x, y - digits[pos] * 7, 0);
            x += 5;
        }

        if(withSuffix)
        {
            x += 4;
            graphics.setClip(x, y - 2, 23, 11);
            graphics.drawImage(canChiImage, x - 735, y - 4, 0);
        }
        System.gc();
    }

    /**
     * Draws the label of weekday 1 to 7 from canChiImage. Weekdays 2 to 7 use slice 21 + weekday
     * with 4 px trimmed from each side. Weekday 1 uses the 44-px slice 36 over a filled background
     * in the same colour value the constructor stores in panelColor: compact keeps only its right
     * 22 px at x, otherwise all 44 px are drawn starting 20 px left of x.
     */
    private void drawLabel(Graphics graphics, int x, int y, int weekday, boolean compact)
    {
        if(weekday == 1)
        {
            int labelWidth = textWidths[36];
            if(compact)
                labelWidth -= 22;
            else
                x -= 20;
            graphics.setClip(x, y, labelWidth, 11);
            graphics.setColor(6416294);
            graphics.fillRect(x, y, labelWidth, 11);
            graphics.drawImage(canChiImage, x - textOffsets[36] - (compact ? 22 : 0), y - 2, 0);
        } else
        {
            graphics.setClip(x, y, textWidths[21 + weekday] - 8, 11);
            graphics.drawImage(canChiImage, x - textOffsets[21 + weekday] - 4, y - 2, 0);
        }
    }

    /**
     * Maps a day and month to index 0 to 11 by one cut-off day per month, then centres that name
     * from zodiacImage at height y. Example: 25 March gives 0, 20 March gives 11, 1 January gives
     * 9; a month outside 1 to 12 leaves index 0.
     */
    private void drawZodiacName(Graphics graphics, int y, int birthDay, int birthMonth)
    {
        int sign = 0;
        switch(birthMonth)
        {
        case 1:
            sign = birthDay < 21 ? 9 : 10;
            break;

        case 2:
            sign = birthDay < 20 ? 10 : 11;
            break;

        case 3:
            sign = birthDay < 21 ? 11 : 0;
            break;

        case 4:
            sign = birthDay < 21 ? 0 : 1;
            break;

        case 5:
            sign = birthDay < 22 ? 1 : 2;
            break;

        case 6:
            sign = birthDay < 22 ? 2 : 3;
            break;

        case 7:
            sign = birthDay < 24 ? 3 : 4;
            break;

        case 8:
            sign = birthDay < 24 ? 4 : 5;
            break;

        case 9:
            sign = birthDay < 24 ? 5 : 6;
            break;

        case 10:
            sign = birthDay < 24 ? 6 : 7;
            break;

        case 11:
            sign = birthDay < 23 ? 7 : 8;
            break;

        case 12:
            sign = birthDay < 22 ? 8 : 9;
            break;
        }
        int nameWidth = zodiacOffsets[sign + 1] - zodiacOffsets[sign];
        int nameX = (width - nameWidth) / 2;
        graphics.setClip(nameX, y, nameWidth, 11);
        graphics.drawImage(zodiacImage, nameX - zodiacOffsets[sign], y, 0);
    }

    /**
     * Compact weekday label for a date, used by the screen 4 rows.
     */
    private void drawWeekday(Graphics graphics, int x, int y, int dateDay, int dateMonth, int dateYear)
    {
        int weekday = weekdayOf(dateDay, dateMonth, dateYear);
        drawLabel(graphics, x, y, weekday, true);
    }

    /**
     * Screen 0 draws only the grid; screen 1 draws the grid and then the base-class painting over
     * it; screens 2 to 4 use the base-class painting alone, so bgImage is not needed for them.
     */
    public final void paint(Graphics graphics)
    {
        System.gc();
        if(screenMode == 0)
        {
            drawContent(graphics);
            return;
        }
        if(screenMode == 1)
            drawContent(graphics);
        super.paint(graphics);
    }

    /**
     * Draws the body of screens 1 to 4 around the entry fields of handler, using the fields' xs
     * and ys to place the label images.
     */
    protected final void paintContent(Graphics graphics)
    {
        switch(screenMode)
        {
        case 1:
            graphics.drawImage(labelImage, handler.xs[0], handler.ys[0] - 14, 0);
            if(handler != null)
            {
                handler.paintItems(graphics);
                return;
            }
            break;

        case 2:
            graphics.drawImage(labelImage, handler.xs[0], handler.ys[0] - 10, 0);
            if(handler != null)
                handler.paintItems(graphics);
            if(showResult)
            {
                // The screen 2 results are recomputed from the three fields on every paint:
                // weekday of the entered date at (89, 43), weekday of its next occurrence at (99,
                // 55), the plain difference from the current year, the count from yearsBetween,
                // the stem and branch of its lunar year, and the name from drawZodiacName.
                int birthDay = handler.getValue(0);
                int birthMonth = handler.getValue(1);
                int birthYear = handler.getValue(2);
                graphics.drawImage(yourDateImage, 5, 43, 0);
                int weekday = weekdayOf(birthDay, birthMonth, birthYear);
                drawLabel(graphics, 89, 43, weekday, false);
                int next[] = getNextOccurrence(birthDay, birthMonth);
                weekday = weekdayOf(next[0], next[1], next[2]);
                drawLabel(graphics, 99, 55, weekday, false);
                int age = Calendar.getInstance().get(Calendar.YEAR) - birthYear;
                drawNumber(graphics, 91, 69, age, false);
                int lunarAge = yearsBetween(birthDay, birthMonth, birthYear);
                drawNumber(graphics, 74, 81, lunarAge, false);
                int lunarYear = birthYear;
                int yearCode = readYearCode(birthYear);
                // Example: with the code field at 40 the lunar new year is 10 February
                // (splitDays(year, 41)); 5 February gives daysIntoYear 35 < 40 and lowers
                // lunarYear by one, while 10 February gives 40 and keeps it.
                int daysIntoYear = dayDifference(1, 1, birthYear, birthDay, birthMonth, birthYear);
                // born before the lunar new year: belongs to the previous lunar year
                if(((0xfe0000 & yearCode) >>> 17) > daysIntoYear)
                    lunarYear--;
                drawCanChiPair(graphics, 71, 89, mod(lunarYear + 6, 10), mod(lunarYear + 8, 12));
                drawZodiacName(graphics, 115, birthDay, birthMonth);
            }
            graphics.setClip(0, 0, width, height);
            return;

        case 3:
            graphics.drawImage(labelImage, handler.xs[0], handler.ys[0] - 13, 0);
            graphics.drawImage(labelImage, handler.xs[0], handler.ys[4] - 13, 0);
            if(handler != null)
                handler.paintItems(graphics);
            // Result box below the six fields, with lighter lines along its right and bottom
            // edges.
            graphics.setColor(4905621);
            graphics.fillRect(4, 81, width - 9, (height - 81) - 5);
            graphics.setColor(1734731);
            graphics.drawRect(4, 81, width - 9, (height - 81) - 5);
            graphics.setColor(15073266);
            graphics.drawLine(width - 5, 92, width - 5, height - 5);
            graphics.drawLine(4, height - 5, width - 5, height - 5);
            graphics.drawImage(daycntImage, 9, 84, 0);
            // Only a non-zero count is drawn: once with slice 35 after it, and again plus 2 on the
            // next line.
            if(dayCount > 0)
            {
                drawNumber(graphics, 30, 99, dayCount, true);
                drawNumber(graphics, 80, 113, dayCount + 2, false);
            }
            graphics.setClip(0, 0, width, height);
            return;

        case 4:
            graphics.setClip(handler.xs[0] - 27, handler.ys[0] + 2, 27, 12);
            graphics.drawImage(labelImage, handler.xs[0] - 103, handler.ys[0] + 2, 0);
            if(handler != null)
                handler.paintItems(graphics);
            // The day-name and date columns come from two tall images scrolled 13 px per row; only
            // weekdays are computed, for the seven visible rows scrollRow to scrollRow + 6 in the
            // year held by the field.
            graphics.setClip(4, 36, 64, 91);
            graphics.drawImage(obsDaysImage, 4, 36 - scrollRow * 13, 0);
            graphics.setClip(98, 38, 20, 91);
            graphics.drawImage(obsDatesImage, 98, 36 - scrollRow * 13 + 2, 0);
            int shownYear = handler.getValue(0);
            for(int row = scrollRow; row < scrollRow + 7; row++)
                if(obsTable[row][0] == 0)
                {
                    // lunar new year's day of the shown year
                    int newYear[] = splitDays(shownYear, ((readYearCode(shownYear) & 0xfe0000) >>> 17) + 1);
                    // The computed row shows day and month as drawNumber digits separated by a
                    // one-pixel dot: a two-digit day covers 98 to 107, so monthX is 110 and the
                    // dot falls at 108; a one-digit day gives monthX 105 and a dot at 103.
                    int rowY = 36 + (row - scrollRow) * 13 + 2;
                    drawWeekday(graphics, 72, 36 + (row - scrollRow) * 13, newYear[0], newYear[1], shownYear);
                    drawNumber(graphics, 98, rowY, newYear[0], false);
                    int monthX = 98 + (newYear[0] >= 10 ? 12 : 7);
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(0);
                    graphics.drawLine(monthX - 2, rowY + 6, monthX - 2, rowY + 6);
                    drawNumber(graphics, monthX, rowY, newYear[1], false);
                } else
                {
                    // Fixed rows draw only the weekday here; their dates are not drawn by this
                    // loop.
                    drawWeekday(graphics, 72, 36 + (row - scrollRow) * 13, obsTable[row][0], obsTable[row][1], shownYear);
                }

            graphics.setClip(0, 0, width, height);
            drawScrollBar(graphics, width - 8, 35, 90, scrollRow, 13);
            break;
        }
    }

    /**
     * Actions 0 to 3 step back by one, forward by one, back by seven and forward by seven grid
     * positions on screen 0, and move between entry fields or scroll on the other screens.
     */
    protected final void handleAction(int action)
    {
        if(screenMode == 0)
        {
            switch(action)
            {
            case 0:
                selectedCell--;
                break;

            case 1:
                selectedCell++;
                break;

            case 2:
                selectedCell -= 7;
                break;

            case 3:
                selectedCell += 7;
                break;
            }
            // Leaving the month's positions moves to the adjacent month, selecting its last day
            // when stepping back and its first when stepping forward. At the range ends the month
            // is clamped: stepping back from January -4000 gives December -4001, which is reset to
            // January -4000, so the selection wraps to the same month's last day.
            if(selectedCell < gridStart)
            {
                month--;
                if(month < 1)
                {
                    month = 12;
                    year--;
                    if(year < -4000)
                    {
                        year = -4000;
                        month = 1;
                    }
                }
                buildGrid();
                selectedCell = gridEnd;
            } else
            if(selectedCell > gridEnd)
            {
                month++;
                if(month > 12)
                {
                    month = 1;
                    year++;
                    if(year > 9999)
                    {
                        year = 9999;
                        month = 12;
                    }
                }
                buildGrid();
                selectedCell = gridStart;
            }
            // Keeps day in step with the new position so later buildGrid calls keep it.
            day = (selectedCell - gridStart) + 1;
            return;
        }
        if(screenMode == 1 || screenMode == 2)
        {
            switch(action)
            {
            case 0:
                handler.selectPrev();
                return;

            case 1:
                handler.selectNext();
                return;
            }
            return;
        }
        if(screenMode == 3)
        {
            // Screen 3 has two rows of three fields, so steps of three move between rows; action 3
            // advances twice here and once more after the switch, while action 1 reaches that
            // shared line alone.
            switch(action)
            {
            case 0:
                handler.selectPrev();
                return;

            case 2:
                handler.selectPrev();
                handler.selectPrev();
                handler.selectPrev();
                return;

            case 3:
                handler.selectNext();
                handler.selectNext();
                break;

            default:
                return;

            case 1:
                break;
            }
            handler.selectNext();
            return;
        }
        if(screenMode == 4)
        {
            // Actions 0 and 1 change the year field within -4000 to 9999 and write it back; 2 and
            // 3 scroll the list between rows 0 and 7.
            int shownYear = handler.getValue(0);
            switch(action)
            {
            case 0:
                if(shownYear > -4000)
                    shownYear--;
                handler.setValue(0, String.valueOf(shownYear), 10);
                return;

            case 1:
                if(shownYear < 9999)
                    shownYear++;
                handler.setValue(0, String.valueOf(shownYear), 10);
                return;

            case 2:
                if(scrollRow > 0)
                    scrollRow--;
                return;

            case 3:
                if(scrollRow < 7)
                    scrollRow++;
                break;
            }
        }
    }

    /**
     * Other screens are confirmed through onCommand or key -5 instead.
     */
    protected final void onOk()
    {
        if(screenMode == 0)
            showInfo = !showInfo;
    }

    /**
     * Acts on the chosen menu item index: 0 toggles the lunar numbers, 1 returns to today with the
     * info panel open, and 2 to 5 open screens 1 to 4, each with a new EntryPanel laid out by
     * field positions, widths and upper limits, and with toolsCommand and optionsCommand swapped
     * for the screen's own commands.
     */
    protected final void onCancel()
    {
        switch(MenuController.menuIndex)
        {
        case 0:
            MenuController.checkedItems[0] = !MenuController.checkedItems[0];
            return;

        case 1:
            showInfo = true;
            setToday();
            return;

        case 2:
            showInfo = false;
            screenMode = 1;
            panelHeight = 62;
            title = "\u0110i \u0110\u1EBFn Ng\u00E0y";
            // Screen 1 keeps bgImage loaded because paint still draws the grid behind it.
            handler = new EntryPanel(3, true);
            handler.xs[0] = 4;
            handler.xs[1] = 42;
            handler.xs[2] = 80;
            handler.ys[0] = handler.ys[1] = handler.ys[2] = height - 23;
            handler.widths[0] = handler.widths[1] = 33;
            handler.widths[2] = 42;
            handler.color = 1745504;
            handler.maxValues[0] = 31;
            handler.maxValues[1] = 12;
            handler.maxValues[2] = 9999;
            removeCommand(toolsCommand);
            removeCommand(optionsCommand);
            addCommand(okCommand);
            addCommand(cancelCommand);
            return;

        case 3:
            showInfo = false;
            screenMode = 2;
            panelHeight = height;
            title = "Ng\u00E0y C\u1EE7a B\u1EA1n";
            showResult = false;
            handler = new EntryPanel(3, true);
            handler.rowHeight = 11;
            handler.xs[0] = 4;
            handler.xs[1] = 42;
            handler.xs[2] = 80;
            handler.ys[0] = handler.ys[1] = handler.ys[2] = 30;
            handler.widths[0] = handler.widths[1] = 33;
            handler.widths[2] = 42;
            handler.color = 1745504;
            handler.maxValues[0] = 31;
            handler.maxValues[1] = 12;
            handler.maxValues[2] = 9999;
            // Screen 2 never draws the grid, so the background image is dropped before its three
            // extra images load; onCommand reloads it on leaving.
            bgImage = null;
            System.gc();
            try
            {
                yourDateImage = Image.createImage("/yourdate.png");
                zodiacImage = Image.createImage("/zodiacs.png");
                digitImage = Image.createImage("/sdigits.png");
            }
            catch(Exception exception) { }
            removeCommand(toolsCommand);
            removeCommand(optionsCommand);
            addCommand(okCommand);
            addCommand(cancelCommand);
            return;

        case 4:
            showInfo = false;
            screenMode = 3;
            panelHeight = height;
            title = "S\u1ED1 L\u01B0\u1EE3ng Ng\u00E0y";
            dayCount = 0;
            // Fields 0 to 2 hold the first date and 3 to 5 the second, the order onCommand and
            // keyPressed read them in.
            handler = new EntryPanel(6, true);
            handler.xs[0] = handler.xs[3] = 4;
            handler.xs[1] = handler.xs[4] = 42;
            handler.xs[2] = handler.xs[5] = 80;
            handler.rowHeight = 11;
            handler.widths[0] = handler.widths[3] = 33;
            handler.widths[1] = handler.widths[4] = 33;
            handler.widths[2] = handler.widths[5] = 42;
            for(int i = 0; i < 6; i++)
                handler.ys[i] = i < 3 ? 31 : 59;

            handler.color = 1745504;
            handler.maxValues[0] = handler.maxValues[3] = 31;
            handler.maxValues[1] = handler.maxValues[4] = 12;
            handler.maxValues[2] = handler.maxValues[5] = 9999;
            try
            {
                daycntImage = Image.createImage("/daycnt.png");
                digitImage = Image.createImage("/sdigits.png");
            }
            catch(Exception exception) { }
            removeCommand(toolsCommand);
            removeCommand(optionsCommand);
            addCommand(okCommand);
            addCommand(cancelCommand);
            return;

        case 5:
            showInfo = false;
            scrollRow = 0;
            screenMode = 4;
            panelHeight = height;
            title = "C\u00E1c Ng\u00E0y L\u1EC5";
            handler = new EntryPanel(1, true);
            handler.rowHeight = 11;
            handler.xs[0] = 32;
            handler.ys[0] = 20;
            handler.widths[0] = 90;
            handler.maxValues[0] = 9999;
            // The year field starts at the year shown in the grid.
            handler.setValue(0, String.valueOf(year), 10);
            bgImage = null;
            System.gc();
            try
            {
                obsDaysImage = Image.createImage("/obsdays.png");
                obsDatesImage = Image.createImage("/obsdates.png");
                digitImage = Image.createImage("/sdigits.png");
            }
            catch(Exception exception) { }
            removeCommand(toolsCommand);
            removeCommand(optionsCommand);
            // Screen 4 only gets backCommand, as it has nothing to confirm.
            addCommand(backCommand);
            break;
        }
    }

    /**
     * Confirms or leaves screens 1 to 3 through okCommand and cancelCommand and leaves screen 4
     * through backCommand; leaving releases the panel, drops the screen's images and restores the
     * screen 0 commands and an empty title.
     */
    protected final void onCommand(Command command)
    {
        if(command == okCommand || command == cancelCommand)
            switch(screenMode)
            {
            case 1:
                if(command == okCommand)
                {
                    int newDay = handler.getValue(0);
                    int newMonth = handler.getValue(1);
                    int newYear = handler.getValue(2);
                    // An invalid date keeps screen 1 open with its fields as typed.
                    if(!isValidDate(newDay, newMonth, newYear))
                        return;
                    day = newDay;
                    month = newMonth;
                    year = newYear;
                    buildGrid();
                    // A valid date moves the grid there and opens the info panel for it.
                    selectedCell = gridStart + day - 1;
                    showInfo = true;
                }
                handler.release();
                handler = null;
                System.gc();
                removeCommand(okCommand);
                removeCommand(cancelCommand);
                addCommand(toolsCommand);
                addCommand(optionsCommand);
                screenMode = 0;
                title = "";
                break;

            case 2:
                if(command == okCommand)
                {
                    int birthDay = handler.getValue(0);
                    int birthMonth = handler.getValue(1);
                    int birthYear = handler.getValue(2);
                    // Only showResult is set here; paintContent derives the results from the
                    // fields themselves.
                    if(isValidDate(birthDay, birthMonth, birthYear))
                    {
                        showResult = true;
                        for(int i = 0; i < 3; i++)
                            handler.freshEntry[i] = true;

                    }
                } else
                {
                    handler.release();
                    digitImage = null;
                    zodiacImage = null;
                    yourDateImage = null;
                    handler = null;
                    removeCommand(okCommand);
                    removeCommand(cancelCommand);
                    addCommand(toolsCommand);
                    addCommand(optionsCommand);
                    screenMode = 0;
                    title = "";
                    try
                    {
                        bgImage = Image.createImage("/calenbg.png");
                    }
                    catch(Exception exception) { }
                }
                break;

            case 3:
                if(command == okCommand)
                {
                    int fromDay = handler.getValue(0);
                    int fromMonth = handler.getValue(1);
                    int fromYear = handler.getValue(2);
                    int toDay = handler.getValue(3);
                    int toMonth = handler.getValue(4);
                    int toYear = handler.getValue(5);
                    if(isValidDate(fromDay, fromMonth, fromYear) && isValidDate(toDay, toMonth, toYear))
                    {
                        // The difference is made absolute, so the order of the two dates does not
                        // matter.
                        dayCount = dayDifference(fromDay, fromMonth, fromYear, toDay, toMonth, toYear);
                        dayCount = Math.abs(dayCount);
                        for(int i = 0; i < 6; i++)
                            handler.freshEntry[i] = true;

                    }
                } else
                {
                    handler.release();
                    digitImage = null;
                    daycntImage = null;
                    handler = null;
                    removeCommand(okCommand);
                    removeCommand(cancelCommand);
                    addCommand(toolsCommand);
                    addCommand(optionsCommand);
                    screenMode = 0;
                    title = "";
                }
                break;
            }
        else
        if(command == backCommand)
        {
            handler.release();
            handler = null;
            obsDatesImage = null;
            obsDaysImage = null;
            digitImage = null;
            removeCommand(backCommand);
            addCommand(toolsCommand);
            addCommand(optionsCommand);
            screenMode = 0;
            title = "";
            try
            {
                bgImage = Image.createImage("/calenbg.png");
            }
            catch(Exception exception) { }
        }
        System.gc();
    }

    /**
     * Drops references to the images, the year-code bytes, the cell array and the three commands.
     */
    protected final void release()
    {
        obsDaysImage = zodiacImage = yourDateImage = canChiImage = daycntImage = labelImage = dmyImage = signImage = yearDigitsImage = monthsImage = dayImages[1] = dayImages[0] = dayStripImage = bgImage = null;
        dayImages = null;
        lydData = null;
        cells = null;
        backCommand = cancelCommand = okCommand = null;
    }

    /**
     * When the platform gives key -20 a name starting with "SELE", codes -23 to -20, -6, -5 and -2
     * are translated before handling, e.g. -20 to -5 and -6 to -2, and remapSelectKeys is cleared.
     */
    protected final void keyPressed(int keyCode)
    {
        System.gc();
        if(getKeyName(-20) != null && getKeyName(-20).startsWith("SELE"))
        {
            remapSelectKeys = false;
            switch(keyCode)
            {
            case -23: 
                keyCode = -8;
                break;

            case -22: 
                keyCode = -7;
                break;

            case -21: 
                keyCode = -6;
                break;

            case -20: 
                keyCode = -5;
                break;

            case -6: 
                keyCode = -2;
                break;

            case -5: 
                keyCode = -4;
                break;

            case -2: 
                keyCode = -3;
                break;
            }
        }
        if(screenMode != 0)
        {
            if(keyCode == '*')
            {
                // A year field is every third one (selected 2 or 5), and screen 4 has only its
                // year field, so '*' flips the sign there regardless of position.
                if(handler != null && ((handler.selected + 1) % 3 == 0 || screenMode == 4))
                {
                    handler.toggleSign(10);
                    dayCount = 0;
                    repaint();
                }
                return;
            }
            // -5 confirms like okCommand: screen 2 shows its results and screen 3 computes
            // dayCount, while screen 1 only checks the date and otherwise does nothing.
            if(keyCode == -5 && screenMode != 4)
            {
                int fromDay = handler.getValue(0);
                int fromMonth = handler.getValue(1);
                int fromYear = handler.getValue(2);
                if(!isValidDate(fromDay, fromMonth, fromYear))
                    return;
                if(screenMode == 2)
                {
                    showResult = true;
                    for(int i = 0; i < 3; i++)
                        handler.freshEntry[i] = true;

                    repaint();
                    return;
                }
                if(screenMode == 3)
                {
                    int toDay = handler.getValue(3);
                    int toMonth = handler.getValue(4);
                    int toYear = handler.getValue(5);
                    if(!isValidDate(toDay, toMonth, toYear))
                    {
                        return;
                    } else
                    {
                        dayCount = dayDifference(fromDay, fromMonth, fromYear, toDay, toMonth, toYear);
                        dayCount = Math.abs(dayCount);
                        for(int i = 0; i < 6; i++)
                            handler.freshEntry[i] = true;

                        repaint();
                        return;
                    }
                }
            } else
            {
                // Typing a digit or key -8 clears any shown result before the base class edits the
                // field.
                if(keyCode >= '0' && keyCode <= '9' || keyCode == -8)
                {
                    dayCount = 0;
                    showResult = false;
                }
                super.keyPressed(keyCode);
            }
            return;
        }
        // On screen 0, 4 and 6 step the month with wrap-around but keep the year, 2 and 8 step the
        // year by one, 1 and 3 by ten and 7 and 9 by a hundred, each clamped to -4000 to 9999;
        // these keys act only while the menu is closed.
        switch(keyCode)
        {
        case '5':
            if(MenuController.menuState == 0)
                showInfo = !showInfo;
            break;

        case '4':
            if(MenuController.menuState == 0)
            {
                if(month > 1)
                    month--;
                else
                    month = 12;
            }
            break;

        case '6':
            if(MenuController.menuState == 0)
            {
                if(month < 12)
                    month++;
                else
                    month = 1;
            }
            break;

        case '1':
            if(MenuController.menuState == 0)
            {
                year -= 10;
                if(year < -4000)
                    year = -4000;
            }
            break;

        case '2':
            if(MenuController.menuState == 0 && year > -4000)
                year--;
            break;

        case '3':
            if(MenuController.menuState == 0)
            {
                year += 10;
                if(year > 9999)
                    year = 9999;
            }
            break;

        case '7':
            if(MenuController.menuState == 0)
            {
                year -= 100;
                if(year < -4000)
                    year = -4000;
            }
            break;

        case '8':
            if(MenuController.menuState == 0 && year < 9999)
                year++;
            break;

        case '9':
            if(MenuController.menuState == 0)
            {
                year += 100;
                if(year > 9999)
                    year = 9999;
            }
            break;

        case -8: 
            showInfo = false;
            break;

        default:
            super.keyPressed(keyCode);
            break;
        }
        // Rebuilt after every key because month or year may have changed; buildGrid also shortens
        // day to the new month, e.g. 31 January followed by 6 gives the last day of February. It
        // is skipped once disposed is set, as buildGrid needs cells and lydData, both of which
        // release sets to null.
        if(!disposed)
            buildGrid();
        repaint();
    }

    /**
     * Returns a remainder in 0 to divisor - 1 for negative values too, e.g. mod(-3, 10) = 7 where
     * -3 % 10 is -3; the stem and branch formulas need this for negative years.
     */
    private static int mod(int value, int divisor)
    {
        int result = value % divisor;
        if(result < 0)
            result += divisor;
        return result;
    }

    /**
     * Accepts years -4000 to 9999, months 1 to 12 and days up to daysInMonth, which limits October
     * 1582 to 21.
     */
    private boolean isValidDate(int dateDay, int dateMonth, int dateYear)
    {
        if(dateDay < 1 || dateMonth < 1 || dateMonth > 12 || dateYear < -4000 || dateYear > 9999)
            return false;
        return dateDay <= daysInMonth(dateMonth, dateYear);
    }

    /**
     * Takes today's date from the device clock, rebuilds the grid for it and selects it.
     */
    private void setToday()
    {
        Calendar calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
        buildGrid();
        selectedCell = gridStart + day - 1;
    }

    /**
     * Recomputes the grid bounds and one packed lunar date per solar day of month and year. It
     * finds the lunar date of day 1 by counting days from the nearest earlier lunar new year, then
     * steps day by day through the lunar month lengths and leap months given by the year codes.
     */
    private void buildGrid()
    {
        int monthDays = daysInMonth(month, year);
        int firstWeekday;
        // weekdayOf gives 1 to 7; treating 1 as 8 makes weekday 2 the first column and weekday 1
        // the last, so gridStart runs 0 to 6.
        if((firstWeekday = weekdayOf(1, month, year)) == 1)
            firstWeekday = 8;
        gridStart = firstWeekday - 2;
        gridEnd = (gridStart + monthDays) - 1;
        int yearCode = readYearCode(year);
        // The code's high field is the lunar new year's 0-based day of year, so +1 gives splitDays
        // its 1-based day; after the increment below, offset is the 1-based lunar day count of the
        // month's first day.
        int newYear[] = splitDays(year, ((yearCode & 0xfe0000) >>> 17) + 1);
        int offset = dayDifference(newYear[0], newYear[1], newYear[2], 1, month, year);
        offset++;
        int lunar[] = null;
        // A count of 0 or less means day 1 falls before this year's new year, so counting starts
        // from the previous lunar year.
        if(offset > 0)
            lunar = findLunarDate(year, offset);
        else
        if(year > -4000)
        {
            int previousCode = readYearCode(year - 1);
            // Here the field is used without +1, giving the day before the previous new year, so
            // the difference is already 1-based, matching offset++ above. Example: with the new
            // year on 10 February, 1 January of the next year is 326 days after 9 February and is
            // that lunar year's 326th day.
            int previousNewYear[] = splitDays(year - 1, (previousCode & 0xfe0000) >>> 17);
            int previousOffset = dayDifference(previousNewYear[0], previousNewYear[1], previousNewYear[2], 1, month, year);
            lunar = findLunarDate(year - 1, previousOffset);
        } else
        if(year == -4000)
        {
            // Year -4000 has no previous year code (its own sits at byte 0), so the lunar dates of
            // 1 January and 1 February are fixed constants in lunar year -4001.
            if(month == 1)
            {
                lunar = new int[4];
                lunar[0] = 3;
                lunar[1] = 11;
                lunar[2] = -4001;
                lunar[3] = 0;
            } else
            if(month == 2)
            {
                lunar = new int[4];
                lunar[0] = 5;
                lunar[1] = 12;
                lunar[2] = -4001;
                lunar[3] = 0;
            }
        }
        boolean inLeap = lunar[3] == 1;
        int lunarDay = lunar[0];
        int lunarMonth = lunar[1];
        int lunarYear = lunar[2];
        // leap is the leap month number of the running lunar year, 0 for none; monthIndex 13
        // selects the leap month's length bit.
        int leap = leapMonth(lunarYear);
        int monthIndex;
        if(inLeap)
            monthIndex = 13;
        else
            monthIndex = lunarMonth;
        int monthLength = lunarMonthDays(monthIndex, lunarYear);
        for(int i = 0; i < monthDays; i++)
        {
            // Packs the cell in the layout described on cells; abs keeps the year inside its 14
            // bits and bit 24 records the sign.
            cells[i] = (lunarDay << 18) + (lunarMonth << 14) + Math.abs(lunarYear);
            if(lunarYear < 0)
                cells[i] |= 0x1000000;
            if(inLeap)
                cells[i] |= 0x800000;
            if(++lunarDay > monthLength)
            {
                lunarDay = 1;
                // When month leap ends, the next month repeats that number as the leap copy, and
                // leap is zeroed so the copy is entered once. Example with leap 4: months run 3,
                // 4, leap 4, 5.
                if(lunarMonth == leap && !inLeap)
                {
                    leap = 0;
                    inLeap = true;
                } else
                {
                    lunarMonth++;
                    inLeap = false;
                }
                // Past month 12 the lunar year advances and its own leap month is read.
                if(lunarMonth > 12)
                {
                    lunarMonth = 1;
                    lunarYear++;
                    leap = leapMonth(lunarYear);
                    inLeap = false;
                }
                if(inLeap)
                    monthIndex = 13;
                else
                    monthIndex = lunarMonth;
                monthLength = lunarMonthDays(monthIndex, lunarYear);
            }
        }

        // Keeps the selected day inside a shorter month.
        if(day > monthDays)
            day = monthDays;
        selectedCell = gridStart + day - 1;
    }

    /**
     * Returns the 24-bit little-endian value stored for a year at byte 12000 + 3 * year, so year
     * -4000 reads bytes 0 to 2 and year 9999 bytes 41997 to 41999. Bits 0 to 12 mark 30-day
     * months, bits 13 to 16 hold the leap month number and bits 17 to 23 the day offset of the
     * lunar new year, as read by lunarMonthDays, leapMonth and buildGrid.
     */
    private int readYearCode(int codeYear)
    {
        int offset = codeYear * 3;
        int low = lydData[12000 + offset];
        int middle = lydData[12000 + offset + 1];
        int high = lydData[12000 + offset + 2];
        // Java bytes are signed, so negative values are raised by 256 before combining.
        if(low < 0)
            low += 256;
        if(middle < 0)
            middle += 256;
        if(high < 0)
            high += 256;
        return (high << 16) + (middle << 8) + low;
    }

    /**
     * October 1582 has 21 days. February has 29 in years divisible by 4, except that after 1582
     * century years also need divisibility by 400: 1900 gives 28, 2000 gives 29 and 1500 gives 29.
     * Other months get 31 when odd before August or even from August on, else 30.
     */
    private static int daysInMonth(int dateMonth, int dateYear)
    {
        if(dateYear == 1582 && dateMonth == 10)
            return 21;
        int days = 30;
        if(dateMonth == 2)
        {
            days = 28;
            if(dateYear > 1582)
            {
                if(dateYear % 100 == 0)
                {
                    if(dateYear % 400 == 0)
                        days++;
                } else
                if(dateYear % 4 == 0)
                    days++;
            } else
            if(dateYear % 4 == 0)
                days++;
        } else
        if(dateMonth < 8 && dateMonth % 2 == 1 || dateMonth >= 8 && dateMonth % 2 == 0)
            days++;
        return days;
    }

    /**
     * Gives 29 plus the month's bit from the year code, so a set bit means 30 days; monthIndex 1
     * to 12 tests bits 0 to 11 and 13 tests bit 12 for the leap month. Lunar year -4001 has no
     * stored code, so its months 11 and 12 are answered directly.
     */
    private int lunarMonthDays(int monthIndex, int lunarYear)
    {
        if(lunarYear == -4001)
            if(monthIndex == 11)
                return 29;
            else
            if(monthIndex == 12)
                return 30;
        int yearCode = readYearCode(lunarYear);
        // Minus binds tighter than >>>, so the masked bit is shifted down by monthIndex - 1 to 0
        // or 1.
        return 29 + ((yearCode & bitMasks[monthIndex - 1]) >>> monthIndex - 1);
    }

    /**
     * Leap month number 1 to 12 from bits 13 to 16, or 0 for none; year -4001 is answered as 0
     * without reading the table.
     */
    private int leapMonth(int lunarYear)
    {
        if(lunarYear == -4001)
            return 0;
        int yearCode = readYearCode(lunarYear);
        return (yearCode & 0x1e000) >>> 13;
    }

    /**
     * Turns a 1-based day count from the start of lunarYear into {day, month, year, leapFlag} by
     * subtracting month lengths in order, inserting the leap copy after month leap and moving into
     * later years as needed.
     */
    private int[] findLunarDate(int lunarYear, int dayOffset)
    {
        boolean inLeap = false;
        int lunarMonth = 1;
        int leap = leapMonth(lunarYear);
        // monthCounter counts months in year order including the leap copy, so once the copy is
        // reached it runs one ahead of the month number.
        int monthCounter = 1;
        int monthsInYear = 12;
        if(leap > 0)
            monthsInYear++;
        do
        {
            int monthLength;
            if(inLeap)
            {
                monthLength = lunarMonthDays(13, lunarYear);
                inLeap = false;
            } else
            {
                monthLength = lunarMonthDays(lunarMonth, lunarYear);
            }
            if(dayOffset <= monthLength)
                break;
            if(++monthCounter > monthsInYear)
                monthCounter = 1;
            dayOffset -= monthLength;
            if(lunarMonth == leap)
            {
                leap = 0;
                inLeap = true;
            } else
            {
                lunarMonth++;
            }
            if(lunarMonth > 12)
            {
                lunarMonth = 1;
                lunarYear++;
                leap = leapMonth(lunarYear);
                if(leap > 0)
                    monthsInYear = 13;
                else
                    monthsInYear = 12;
            }
        } while(true);
        int leapFlag = 0;
        // Example with leap 4: the copy is counted 5 while its month number is 4, so the flag is
        // set; month 5 after it is counted 6 but is not the leap month, so the flag stays 0.
        if(monthCounter == lunarMonth + 1 && lunarMonth == leapMonth(lunarYear))
            leapFlag = 1;
        return (new int[] {
            dayOffset, lunarMonth, lunarYear, leapFlag
        });
    }

    /**
     * Converts a 1-based day of year into {day, month, year}, rolling into later years if the
     * count exceeds a year; e.g. (2024, 41) gives 10 February 2024 after January's 31 days are
     * taken off.
     */
    private int[] splitDays(int dateYear, int dayOfYear)
    {
        int dateMonth = 1;
        int monthLength = 0;
        do
        {
            monthLength = daysInMonth(dateMonth, dateYear);
            if(dayOfYear <= monthLength)
                break;
            dayOfYear -= monthLength;
            if(++dateMonth > 12)
            {
                dateMonth = 1;
                dateYear++;
            }
        } while(true);
        return (new int[] {
            dayOfYear, dateMonth, dateYear
        });
    }

    /**
     * Signed day count from the first date to the second, positive when the second is later.
     */
    private int dayDifference(int fromDay, int fromMonth, int fromYear, int toDay, int toMonth, int toYear)
    {
        int from = toJulianDay(fromDay, fromMonth, fromYear);
        int to = toJulianDay(toDay, toMonth, toYear);
        return to - from;
    }

    /**
     * Returns the day and month in the current year while they are still ahead, else in the next
     * year; today itself counts as past, so on 5 March a date of 5 March gives next year.
     */
    private static int[] getNextOccurrence(int dateDay, int dateMonth)
    {
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        int thisMonth = calendar.get(Calendar.MONTH) + 1;
        int thisYear = calendar.get(Calendar.YEAR);
        if(thisMonth < dateMonth)
            return (new int[] {
                dateDay, dateMonth, thisYear
            });
        if(thisMonth > dateMonth)
            return (new int[] {
                dateDay, dateMonth, thisYear + 1
            });
        if(today < dateDay)
            return (new int[] {
                dateDay, dateMonth, thisYear
            });
        else
            return (new int[] {
                dateDay, dateMonth, thisYear + 1
            });
    }

    /**
     * Places the given date and today in lunar years, each moved back one when it falls before
     * that year's new year, and counts both ends, so two dates in the same lunar year give 1.
     * Example: 15 March 2000 with today 1 June 2024 gives 2024 - 2000 + 1 = 25, as both dates fall
     * after their year's new year.
     */
    private int yearsBetween(int birthDay, int birthMonth, int birthYear)
    {
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        int thisMonth = calendar.get(Calendar.MONTH) + 1;
        int thisYear = calendar.get(Calendar.YEAR);
        int birthLunarYear = birthYear;
        int currentLunarYear = thisYear;
        int yearCode = readYearCode(birthYear);
        int daysIntoYear = dayDifference(1, 1, birthYear, birthDay, birthMonth, birthYear);
        if(((0xfe0000 & yearCode) >>> 17) > daysIntoYear)
            birthLunarYear--;
        yearCode = readYearCode(thisYear);
        daysIntoYear = dayDifference(1, 1, thisYear, today, thisMonth, thisYear);
        if(((0xfe0000 & yearCode) >>> 17) > daysIntoYear)
            currentLunarYear--;
        return (currentLunarYear - birthLunarYear) + 1;
    }

    /**
     * Returns the day count from which dayDifference, weekdayOf and the day stem and branch in
     * drawInfoPanel are all derived.
     */
    private static int toJulianDay(int dateDay, int dateMonth, int dateYear)
    {
        int julianDay;
        // Julian calendar up to 14 October 1582, Gregorian afterwards
        if(dateYear <= 1582 && (dateYear != 1582 || dateMonth <= 10) && (dateYear != 1582 || dateMonth != 10 || dateDay <= 14))
            julianDay = 367 * dateYear - (7 * (dateYear + 5001 + (dateMonth - 9) / 7)) / 4 + (275 * dateMonth) / 9 + dateDay + 1729776;
        else
            julianDay = 367 * dateYear - (7 * (dateYear + (dateMonth + 9) / 12)) / 4 - (3 * ((dateYear + (dateMonth - 9) / 7) / 100 + 1)) / 4 + (275 * dateMonth) / 9 + dateDay + 1721028;
        return julianDay;
    }

    /**
     * Weekday number 1 to 7 from the day count plus 3, with remainder 0 written as 7; buildGrid
     * and drawLabel both use this numbering.
     */
    private int weekdayOf(int dateDay, int dateMonth, int dateYear)
    {
        int weekday = toJulianDay(dateDay, dateMonth, dateYear) + 3;
        if((weekday = Math.abs(weekday) % 7) == 0)
            weekday = 7;
        return weekday;
    }
}
