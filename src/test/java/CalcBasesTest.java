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

        /* in hex, FF + 10 = 10F: the last operand is read in hex too */
        Phone.type("255");
        Phone.calcKey(-2);
        Phone.calcKey(19);
        Phone.type("10");
        Phone.press(Phone.SEND);
        assertEquals("10F", Phone.value(0));
        /* in binary, 1 - 10 = -1, shown in 64 bits as hex shows it */
        Phone.calcKey(-2);
        Phone.type("1");
        Phone.calcKey(20);
        Phone.type("10");
        Phone.press(Phone.SEND);
        assertEquals(Boolean.FALSE, Phone.field(Phone.current(), "errorShown"));
        assertEquals("1111111111111111111111111111111111111111111111111111111111111111", Phone.value(0));
    }
}
