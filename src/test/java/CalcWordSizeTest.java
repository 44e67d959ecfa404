/*
 * In binary, entry stops after 16 digits, the word size then; the word size key cuts the shown
 * value to 8 bits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CalcWordSizeTest
{
    @Test
    public void binaryEntryStopsAtTheWordSizeWhichCutsTheValue()
    {
        Phone.startCalculator();
        Phone.calcKey(-2);
        Phone.calcKey(-2);
        Phone.type("11111111111111111");
        assertEquals("1111111111111111", Phone.value(0));
        /* the word size key: 16 bits to 8 */
        Phone.calcKey(-1);
        assertEquals("11111111", Phone.value(0));
    }
}
