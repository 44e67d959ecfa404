/*
 * The splash screen leads to the calculator on "Bắt đầu", after which the record store
 * "Calculator2" holds exactly two records.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashLeadsToCalculatorAndStoreHoldsTwoRecords() throws Exception
    {
        Phone.start();
        assertTrue(Phone.waitFor(SplashCanvas.class) instanceof SplashCanvas);
        Phone.fire("Bắt đầu");
        assertTrue(Phone.waitFor(CalcCanvas.class) instanceof CalcCanvas);
        // With false, the store must already exist; opening fails rather than creating it.
        RecordStore store = RecordStore.openRecordStore("Calculator2", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
    }
}
