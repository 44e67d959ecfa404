import static org.junit.Assert.*;

import org.junit.Test;

public class CalcBasesTest
{
    @Test
    public void baseKeyCyclesDecHexBinOctAndAndIsBitwise()
    {
        Phone.startCalculator();
        Phone.type("255");
        Phone.calcKey(-2);
        assertEquals("FF", Phone.value(0));
        Phone.calcKey(-2);
        assertEquals("11111111", Phone.value(0));
        Phone.calcKey(-2);
        assertEquals("377", Phone.value(0));
        Phone.calcKey(-2);
        assertEquals("255", Phone.value(0));

        /* 12 AND 10 = 8 */
        Phone.type("12");
        Phone.calcKey(12);
        Phone.type("10");
        Phone.press(Phone.SEND);
        assertEquals("8", Phone.value(0));
    }
}
