/*
 * Converts 2 at rate 25000 to 50000, flips the direction in option 1 so that 50000 converts back
 * to 2, and checks that the rate and the flipped direction survive visits to the benchmark and
 * help screens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RateTest
{
    @Test
    public void convertsBothWaysAndKeepsTheRateAcrossScreens()
    {
        Phone.startCalculator();
        Phone.tool(Phone.RATE);
        Phone.type("2");
        Phone.press(Phone.DOWN, Phone.DOWN);
        Phone.type("25000");
        Phone.press(Phone.FIRE);
        assertEquals("50000", Phone.value(1));

        /* the other direction divides */
        Phone.option(1);
        Phone.press(Phone.FIRE);
        assertEquals("50000", Phone.value(0));
        assertEquals("2", Phone.value(1));

        /* the rate and its direction are kept, through the benchmark screen too */
        Phone.tool(Phone.BENCHMARK);
        Phone.tool(Phone.HELP);
        Phone.fire("Trở lui");
        // "Trở lui" from help returns to the benchmark's MenuScreen before the next tool is
        // opened.
        Phone.waitFor(MenuScreen.class);
        Phone.tool(Phone.RATE);
        assertEquals("25000", Phone.value(2));
        assertEquals(Boolean.FALSE, Phone.field(Phone.current(), "rateInternal"));
    }
}
