import static org.junit.Assert.*;

import org.junit.Test;

public class CalcBasesTest
{
    @Test
    public void baseKeyCyclesDecHexBinOctAndAndIsBitwise()
    {
        Phone.startCalculator();
        Phone.type("255");
        // Each press converts the shown value to the next base, so four presses bring 255 back.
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
        // 0xFF + 0x10 = 255 + 16 = 271 = 0x10F.
        assertEquals("10F", Phone.value(0));
        /* in binary, 1 - 10 = -1, shown in 64 bits as hex shows it */
        Phone.calcKey(-2);
        Phone.type("1");
        Phone.calcKey(20);
        Phone.type("10");
        Phone.press(Phone.SEND);
        // A negative result is not an error: -1 shows as its 64-bit two's complement, all ones.
        assertEquals(Boolean.FALSE, Phone.field(Phone.current(), "errorShown"));
        assertEquals("1111111111111111111111111111111111111111111111111111111111111111", Phone.value(0));

        /* shifts keep the base: octal 17 << 3 = 170, hex 100 >> 4 = 10 */
        Phone.calcKey(-2);
        Phone.type("17");
        Phone.calcKey(17);
        Phone.type("3");
        Phone.press(Phone.SEND);
        // Octal 17 = 15; 15 << 3 = 120 = octal 170.
        assertEquals("170", Phone.value(0));
        Phone.calcKey(-2);
        /* 65536 in 16-bit hex is 0 */
        Phone.type("65536");
        Phone.calcKey(-2);
        assertEquals("0", Phone.value(0));
        Phone.calcKey(-3);
        Phone.type("100");
        Phone.calcKey(17);
        Phone.type("4");
        Phone.press(Phone.SEND);
        // 0x100 = 256; 256 >> 4 = 16 = 0x10.
        assertEquals("10", Phone.value(0));
        Phone.calcKey(-3);
        /* binary 0 - 10, cut to 8 bits by the word size key, keeps its low bits */
        Phone.calcKey(-2);
        Phone.type("0");
        Phone.calcKey(20);
        Phone.type("10");
        Phone.press(Phone.SEND);
        // 0 - 2 = -2, whose low 8 bits are 11111110.
        Phone.calcKey(-1);
        assertEquals("11111110", Phone.value(0));
    }
}
