/*
 * Checks that the accuracy option limits the shown digits, with an out-of-range count clamped to
 * 1, and that the grouping option toggles the thousands separators of the displayed text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CalcOptionsTest
{
    /**
     * Option 1 takes the digit count typed into its dialog, and "Đồng ý" confirms it.
     */
    private static void accuracy(String digits)
    {
        Phone.option(1);
        Phone.type(digits);
        Phone.fire("Đồng ý");
    }

    @Test
    public void accuracyIsClampedAndGroupingToggles()
    {
        Phone.startCalculator();
        accuracy("10");
        Phone.type("2");
        Phone.calcKey(27);
        assertEquals("1.4142135624", Phone.value(0));

        /* 0 is out of range: the accuracy becomes 1 */
        accuracy("0");
        Phone.type("2");
        Phone.calcKey(27);
        assertEquals("1.4", Phone.value(0));

        Phone.type("1234567");
        BaseCanvas calc = (BaseCanvas) Phone.current();
        assertEquals("1,234,567", calc.handler.texts[0]);
        Phone.option(2);
        assertEquals("1234567", calc.handler.texts[0]);
        Phone.option(2);
        assertEquals("1,234,567", calc.handler.texts[0]);
    }
}
