/*
 * Walks the help screen: DOWN stops at selection 2 on page 1, RIGHT and LEFT turn between two
 * pages with wraparound and reset the selection to 1, and "Trở lui" leaves for the calculator.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest
{
    private static void assertShows(int page, int selection)
    {
        assertEquals(Integer.valueOf(page), Phone.field(Phone.current(), "page"));
        assertEquals(Integer.valueOf(selection), Phone.field(Phone.current(), "selection"));
    }

    @Test
    public void pagesTurnAndTheSelectionMoves()
    {
        Phone.startCalculator();
        Phone.tool(Phone.HELP);
        assertShows(1, 1);
        Phone.press(Phone.DOWN);
        assertShows(1, 2);
        Phone.press(Phone.DOWN);
        assertShows(1, 2);
        Phone.press(Phone.RIGHT);
        assertShows(2, 1);
        Phone.press(Phone.RIGHT);
        assertShows(1, 1);
        Phone.press(Phone.LEFT);
        assertShows(2, 1);
        Phone.press(Phone.DOWN, Phone.UP);
        assertShows(2, 1);
        HelpCanvas help = (HelpCanvas) Phone.current();
        Phone.fire("Trở lui");
        // Passing the help screen as the one left makes the wait end only on another screen.
        Phone.waitFor(CalcCanvas.class, help);
    }
}
