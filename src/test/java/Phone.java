import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test harness: starts the real MIDlet in MicroEmulator's Headless host and
 * works its screens as a user does, with keys and the screens' own Commands.
 */
public final class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SEND = -10;

    /* menu items of the tools menu ("Công cụ") */
    public static final int CALC = 0, CALENDAR = 1, UNITS = 2, RATE = 3, BENCHMARK = 4, HELP = 5, EXIT = 6;

    public static void start()
    {
        // Loading Main with the system class loader lets the tests cast screens and read statics
        // such as Main.instance.
        Headless.main(new String[] { "--usesystemclassloader", "Main" });
    }

    /* starts the MIDlet and leaves the splash screen for the calculator */
    public static CalcCanvas startCalculator()
    {
        start();
        waitFor(SplashCanvas.class);
        fire("Bắt đầu");
        return (CalcCanvas) waitFor(CalcCanvas.class);
    }

    public static Displayable current()
    {
        return Display.getDisplay(Main.instance).getCurrent();
    }

    public static Displayable waitFor(Class type)
    {
        return waitFor(type, null);
    }

    /* waits until a screen of the type, other than the one left, is shown */
    public static Displayable waitFor(Class type, Displayable left)
    {
        long end = System.currentTimeMillis() + 10000;
        // Also waits while the left screen is still current, so a switch started by a key is seen
        // to finish.
        while (!type.isInstance(current()) || current() == left)
        {
            // Fails after 10 seconds, naming the screen seen, instead of hanging.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not shown: " + type.getName() + ", current: " + current());
            sleep(10);
        }
        return current();
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /* runs the action on the host's event thread, as the host runs keys and commands */
    public static void serially(final Runnable action)
    {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        // The action is queued behind pending events, and this thread blocks until it has run.
        Display.getDisplay(Main.instance).callSerially(() ->
        {
            try
            {
                action.run();
            }
            catch (Throwable t)
            {
                // Failures on the event thread are carried back and rethrown here, where JUnit
                // sees them.
                thrown[0] = t;
            }
            synchronized (done)
            {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done)
        {
            while (!done[0])
            {
                try
                {
                    done.wait();
                }
                catch (InterruptedException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        // RuntimeExceptions pass through unchanged; errors and checked exceptions are wrapped in
        // AssertionError.
        if (thrown[0] instanceof RuntimeException)
            throw (RuntimeException) thrown[0];
        if (thrown[0] != null)
            throw new AssertionError(thrown[0]);
    }

    public static void press(int... keys)
    {
        for (int key : keys)
            serially(() -> ((BaseCanvas) current()).keyPressed(key));
    }

    /* presses the keys of the characters: digits, '*' and '#' */
    public static void type(String chars)
    {
        for (int i = 0; i < chars.length(); i++)
            press(chars.charAt(i));
    }

    /* types the values into the fields one after another, RIGHT between them */
    public static void typeFields(String... values)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
                press(RIGHT);
            type(values[i]);
        }
    }

    /* fires the current screen's own Command that has this label */
    public static void fire(String label)
    {
        Displayable d = current();
        try
        {
            // getCommands is not public, so reflection reads the Commands the host keeps on the
            // Displayable.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector commands = (Vector) m.invoke(d);
            for (int i = 0; i < commands.size(); i++)
            {
                Command c = (Command) commands.elementAt(i);
                if (c.getLabel().equals(label))
                {
                    // Assumes the screen is its own CommandListener.
                    serially(() -> ((CommandListener) d).commandAction(c, d));
                    return;
                }
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        // A missing label fails the test rather than doing nothing.
        throw new AssertionError("no command " + label + " on " + d);
    }

    /* opens an item of the tools menu */
    public static Displayable tool(int item)
    {
        Displayable left = current();
        fire("Công cụ");
        // MenuController.menuIndex is read as the highlighted item after each DOWN.
        while (MenuController.menuIndex != item)
            press(DOWN);
        press(FIRE);
        // EXIT destroys the MIDlet, so there is no screen to wait for.
        return (item == EXIT) ? null : waitFor(Displayable.class, left);
    }

    /* opens an item of the current screen's options menu */
    public static void option(int item)
    {
        fire("Tùy chọn");
        while (MenuController.menuIndex != item)
            press(DOWN);
        press(FIRE);
    }

    /* reads a screen's private field */
    public static Object field(Object screen, String name)
    {
        try
        {
            // getDeclaredField looks only in the screen's own class, not its superclasses.
            Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /* moves the calculator's cursor to the key (0-41, or -1..-3 the indicators) and presses it */
    public static void calcKey(int index)
    {
        int cursor;
        // The cursor is reread after each step, so the walk follows however the screen moves at
        // row ends.
        while ((cursor = ((Integer) field(current(), "cursor")).intValue()) != index)
            press(index > cursor ? RIGHT : LEFT);
        press(FIRE);
    }

    /* the value that the current screen's entry field shows */
    public static String value(int field)
    {
        // values holds the plain value; texts holds the shown form, which may have grouping.
        return ((BaseCanvas) current()).handler.values[field];
    }
}
