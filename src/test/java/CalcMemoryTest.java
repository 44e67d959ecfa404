import static org.junit.Assert.*;

import org.junit.Test;

public class CalcMemoryTest
{
    @Test
    public void memoryKeysAndConstants()
    {
        Phone.startCalculator();
        /* MS 5, M+ 3, MR */
        Phone.type("5");
        Phone.calcKey(2);
        Phone.type("3");
        Phone.calcKey(3);
        Phone.type("9");
        // 9 is typed before MR to show that MR replaces the entry: 5 + 3 = 8.
        Phone.calcKey(1);
        assertEquals("8", Phone.value(0));

        /* "Hằng Số" edits the four constants; OK keeps them, a constant key recalls one */
        Phone.option(0);
        // DOWN moves to the second constant, which key 39 recalls; the first, on key 38, stays 0.
        Phone.press(Phone.DOWN);
        Phone.type("1*5");
        Phone.fire("Đồng ý");
        Phone.calcKey(39);
        assertEquals("1.5", Phone.value(0));
        Phone.calcKey(38);
        assertEquals("0", Phone.value(0));
    }
}
