import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class CalendarMonthTest
{
    private static int get(String name)
    {
        return ((Integer) Phone.field(Phone.current(), name)).intValue();
    }

    /* the lunar day, month and year, and the leap flag, of a day of the shown month */
    private static int[] lunar(int day)
    {
        int cell = ((int[]) Phone.field(Phone.current(), "cells"))[day - 1];
        // Cell layout: bits 0-13 lunar year, 14-17 month, 18-22 day, bit 23 leap flag.
        return new int[] { (cell >>> 18) & 31, (cell >>> 14) & 15, cell & 0x3fff, (cell >>> 23) & 1 };
    }

    /* goes to a month with the keys 2/8 (year) and 4/6 (month) */
    private static void show(int month, int year)
    {
        // 2 steps the year down by one, 8 steps it up by one.
        while (get("year") != year)
            Phone.type(get("year") > year ? "2" : "8");
        while (get("month") != month)
            Phone.type("6");
    }

    @Test
    public void monthViewKeysArrowsGridAndOptions()
    {
        Phone.startCalculator();
        Phone.tool(Phone.CALENDAR);
        Calendar today = Calendar.getInstance();
        // The calendar opens on the host clock's date.
        assertEquals(today.get(Calendar.MONTH) + 1, get("month"));
        assertEquals(today.get(Calendar.YEAR), get("year"));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), get("day"));

        show(6, 2000);
        Phone.type("4");
        assertEquals(5, get("month"));
        Phone.type("6");
        Phone.type("6");
        assertEquals(7, get("month"));
        // 1 and 3 step the year by ten, 7 and 9 by a hundred: 2000 → 1990 → 2010 → 1910 → 2010,
        // then 2 gives 2009.
        Phone.type("1");
        assertEquals(1990, get("year"));
        Phone.type("3");
        Phone.type("3");
        assertEquals(2010, get("year"));
        Phone.type("7");
        assertEquals(1910, get("year"));
        Phone.type("9");
        Phone.type("2");
        assertEquals(2009, get("year"));
        Phone.type("8");
        assertEquals(2010, get("year"));

        /* arrows move the selected day, across the month's edge too */
        show(3, 2024);
        while (get("day") > 1)
            Phone.press(Phone.LEFT);
        // LEFT from the 1st goes to the previous month's last day, 29 February in leap 2024.
        Phone.press(Phone.LEFT);
        assertEquals(2, get("month"));
        assertEquals(29, get("day"));
        // UP and DOWN move a week (29 → 22); RIGHT from 29 February crosses into 1 March.
        Phone.press(Phone.UP);
        assertEquals(22, get("day"));
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(3, get("month"));
        assertEquals(1, get("day"));

        /* Tết 2024 on 10 February; the leap 2nd month of 2023 from 22 March */
        show(2, 2024);
        assertArrayEquals(new int[] { 30, 12, 2023, 0 }, lunar(9));
        assertArrayEquals(new int[] { 1, 1, 2024, 0 }, lunar(10));
        show(3, 2023);
        assertArrayEquals(new int[] { 30, 2, 2023, 0 }, lunar(21));
        // The leap flag is set from the first day of the repeated month.
        assertArrayEquals(new int[] { 1, 2, 2023, 1 }, lunar(22));
        /* October 2024 starts on a Tuesday; the 9th lunar month starts in its first row,
           on Thursday the 3rd; the second row starts on Monday the 7th, lunar day 5 */
        show(10, 2024);
        assertArrayEquals(new int[] { 1, 9, 2024, 0 }, lunar(3));
        Drawn grid = new Drawn();
        Phone.serially(() -> ((CalendarScreen) Phone.current()).paint(grid));
        // Week rows are 18 pixels apart (y 42, then 60), and so are the day columns.
        assertTrue(grid.has(1 + 3 * 18, 42));
        assertTrue(grid.has(1 - 4 * 18, 60));

        /* 5 and FIRE open and close the day's info panel */
        Phone.type("5");
        assertEquals(Boolean.TRUE, Phone.field(Phone.current(), "showInfo"));
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.field(Phone.current(), "showInfo"));

        /* options: the lunar dates hide and show; back to today */
        Phone.option(0);
        // Option 0 toggles the lunar dates; its check mark is kept in the shared
        // MenuController.checkedItems.
        assertFalse(MenuController.checkedItems[0]);
        Phone.option(0);
        assertTrue(MenuController.checkedItems[0]);
        // Option 1 returns the view to today's month and year.
        Phone.option(1);
        assertEquals(today.get(Calendar.MONTH) + 1, get("month"));
        assertEquals(today.get(Calendar.YEAR), get("year"));
    }
}
