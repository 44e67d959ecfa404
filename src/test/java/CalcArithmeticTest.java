import static org.junit.Assert.*;

import org.junit.Test;

public class CalcArithmeticTest
{
    @Test
    public void precedenceFunctionsConstantsAndDivisionByZero()
    {
        CalcCanvas calc = Phone.startCalculator();
        /* 2 + 3 × 4 = 14: × binds tighter */
        Phone.type("2");
        Phone.calcKey(19);
        Phone.type("3");
        Phone.calcKey(21);
        Phone.type("4");
        // SEND acts as =, evaluating the whole pending expression.
        Phone.press(Phone.SEND);
        assertEquals("14", Phone.value(0));

        /* sin 30 in degrees */
        Phone.type("30");
        Phone.calcKey(30);
        assertEquals("0.5", Phone.value(0));
        /* more than a full turn: sin 390 */
        Phone.type("390");
        Phone.calcKey(30);
        assertEquals("0.5", Phone.value(0));
        /* acos 2 is an error, and the angles stay in degrees */
        Phone.type("2");
        Phone.calcKey(-3);
        Phone.calcKey(31);
        assertEquals(Boolean.TRUE, Phone.field(calc, "errorShown"));
        Phone.calcKey(-3);
        Phone.type("30");
        Phone.calcKey(30);
        assertEquals("0.5", Phone.value(0));
        /* ± negates a value below one */
        Phone.type("0*5");
        Phone.calcKey(18);
        assertEquals("-0.5", Phone.value(0));

        /* the e key shows e whole */
        Phone.calcKey(37);
        // The expected text has more digits than a double prints, so it cannot match a value
        // formatted from Math.E.
        assertEquals("2.7182818284590452353602874713527", Phone.value(0));

        /* '#' cycles + - × ÷ from the = key; division by zero shows the error state,
           which the next key clears */
        Phone.type("1####0");
        Phone.press(Phone.SEND);
        assertEquals(Boolean.TRUE, Phone.field(calc, "errorShown"));
        // The digit both clears the error state and starts a new value.
        Phone.type("7");
        assertEquals(Boolean.FALSE, Phone.field(calc, "errorShown"));
        assertEquals("7", Phone.value(0));
    }
}
