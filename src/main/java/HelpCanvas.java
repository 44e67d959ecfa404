import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Màn hình trợ giúp hiển thị nội dung HDSD chương trình
 */
public final class HelpCanvas
    extends BaseCanvas {

  // Mã màn hình trước đó (để quay về)
  private int previousScreen = 0;

  // Số trang hiện tại, mục đang chọn
  private int page = 1;
  private int selection = 1;

  // Ảnh help
  private Image helpImage;

  // Nút quay lại màn hình trước
  private Command backCommand;

  // Constructor nhận mã màn hình trước đó (để biết quay về đâu)
  public HelpCanvas(int previousScreen)
  {
    this.previousScreen = previousScreen;
    // Coming from menu index 1 starts on page 2; every other screen starts on page 1.
    page = (this.previousScreen == 1) ? 2 : 1;
    selection = 1;
    // Tải ảnh đầu tiên
    try {
      // The resource name is built from page and selection. Example: page 2, selection 1 gives
      // "/help21.png".
      helpImage = Image.createImage("/help" + String.valueOf(page) + String.valueOf(
          selection) + ".png");
    }
    catch (Exception ex) {
    }
    panelColor = 0xacacac;
    titleColor = 0x606060;
    title = "Trợ Giúp";

    // Nút Back (lùi)
    backCommand = new Command("Trở lui", Command.BACK, 1);
    // The help screen shows only Back, so the tools and options menus cannot be opened from it.
    removeCommand(toolsCommand);
    removeCommand(optionsCommand);
    addCommand(backCommand);
  }

  // Vẽ nội dung help lên canvas
  protected final void paintContent(Graphics g)
  {
    if (disposed) {
      return;
    }
    // Vẽ ảnh help
    g.drawImage(helpImage, 2, 21, 0);

    // Vẽ highlight cho mục chọn
    g.setColor(0xd7d7d7);
    if (selection == 1) {
      g.fillRect(59, 40, 14, 8);
    }
    else if (selection == 2) {
      g.fillRect(59, 116, 14, 8);
    }
  }

  /**
   * Xử lý sự kiện bấm phím trên màn hình hướng dẫn
   * (0: trái, 1: phải, 2: lên, 3: xuống)
   */
  protected final void handleAction(int action)
  {
    switch (action) {
      // Qua trang trước hoặc sau
      case 0:
        // Pages wrap between 1 and 2, and changing page resets the selection to 1.
        page = (page > 1) ? page - 1 : 2;
        selection = 1;
        break;
      case 1:
        page = (page < 2) ? page + 1 : 1;
        selection = 1;
        break;
      // Chọn dòng trên/dưới
      case 2:
        // Selection is clamped to the range 1..2 and does not wrap.
        if (selection > 1)
          selection--;
        break;
      case 3:
        if (selection < 2)
          selection++;
    }
    // Tải lại ảnh help mới theo page/selection
    helpImage = null;
    System.gc();
    try {
      helpImage = Image.createImage("/help" + String.valueOf(page) + String.valueOf(
          selection) + ".png");
    }
    catch (Exception ex) {
    }
  }

  // Xử lý lệnh Back
  protected final void onCommand(Command lastCommand)
  {
    if (lastCommand == backCommand)
      MenuController.openScreen(previousScreen);
  }

  // Giải phóng ảnh khi thoát màn hình help
  protected final void release()
  {
    helpImage = null;
    backCommand = null;
  }
}
