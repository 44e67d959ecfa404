/*
 * Enters 1 January 1990 in option 3 and checks these painted image positions: its weekday, the
 * next 1 January's weekday, the age this year, the lunar age, and two labels at row 89.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class CalendarYourDateTest
{
    /* where drawLabel draws the weekday w (1 Sunday .. 7 Saturday) given at x */
    private static int weekdayX(int x, int w)
    {
        int[] offsets = (int[]) Phone.field(Phone.current(), "textOffsets");
        // Offsets 22 to 27 serve Monday to Saturday, while Sunday uses offset 36 and a wider gap.
        return (w == 1) ? x - 20 - offsets[36] : x - offsets[21 + w] - 4;
    }

    @Test
    public void weekdayNextBirthdayAgesAndCanChiOfABirthDate()
    {
        Phone.startCalculator();
        Phone.tool(Phone.CALENDAR);
        Phone.option(3);
        /* 1 January 1990, a Monday, before Tết 1990: lunar year 1989, Kỷ Tỵ */
        Phone.typeFields("1", "1", "1990");
        Phone.press(Phone.FIRE);
        Drawn shown = Drawn.paint();
        assertTrue(shown.has(weekdayX(89, 2), 41));

        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        Calendar next = Calendar.getInstance();
        next.set(year + 1, Calendar.JANUARY, 1);
        // The next birthday, 1 January of next year, is checked only by its weekday.
        assertTrue(shown.has(weekdayX(99, next.get(Calendar.DAY_OF_WEEK)), 53));
        // year - 1990 is the age reached this year.
        assertEquals(year - 1990, shown.number(91, 69));
        /* Tết falls between 21 January and 20 February */
        if (month > 2 || month == 2 && day > 20)
            assertEquals(year - 1989 + 1, shown.number(74, 81));
        else if (month == 1 && day < 21)
            assertEquals(year - 1989, shown.number(74, 81));

        // Both row-89 positions come from the screen's own textOffsets and textWidths, the second
        // set 3 pixels past the end of the first.
        int[] offsets = (int[]) Phone.field(Phone.current(), "textOffsets");
        int[] widths = (int[]) Phone.field(Phone.current(), "textWidths");
        assertTrue(shown.has(71 - offsets[5], 89));
        assertTrue(shown.has(71 + widths[5] + 3 - offsets[10 + 5], 89));
    }
}
