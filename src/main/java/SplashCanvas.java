/*
 * Shows a logo between green gradient bands for three seconds, counted on its own thread, or until
 * the start command is chosen. It then frees its images and hands the display to a new CalcCanvas
 * through Main.setScreen. The finished flag is shared by the command handler, the countdown thread
 * and paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Splash screen shown for a few seconds at startup.
 */
public final class SplashCanvas extends Canvas implements Runnable, CommandListener
{

    private boolean finished;
    private int seconds;

    private int width;
    private int height;

    private Image logo;
    private Command goCommand;

    private Main main;

    public SplashCanvas(Main main)
    {
        try
        {
            logo = Image.createImage("/logoFMB.png");
        }
        catch (Exception e)
        {
            /* do nothing */
        }

        width = getWidth();
        height = getHeight();

        finished = false;
        // Countdown in seconds, which run decrements once per 1000 ms elapsed.
        seconds = 3;

        goCommand = new Command("Bắt đầu", Command.OK, 1);
        addCommand(goCommand);
        setCommandListener(this);

        this.main = main;

        // The thread is stored in Main.screenThread, not in a field of this canvas.
        Main.screenThread = new Thread(this);
        Main.screenThread.start();
    }

    protected final void paint(Graphics g)
    {
        if (finished)
        {
            // finish nulls logo, so painting after the flag is set would fail on it.
            return;
        }

        g.setColor(255, 255, 255); /* background color */
        g.fillRect(0, 0, width, height);

        g.drawImage(logo, (width - logo.getWidth()) >> 1,
                ((height - logo.getHeight()) >> 1) + 1, 0);

        // Eleven rows at the top and at the bottom step the green level from 50 to 250 in steps of
        // 20, with the brightest rows innermost.
        int value = 50;
        for (int i = 0; i < 11; i++)
        {
            g.setColor(0, value, 0);
            g.drawLine(0, i, getWidth() - 1, i);
            g.drawLine(0, getHeight() - i - 1, getWidth() - 1,
                    getHeight() - i - 1);

            value += 20;
        }
    }

    private void finish()
    {
        finished = true;

        goCommand = null;

        logo = null;

        System.gc();
    }

    public final void run()
    {
        long startTimestamp = System.currentTimeMillis();
        long time = 0;
        while (!finished)
        {
            if (seconds <= 0)
            {
                finished = true;
            }

            time = System.currentTimeMillis() - startTimestamp;
            if (time >= 1000)
            {
                seconds--;
                startTimestamp = System.currentTimeMillis();
            }

            // serviceRepaints waits until the paint completes, so each pass draws once. The 1 ms
            // sleep yields to other threads.
            repaint();
            serviceRepaints();

            try
            {
                Thread.sleep(1);
            }
            catch (Exception e)
            {
                /* do nothing */
            }
        }

        finish();

        // Runs on this thread whether the countdown ended or the command was chosen.
        main.setScreen(new CalcCanvas());
    }

    /**
     * Only ends the loop. finish and the screen change happen on the countdown thread.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == goCommand)
        {
            finished = true;
        }
    }

}
