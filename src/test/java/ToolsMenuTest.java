/*
 * Opens each tools menu item in turn from the last one's screen and checks the screen type and
 * title. It checks that help's back command returns to the screen help was opened from, and that
 * the exit item clears Main.instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ToolsMenuTest
{
    @Test
    public void toolsMenuOpensEachScreenHelpReturnsAndExitDestroys()
    {
        Phone.startCalculator();
        assertTrue(Phone.tool(Phone.UNITS) instanceof UnitConverterCanvas);
        assertTrue(Phone.tool(Phone.RATE) instanceof MenuScreen);
        assertEquals("Đổi Tỷ Giá", ((MenuScreen) Phone.current()).title);
        assertTrue(Phone.tool(Phone.BENCHMARK) instanceof MenuScreen);
        assertEquals("Đo Tốc Độ Xử Lý", ((MenuScreen) Phone.current()).title);
        assertTrue(Phone.tool(Phone.HELP) instanceof HelpCanvas);
        HelpCanvas help = (HelpCanvas) Phone.current();
        Phone.fire("Trở lui");
        assertEquals("Đo Tốc Độ Xử Lý", ((MenuScreen) Phone.waitFor(MenuScreen.class, help)).title);
        Phone.tool(Phone.EXIT);
        assertNull(Main.instance);
    }
}
