/*
 * A benchmark run starts on FIRE and is cancelled after 300 ms; the test checks that it ends
 * within five seconds with a positive result.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BenchmarkTest
{
    @Test
    public void aRunFillsItsFieldAndCancelEndsItEarly()
    {
        Phone.startCalculator();
        MenuScreen bench = (MenuScreen) Phone.tool(Phone.BENCHMARK);
        long start = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        assertNotNull(Phone.field(bench, "worker"));
        Phone.sleep(300);
        Phone.fire("Hủy bỏ");
        // The run is over once "worker" is null again.
        while (Phone.field(bench, "worker") != null)
            Phone.sleep(10);
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(Integer.parseInt(Phone.value(0)) > 0);
    }
}
