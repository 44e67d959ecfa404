/*
 * Runs the generator in a child JVM and checks that its output matches the shipped resource byte
 * for byte. For each year 1583 to 9998, the stored month lengths must add up to the days between
 * that year's Tết and the next.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

public class LunarDataTest
{
    private static int code(byte[] data, int year)
    {
        // Records are 3 bytes, low byte first, from year -4000, so year 2000 starts at byte 18000.
        int i = 3 * (year + 4000);
        return (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16;
    }

    @Test
    public void theGeneratorWritesTheShippedDataWhoseYearsJoin() throws Exception
    {
        File out = new File("target/lyd");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "tools/LunarData.java", out.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        byte[] data = Files.readAllBytes(new File("src/main/resources/lyd").toPath());
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));

        /* each lunar year's months, its leap month too, run from its Tết to the next */
        assertEquals(42000, data.length);
        Calendar c = Calendar.getInstance();
        for (int y = 1583; y < 9999; y++)
        {
            int code = code(data, y), days = 0;
            for (int m = 0; m < 13; m++)
                days += (m < 12 || (code & 0x1e000) != 0) ? 29 + (code >>> m & 1) : 0;
            c.clear();
            c.set(y, 0, 1 + (code >>> 17));
            long tet = c.getTimeInMillis();
            c.clear();
            c.set(y + 1, 0, 1 + (code(data, y + 1) >>> 17));
            assertEquals("year " + y, days, Math.round((c.getTimeInMillis() - tet) / 86400000.0));
        }
    }
}
