/*
 * Opens option 5, steps to 2024, reads the painted Tết date from the digit images, and checks that
 * it moves from 10 February 2024 to 29 January 2025.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CalendarHolidaysTest
{
    @Test
    public void theYearChangesAndTheTetRowFollowsTheData()
    {
        Phone.startCalculator();
        Phone.tool(Phone.CALENDAR);
        Phone.option(5);
        // Steps one year at a time until the shown year is 2024.
        while (Integer.parseInt(Phone.value(0)) != 2024)
            Phone.press(Integer.parseInt(Phone.value(0)) > 2024 ? Phone.LEFT : Phone.RIGHT);
        /* the Tết row, the second: day at x 98, then the month */
        Drawn shown = Drawn.paint();
        assertEquals(10, shown.number(98, 51));
        assertEquals(2, shown.number(110, 51));
        Phone.press(Phone.RIGHT);
        assertEquals("2025", Phone.value(0));
        shown = Drawn.paint();
        assertEquals(29, shown.number(98, 51));
        assertEquals(1, shown.number(110, 51));
    }
}
