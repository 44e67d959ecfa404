/*
 * Drives the unit converter by arrow keys and digits alone: 1.5 km to 1500 m, and 2500 m back to
 * 2.5. It then picks the temperature category from the "Chọn đv" dropdown for 100 °C to 212 °F and
 * checks area and volume factors of 144 and 1728.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UnitConverterTest
{
    @Test
    public void lengthBothWaysAndTemperatureThroughTheDropdown()
    {
        Phone.startCalculator();
        Phone.tool(Phone.UNITS);
        /* from km to m */
        Phone.press(Phone.RIGHT, Phone.DOWN);
        Phone.type("1*5");
        // The lower field updates as each key is typed, without FIRE.
        assertEquals("1500", Phone.value(1));
        /* back from the lower field */
        Phone.press(Phone.DOWN, Phone.DOWN);
        Phone.type("2500");
        // Typing in the lower field converts the other way into the upper one.
        assertEquals("2.5", Phone.value(0));

        /* the category from the dropdown: Nhiệt độ; then °C to °F */
        Phone.press(Phone.DOWN);
        Phone.fire("Chọn đv");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.UP);
        Phone.type("100");
        assertEquals("212", Phone.value(1));

        /* Diện tích: 1 ft² = 144 in² */
        Phone.press(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT);
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP);
        Phone.type("1");
        assertEquals("144", Phone.value(1));
        /* Thể tích: 1 ft³ = 1728 in³ */
        Phone.press(Phone.UP, Phone.UP, Phone.RIGHT);
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.UP);
        Phone.type("1");
        assertEquals("1728", Phone.value(1));
    }
}
