import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lớp nền cho các màn hình Canvas trong ứng dụng
 * Cung cấp khung viền, tiêu đề, menu và xử lý các phím cơ bản
 */
public class BaseCanvas
    extends Canvas
    implements CommandListener {

  // Trạng thái màn hình: đang disposed hay không
  protected boolean disposed;

  // Kích thước canvas
  protected int width;
  protected int height;
  protected int panelHeight;

  // Màu nền panel và màu tiêu đề
  protected int panelColor;
  protected int titleColor;
  protected String title = "";

  // Panel nhập liệu chuẩn
  protected EntryPanel handler = null;

  // Các lệnh Command cho menu tool/option
  protected Command toolsCommand;
  protected Command optionsCommand;

  // Có chuyển mã phím cho máy có phím SELECT hay không
  protected boolean remapSelectKeys = true;

  /**
   * Khởi tạo canvas, thiết lập màu và command
   */
  public BaseCanvas()
  {
    disposed = false;
    title = "";

    // Lấy kích thước màn hình
    width = getWidth();
    height = getHeight();
    panelHeight = height;

    // Màu panel, tiêu đề mặc định
    panelColor = 0x73BBFF;
    titleColor = 0x0042A6;

    // Tạo nhãn lệnh
    toolsCommand = new Command("Công cụ", Command.OK, 1);
    optionsCommand = new Command("Tùy chọn", Command.BACK, 1);

    addCommand(toolsCommand);
    addCommand(optionsCommand);
    setCommandListener(this);

    // Bật chuyển mã phím mặc định
    remapSelectKeys = true;
  }

  /**
   * Làm tối màu bằng cách chia từng kênh màu cho divisor
   */
  public static int darkenColor(int color, int divisor)
  {
    // Each channel is masked out and divided on its own, so no carry crosses channels. Example:
    // 0x73BBFF / 3 gives 0x263E55. divisor must not be zero.
    return ((color & 0xFF0000) >>> 16) / divisor << 16 |
        ((color & 0x00FF00) >>> 8) / divisor << 8 | (color & 0x0000FF) / divisor;
  }

  /**
   * Vẽ thanh scrollbar
   */
  protected static void drawScrollBar(Graphics g, int x, int y, int barHeight,
                                      int index, int total)
  {
    // Nền scrollbar
    g.setColor(0xffcccc);
    g.fillRect(x, y, 6, barHeight);
    g.setColor(0xff0000);
    g.drawRect(x, y, 5, barHeight - 1);

    // Requires total >= 2. Example: barHeight 100, total 11 gives spacing 9 and a thumb 63 tall.
    int spacing = (barHeight - 7) / (total - 1);
    int buttonHeight = 7 * spacing;

    int barY = index * spacing + y + 2;
    // Pulls the thumb up so it ends at y + barHeight - 2. Example: index 10 gives barY y+92, which
    // becomes y+35 and ends at y+98.
    if (barY + buttonHeight - 1 > y + barHeight - 7) {
      barY -= barY + buttonHeight - y - barHeight + 2;
    }

    g.setColor(0xbb0000);
    g.fillRect(x + 2, barY, 2, buttonHeight);
  }

  /**
   * Vẽ màn hình ứng dụng (panel, tiêu đề, nội dung...)
   */
  protected void paint(Graphics g)
  {
    if (disposed) {
      return;
    }
    // Vẽ panel nền
    int y = height - panelHeight;
    // Resets the clip to the whole canvas, because drawScrollBar and drawMenu callers may leave a
    // narrower clip behind.
    g.setClip(0, 0, width, height);
    g.setColor(panelColor);
    g.fillRect(1, y + 1, width - 2, panelHeight - 2);

    // Viền panel
    g.setColor(darkenColor(panelColor, 3));
    g.drawRect(0, y, width - 1, panelHeight - 1);
    g.setColor(0xffffff);
    g.drawLine(0, y, width - 2, y);
    g.drawLine(0, y, 0, height - 2);

    // Vẽ tiêu đề nếu có
    if (title.length() > 0) {
      g.setColor(titleColor);
      g.fillRect(3, y + 3, width - 6, 16);
      Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      g.setFont(f);
      g.setColor(0xffffff);
      // Centres the title inside the 16 px bar that starts at y + 3.
      g.drawString(title,
                   (width - f.stringWidth(title)) / 2 + 3,
                   y + (16 - f.getHeight()) / 2 + 2,
                   0);
    }

    // Vẽ nội dung màn hình cụ thể (override ở subclass)
    paintContent(g);

    // Vẽ menu nếu đang mở menu
    if (MenuController.menuState > 0) {
      MenuController.drawMenu(g, width, height);
    }
  }

  // Hàm override để các lớp con vẽ nội dung cụ thể
  protected void paintContent(Graphics g) {}

  // Gửi ký tự số (dùng trong EntryPanel)
  protected void sendDigit(int digit)
  {
    if (handler != null) {
      handler.appendChar((char) digit, 10);
    }
  }

  // Xử lý các phím di chuyển (cuộn, chọn panel)
  protected void handleAction(int key)
  {
    if (handler == null)
      return;
    switch (key) {
      case 0:
        handler.scrollLeft();
        break;
      case 1:
        handler.scrollRight();
        break;
      case 2:
        handler.selectPrev();
        break;
      case 3:
        handler.selectNext();
        break;
    }
  }

  // Gửi lệnh xóa ký tự sang panel
  protected void sendDelete()
  {
    if (handler != null) {
      handler.deleteChar(10);
    }
  }

  // Hàm override để các lớp con xử lý sự kiện OK hoặc Cancel
  protected void onOk()
  {}

  protected void onCancel()
  {}

  protected void onCommand(Command command)
  {}

  protected void release()
  {}

  // Xử lý phím Enter tùy trạng thái menu
  protected final void handleFire()
  {
    if (MenuController.menuState == 1) {
      switch (MenuController.menuIndex) {
        // Index 6 is the last main-menu row. moveUp and moveDown wrap at 6 in state 1, and
        // openScreen has no case for it.
        case 6:
          // Xử lý nút Exit -> thoát app
          Main.exitApp();
          break;
        default:
          MenuController.selectItem();
      }
    }
    else {
      // Reached in state 2, so confirming in a submenu calls onCancel.
      onCancel();
    }
    // Runs after every branch, so the menu always closes after fire.
    MenuController.menuState = 0; // Tắt menu
  }

  /**
   * Bắt sự kiện phím
   */
  protected void keyPressed(int keyCode)
  {
    System.gc();

    // Chuyển mã phím của máy có phím SELECT (-20) về mã phím chuẩn
    if (remapSelectKeys && getKeyName( -20) != null &&
        getKeyName( -20).startsWith("SELE")) {
      switch (keyCode) {
        case -23:
          keyCode = -8;
          break;
        case -22:
          keyCode = -7;
          break;
        case -21:
          keyCode = -6;
          break;
        case -20:
          keyCode = -5;
          break;
        case -6:
          keyCode = -2;
          break;
        case -5:
          keyCode = -4;
          break;
        case -2:
          keyCode = -3;
          break;
      }
    }

    // Nhập số bằng các phím 0-9
    if (MenuController.menuState == 0 && keyCode >= '0' && keyCode <= '9') {
      sendDigit(keyCode);
      repaint();
      return;
    }

    // Xử lý các phím còn lại
    switch (keyCode) {
      case -2:
        if (MenuController.menuState == 0) {
          handleAction(3);
          break;
        }
        MenuController.moveDown();
        break;

      case -3:
        if (MenuController.menuState == 0) {
          handleAction(0);
          break;
        }
        if (MenuController.subImage != null) {
          // Both -3 and -4 toggle 1 and 2 (3 - 1 = 2, 3 - 2 = 1), only once a submenu image is
          // loaded.
          MenuController.setMenuState(3 - MenuController.menuState);
        }
        break;

      case -4:
        if (MenuController.menuState == 0) {
          handleAction(1);
          break;
        }
        if (MenuController.subImage != null) {
          MenuController.setMenuState(3 - MenuController.menuState);
        }
        break;

      case -5:
        if (MenuController.menuState == 0) {
          onOk();
          break;
        }
        handleFire();
        break;

      case -8:
        if (MenuController.menuState == 0) {
          sendDelete();
        }
        break;

      // This is the last case, so no break is needed.
      case -1:
        if (MenuController.menuState == 0) {
          handleAction(2);
          break;
        }
        MenuController.moveUp();
    }

    repaint();
  }

  // Xử lý sự kiện lệnh tool/option, các lệnh khác ủy quyền cho lớp con
  public void commandAction(Command command, Displayable d)
  {
    if (command == toolsCommand) {
      if (MenuController.menuState == 1) {
        MenuController.menuState = 0;
      }
      else {
        MenuController.setMenuState(1);
      }
    }
    else if (command == optionsCommand) {
      if (MenuController.menuState == 2) {
        MenuController.menuState = 0;
      }
      else {
        MenuController.setMenuState(2);
      }
    }
    else {
      onCommand(command);
    }
    repaint();
  }

  // Đánh dấu đã dispose và giải phóng tài nguyên
  public final void dispose()
  {
    // Set first so that paint and paintContent return early from now on.
    disposed = true;
    optionsCommand = null;
    toolsCommand = null;
    // The shared handler is released before the subclass hook release() runs.
    if (handler != null) {
      handler.release();
    }
    handler = null;
    release();
    System.gc();
  }
}
