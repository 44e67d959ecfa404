/*
 * Sets memory, a constant, accuracy 3 and grouping off, visits the unit converter, and checks that
 * the calculator still has all four on return.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CalcStateTest
{
    @Test
    public void memoryConstantsAccuracyAndGroupingAreKept()
    {
        Phone.startCalculator();
        Phone.type("5");
        Phone.calcKey(2);
        Phone.option(0);
        Phone.type("7");
        Phone.fire("Đồng ý");
        Phone.option(1);
        Phone.type("3");
        Phone.fire("Đồng ý");
        // Grouping starts on, so this one toggle turns it off, as the last assertion expects.
        Phone.option(2);

        /* the unit converter sets its own accuracy and grouping */
        Phone.tool(Phone.UNITS);
        Phone.tool(Phone.CALC);
        Phone.calcKey(1);
        assertEquals("5", Phone.value(0));
        Phone.calcKey(38);
        assertEquals("7", Phone.value(0));
        Phone.type("2");
        Phone.calcKey(27);
        assertEquals("1.414", Phone.value(0));
        Phone.type("1234567");
        assertEquals("1234567", ((BaseCanvas) Phone.current()).handler.texts[0]);
    }
}
