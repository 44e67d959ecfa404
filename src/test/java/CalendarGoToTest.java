/*
 * Opens the go-to-date dialog through option 2 and checks that 31 February 2024 is refused, while
 * 15 August 1945 moves the view to that day with its info panel shown.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CalendarGoToTest
{
    private static void enter(String day, String month, String year)
    {
        Phone.option(2);
        Phone.typeFields(day, month, year);
        Phone.fire("Đồng ý");
    }

    @Test
    public void aValidDateMovesTheViewAnInvalidOneIsRefused()
    {
        Phone.startCalculator();
        Phone.tool(Phone.CALENDAR);
        enter("31", "2", "2024");
        // The invalid date keeps screenMode at 1 until "Hủy bỏ" sets it back to 0.
        assertEquals(Integer.valueOf(1), Phone.field(Phone.current(), "screenMode"));
        Phone.fire("Hủy bỏ");
        assertEquals(Integer.valueOf(0), Phone.field(Phone.current(), "screenMode"));

        enter("15", "8", "1945");
        assertEquals(Integer.valueOf(0), Phone.field(Phone.current(), "screenMode"));
        assertEquals(Integer.valueOf(15), Phone.field(Phone.current(), "day"));
        assertEquals(Integer.valueOf(8), Phone.field(Phone.current(), "month"));
        assertEquals(Integer.valueOf(1945), Phone.field(Phone.current(), "year"));
        assertEquals(Boolean.TRUE, Phone.field(Phone.current(), "showInfo"));
    }
}
