import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main
        extends MIDlet {

    // ========== Biến và Static ==========
    public static Thread screenThread = null;
    public static Main instance = null;

    // Màn hình hiện tại
    private Canvas currentCanvas = null;

    // RecordStore của ứng dụng
    public static RecordStore recordStore;

    static
    {
        try
        {
            // Mở/tạo RecordStore
            recordStore = RecordStore.openRecordStore("Calculator2", true);
            // On first run, two empty records are added so the store has two records from then on.
            if (recordStore.getNumRecords() == 0)
            {
                // Nếu chưa có dữ liệu thì thêm 2 record rỗng
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex)
        {
            // Không làm gì nếu lỗi RMS
        }
    }

    // ========== Khởi tạo ứng dụng MIDlet ==========
    public Main()
    {
        // Assigned first because static helpers such as exitApp and openScreen reach the MIDlet
        // through instance.
        instance = this;
        // Màn hình đầu tiên khi mở app
        currentCanvas = new SplashCanvas(this);
        // Tải hình ảnh menu, entry panel trước khi sử dụng
        MenuController.loadImages();
        EntryPanel.loadImages();
        // currentCanvas is a SplashCanvas, which matches no branch in setScreen, so nothing is
        // disposed here.
        setScreen(currentCanvas);
    }

    // ========== MIDlet Lifecycle ==========
    public void startApp() {}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional)
    {
        // Giải phóng tài nguyên hình ảnh, màn hình
        MenuController.releaseAll();
        EntryPanel.releaseImages();
        setScreen(null);
    }

    // ========== Quản lý chuyển màn hình ==========
    /**
     * Đặt màn hình hiện tại cho ứng dụng. Tự động lưu lại trạng thái+giải phóng màn cũ.
     * @param canvas Canvas mới muốn hiển thị
     */
    public final void setScreen(Canvas canvas)
    {
        // Lưu trạng thái và giải phóng tài nguyên màn hình cũ
        if (currentCanvas instanceof CalcCanvas) {
            CalcCanvas calc = (CalcCanvas)currentCanvas;
            // State is saved before dispose, because dispose nulls the handler.
            calc.saveState();
            calc.dispose();
        } else if (currentCanvas instanceof CalendarScreen) {
            CalendarScreen calendar = (CalendarScreen)currentCanvas;
            calendar.dispose();
        } else if (currentCanvas instanceof UnitConverterCanvas) {
            UnitConverterCanvas uc = (UnitConverterCanvas)currentCanvas;
            uc.dispose();
        } else if (currentCanvas instanceof MenuScreen) {
            MenuScreen ms = (MenuScreen)currentCanvas;
            ms.saveRate();
            ms.dispose();
        } else if (currentCanvas instanceof HelpCanvas) {
            HelpCanvas help = (HelpCanvas)currentCanvas;
            help.dispose();
        }

        // Xóa tham chiếu screenThread và chuyển sang màn hình mới
        screenThread = null;
        // Drops the old screen reference before gc so that it can be collected.
        currentCanvas = null;
        System.gc();
        currentCanvas = canvas;
        // Hiển thị màn hình mới
        Display.getDisplay(this).setCurrent(currentCanvas);
    }

    public static void exitApp()
    {
        // Kết thúc ứng dụng MIDlet
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
        System.gc();
    }

    /**
     * Đọc một file resource vào mảng byte
     * @param filename Đường dẫn resource (ví dụ: /res.bin)
     */
    public final byte[] readResource(String filename)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(filename);
            // The extra byte means that when available() is exact, the loop ends without growing
            // the buffer.
            byte[] buf = new byte[in.available() + 1];
            int offset = 0;
            int length;
            while ((length = in.read(buf, offset, buf.length - offset)) != -1)
            {
                offset += length;
                // Khi đọc hết buffer, tự động tăng kích thước buffer
                if (offset ==  buf.length)
                {
                    byte[] nbuf = new byte[buf.length + 4096];
                    for (int i = 0; i < offset; i++)
                        nbuf[i] = buf[i];
                    buf = nbuf;
                }
            }
            in.close();
            return buf;
        } catch (IOException ex)
        {
            // Trả về null nếu lỗi đọc resource
            return null;
        }
    }
}
