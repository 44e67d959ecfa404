/*
 * Runs one of two tool screens over a three-field EntryPanel, chosen by mode. In mode 0, field 0
 * takes an amount and field 2 a rate, and locked field 1 receives their product or quotient. The
 * direction and rate are kept in record 2 of the "Calculator2" record store. In mode 1, all three
 * fields are locked result slots: a worker thread runs one stage for five seconds while
 * paintContent draws that stage, then writes the score and, when a full run is queued, starts the
 * next stage itself. stage, worker, frameImage and stopRequested are shared between the UI thread
 * and that worker.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * Tool screen: currency rate conversion or benchmark.
 */
public final class MenuScreen extends BaseCanvas implements Runnable
{

    /**
     * Top y of each field row. Labels are drawn one font height above.
     */
    private static final int[] rateLabelYs =
    {
        37, 69, 103
    };
    private static final int[] benchLabelYs =
    {
        37, 72, 107
    };

    /* rate conversion direction */
    private boolean rateInternal = true;

    /* whether all benchmarks are run one after another */
    private boolean benchmarkQueued;

    /**
     * Set from the UI thread by the cancel command and polled by the worker loop, hence volatile.
     */
    private volatile boolean stopRequested;

    /**
     * 0 selects rate conversion and 1 selects benchmarks.
     */
    private int mode;

    private Image frameImage;
    private Image waitImage;

    private Command runCommand;
    private Command cancelCommand;

    private Thread worker;
    /**
     * Current benchmark, 1 to 3, whose result goes to field stage - 1. It is reset to 0 once a
     * queued run finishes.
     */
    private int stage;

    public MenuScreen(int mode)
    {
        this.benchmarkQueued = false;
        this.mode = mode;
        this.title = (this.mode == 0) ? "Đổi Tỷ Giá" : "Đo Tốc Độ Xử Lý";

        panelColor = 15784068;
        titleColor = 13735173;

        handler = new EntryPanel(3, true);
        handler.rowHeight = 15;
        handler.color = 12164903;
        // Centres the 120-pixel framed fields on the screen: 118 content pixels plus 2 frame
        // pixels.
        handler.xs[0] = handler.xs[1] = handler.xs[2] = (width - 120) / 2;
        handler.widths[0] = handler.widths[1] = handler.widths[2] = 118;
        handler.ys = null;

        System.gc();

        switch (this.mode)
        {
        case 0: /* rate conversion mode */
            EntryPanel.grouping = true;

            handler.ys = rateLabelYs;
            // The result field is locked so that only computeRate writes it.
            handler.locked[1] = true;

            loadRateMenu();
            // loadRate runs after loadRateMenu, so the checked-item array it sets already exists.
            loadRate(); /* set the correct menu item state */
            break;
        case 1: /* benchmarks mode */
            try
            {
                waitImage = Image.createImage("/waitmsg.png");
            }
            catch (Exception e) { /* do nothing */ }

            EntryPanel.grouping = false;

            handler.ys = benchLabelYs;
            // Benchmark fields are locked so that only the worker fills them.
            for (int i = 0; i < benchLabelYs.length; i++)
            {
                handler.locked[i] = true;
            }

            runCommand = new Command("Đo", Command.BACK, 1);
            cancelCommand = new Command("Hủy bỏ", Command.BACK, 1);

            removeCommand(optionsCommand);
            addCommand(runCommand);
            break;
        }
    }

    private static void loadRateMenu()
    {
        MenuController.loadSubmenu("/menurate.png", 2);

        MenuController.enabledItems = new boolean[2];
        MenuController.checkedItems = new boolean[2];
        MenuController.enabledItems[0] = MenuController.enabledItems[1] =
                MenuController.checkedItems[0] = true;
    }

    public final void paintContent(Graphics g)
    {
        int labelX = handler.xs[0];

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);

        handler.paintItems(g);

        switch (mode)
        {
        case 0: /* rate conversion mode */
            // The two amount labels swap rows with the direction, so field 0 always carries the
            // label of the currency being entered.
            int itemIndex = (rateInternal) ? 1 : 0;

            g.setColor(0, 0, 0); /* text color */
            g.drawString("Ngoại tệ:", labelX, rateLabelYs[1 -
                    itemIndex] - font.getHeight() - 1, 0);
            g.drawString("Nội tệ:", labelX, rateLabelYs[itemIndex] -
                    font.getHeight() - 1, 0);
            g.drawString("Tỷ giá:", labelX, rateLabelYs[2] -
                    font.getHeight() - 1, 0);
            break;
        case 1: /* benchmarks mode */
            g.setColor(0, 0, 0); /* text color */
            g.drawString("Java (bytecodes/ms):", labelX, benchLabelYs[0] -
                    font.getHeight() - 1, 0);
            g.drawString("Vẽ cơ bản (FPS):", labelX, benchLabelYs[1] -
                    font.getHeight() - 1, 0);
            g.drawString("Vẽ ảnh 2D (FPS):", labelX, benchLabelYs[2] -
                    font.getHeight() - 1, 0);

            // While a worker runs, stage 1 covers the first field with a black bar and the wait
            // image, and stages 2 and 3 draw their test content.
            if (worker != null)
            {
                switch (stage)
                {
                case 1: /* java benchmark */
                    g.setColor(0, 0, 0);
                    g.fillRect(5, benchLabelYs[0] + 1, width - 10, 15);

                    g.drawImage(waitImage, width - waitImage.getWidth() - 8,
                            benchLabelYs[0] + 3, 0);
                    break;
                case 2: /* benchmark 1 */
                    drawBenchmark(g);
                    break;
                case 3: /* benchmark 2 */
                    drawLogo(g);
                    break;
                }
            }
            break;
        }
    }

    protected final void onOk()
    {
        switch (mode)
        {
        case 0: /* do rate conversion */
            computeRate();
            break;
        case 1: /* run the selected benchmark */
            removeCommand(toolsCommand);

            removeCommand(runCommand);
            addCommand(cancelCommand);

            // The selected field's index plus one is the stage, so selecting the second field runs
            // stage 2 alone.
            startBenchmark(handler.selected + 1);
            break;
        }
    }

    protected final void onCancel()
    {
        switch (mode)
        {
        case 0: /* set rate conversion mode */
            boolean itemBefore = rateInternal;

            // Menu item 0 selects the multiplying direction.
            rateInternal = (MenuController.menuIndex == 0);
            if (rateInternal != itemBefore)
            {
                // Swaps the two amounts so each value stays with its label after the rows swap.
                String s = handler.values[0];
                handler.values[0] = handler.values[1];
                handler.values[1] = s;
                handler.reformatAll(10);
            }

            MenuController.checkedItems[0] = rateInternal;
            MenuController.checkedItems[1] = !rateInternal;
            break;
        }
    }

    protected final void onCommand(Command c)
    {
        if (c == runCommand)
        {
            removeCommand(toolsCommand);

            removeCommand(runCommand);
            addCommand(cancelCommand);

            // A queued run starts at stage 1, and run chains stages 2 and 3 after it.
            benchmarkQueued = true;
            startBenchmark(1);
        }
        else if (c == cancelCommand)
        {
            // The worker sees this on its next loop check and still records its score. Clearing
            // the queue stops the chain.
            stopRequested = true;
            benchmarkQueued = false;
        }
    }

    protected final void release()
    {
        runCommand = null;
    }

    /**
     * The result is amount times rate when rateInternal, otherwise amount divided by rate through
     * divideScaled, and is then rounded. Any exception or out-of-memory error leaves "0" in the
     * result field.
     */
    private void computeRate()
    {
        try
        {
            ArbitraryDecimal[] numbers = new ArbitraryDecimal[3];

            for (int i = 0; i < 3; i++)
            {
                numbers[i] = new ArbitraryDecimal(handler.values[i]);
            }
            numbers[1] = ((rateInternal) ? numbers[0].multiply(numbers[2]) :
                numbers[0].divideScaled(numbers[2])).round();

            handler.setValue(1, numbers[1].toString(), 10);
        }
        catch (OutOfMemoryError e)
        {
            handler.setValue(1, "0", 10);
        }
        catch (Exception e)
        {
            handler.setValue(1, "0", 10);
        }
    }

    /**
     * Issues a fixed mix of whole-screen drawing calls, once per stage-2 frame.
     */
    private void drawBenchmark(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.drawArc(0, 0, width, height, 0, 360);
        g.drawLine(0, 0, width, height);
        g.drawRect(0, 0, width, height);
        g.drawRoundRect(0, 0, width, height, 10, 10);
        g.drawString("Benchmark", 100, 100, 0);
        g.fillArc(0, 0, width, height, 0, 360);
        g.fillRect(0, 0, width, height);
        g.fillRoundRect(0, 0, width, height, 10, 10);
        g.fillTriangle(0, 0, width, height >>> 1, 0, height);
    }

    private void drawLogo(Graphics g)
    {
        Image frame = frameImage; /* made after the worker starts, dropped before it ends */
        if (frame != null)
        {
            g.drawImage(frame, 0, 0, 0);
        }
    }

    /**
     * The worker starts before the stage-3 frame image is built. The closing repaint shows the new
     * stage at once.
     */
    private void startBenchmark(int stage)
    {
        this.stage = stage;
        stopRequested = false;
        worker = new Thread(this);
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();

        if (this.stage == 3)
        {
            try
            {
                frameImage = Image.createImage(width, height);
                Image img = Image.createImage("/logoFMB.png");
                Graphics g = frameImage.getGraphics();
                g.drawImage(img, (width - img.getWidth()) >>> 1, (height -
                        img.getHeight()) >>> 1, 0);
                System.gc();
            }
            catch (Exception e) { /* do nothing */ }
        }

        repaint();
    }

    /**
     * Stage 1 only counts loop passes. Stages 2 and 3 request a repaint on each pass, and stage 2
     * adds 10 per pass.
     */
    public final void run()
    {
        /* count iterations of the current benchmark for five seconds */
        int score = 0;

        long startTimestamp = System.currentTimeMillis(), time = 0;

        do
        {
            switch (stage)
            {
            case 1: /* run Java benchmark */
                score++;
                break;
            case 2: /* run benchmark 1 */
                repaint();
                score += 10;
                break;
            case 3: /* run benchmark 2 */
                score++;
                repaint();
                break;
            }

            time = System.currentTimeMillis() - startTimestamp;
        }
        while (time < 5000 && !stopRequested);

        // Stage 1 stores score * 44 divided by the elapsed milliseconds. Other stages divide the
        // count by the five-second window.
        if (stage == 1) /* set Java benchmark score */
        {
            handler.setValue(0, String.valueOf((score * 44) / time), 10);
        }
        else
        {
            handler.setValue(stage - 1, String.valueOf(score / 5), 10);
        }

        // Clearing worker tells paintContent to stop drawing stage content.
        frameImage = null;
        worker = null;

        System.gc();

        repaint();

        // A queued run starts the next stage on a fresh thread from here and returns, leaving the
        // cancel command shown. After stage 3, the queue and stage reset.
        if (benchmarkQueued)
        {
            stage++;
            if (stage <= 3)
            {
                startBenchmark(stage);
                return;
            }
            else
            {
                stage = 0;
                benchmarkQueued = false;
            }
        }

        // Restores the commands that onOk and onCommand removed.
        removeCommand(cancelCommand);
        addCommand(toolsCommand);

        addCommand(runCommand);
    }

    /**
     * Record layout is one byte for the direction, 1 when rateInternal, followed by the rate
     * written by ArbitraryDecimal.writeTo. It overwrites record 2 and opens the store without
     * creating it, and any error is ignored.
     */
    public final void saveRate()
    {
        if (mode != 0) /* only the rate screen keeps its rate */
        {
            return;
        }
        try
        {
            Main.recordStore = RecordStore.openRecordStore("Calculator2", false);

            /* save rate mode */
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outStream.write((rateInternal) ? 1 : 0);

            /* save rate value */
            ArbitraryDecimal decimal = new ArbitraryDecimal(
                    handler.values[2]);
            decimal.writeTo(outStream);

            System.gc();

            byte[] record = outStream.toByteArray();
            Main.recordStore.setRecord(2, record, 0, record.length);
            outStream.close();

            Main.recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            /* do nothing */
        }
    }

    /**
     * Reads the same layout back, with the rate starting at byte 1, and sets both checked menu
     * items and field 2. A missing store or record leaves the defaults.
     */
    private void loadRate()
    {
        try
        {
            Main.recordStore = RecordStore.openRecordStore("Calculator2", false);

            /* find rate */
            byte[] record = Main.recordStore.getRecord(2);
            if (record == null)
            {
                Main.recordStore.closeRecordStore();
                return;
            }

            /* set rate mode */
            MenuController.checkedItems[0] = rateInternal = (record[0] != 0);
            MenuController.checkedItems[1] = !rateInternal;

            /* set rate value */
            ArbitraryDecimal decimal = new ArbitraryDecimal(record, 1);
            handler.setValue(2, decimal.toString(), 10);

            System.gc();

            Main.recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            /* do nothing */
        }
    }

}
