import static org.junit.Assert.*;

import org.junit.Test;

public class CalendarDayCountTest
{
    @Test
    public void countsTheDaysBetweenTwoDates()
    {
        Phone.startCalculator();
        Phone.tool(Phone.CALENDAR);
        Phone.option(4);
        /* DOWN and UP go between the two dates' same fields, RIGHT to the next field */
        Phone.type("1");
        Phone.press(Phone.DOWN);
        Phone.type("10");
        Phone.press(Phone.UP, Phone.RIGHT);
        Phone.type("1");
        Phone.press(Phone.DOWN);
        Phone.type("12");
        Phone.press(Phone.UP, Phone.RIGHT);
        Phone.type("2000");
        Phone.press(Phone.DOWN);
        Phone.type("2026");
        Phone.press(Phone.FIRE);
        // From 1/1/2000 to 10/12/2026: 27 whole years hold 9862 days, less the 22 from 10 December
        // to 1 January, gives 9840.
        assertEquals(Integer.valueOf(9840), Phone.field(Phone.current(), "dayCount"));
    }
}
