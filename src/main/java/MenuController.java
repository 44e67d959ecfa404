import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Quản lý trạng thái và nội dung menu trong app
 */
public final class MenuController {

  // ------- Biến trạng thái menu -------
  public static int menuState; // Trạng thái menu hiện tại (0: ẩn, 1: chính, 2: submenu)
  public static int menuIndex; // Vị trí mục đang được highlight
  public static int currentScreen; // Mục menu chính ứng với màn hình hiện tại
  private static int itemCount; // Số lượng mục submenu

  public static boolean[] enabledItems; // Bật/tắt các mục submenu
  public static boolean[] checkedItems; // Chọn/bỏ chọn các mục submenu

  // ------- Ảnh sử dụng cho menu -------
  public static Image menuImage; // Ảnh menu chính
  public static Image subImage; // Ảnh submenu hiện tại
  public static Image highlightImage; // Ảnh dòng được highlight
  public static Image cursorImage; // Ảnh cursor

  /**
   * Load ảnh cho menu chính, highlight và cursor
   */
  public static void loadImages()
  {
    itemCount = 0;
    currentScreen = 0;
    menuIndex = 0;
    menuState = 0;
    try {
      menuImage = Image.createImage("/menumain.png");
      highlightImage = Image.createImage("/menuhl.png");
      byte[] arr;
      arr = new byte[] {
          -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72,
          68, 82, 0, 0, 0, 7, 0, 0, 0, 7, 4, 3, 0, 0, 0, 54, 124,
          74, -32, 0, 0, 0, 7, 116, 73, 77, 69, 7, -43, 10, 6,
          10, 42, 56, -85, 2, -111, 33, 0, 0, 0, 9, 112, 72, 89,
          115, 0, 0, 30, -62, 0, 0, 30, -62, 1, 110, -48, 117,
          62, 0, 0, 0, 4, 103, 65, 77, 65, 0, 0, -79, -113, 11,
          -4, 97, 5, 0, 0, 0, 12, 80, 76, 84, 69, -1, -1, -1,
          -128, 0, 0, -69, 0, 0, -1, 0, 0, 80, 76, -43, 89, 0,
          0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0,
          0, 40, 73, 68, 65, 84, 120, -38, 13, -61, -127, 13, 0,
          16, 16, 4, -80, 94, 44, -128, 13, 62, 22, -64, -2, -61,
          -47, -92, 112, -2, 86, -74, 59, -84, 86, 49, 111, -113,
          -108, -48, -27, 1, 30, -105, 1, -102, -20, -81, -63,
          -103, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126}
          ;
      // The cursor image is decoded from the embedded byte array, not from a resource file.
      cursorImage = Image.createImage(arr, 0, arr.length);
      System.gc();
    }
    catch (Exception ex) {}
  }

  /**
   * Load ảnh submenu khi mở popup menu
   * @param filename Đường dẫn ảnh submenu
   * @param count Số lượng mục trong submenu
   */
  public static void loadSubmenu(String filename, int count)
  {
    try {
      subImage = Image.createImage(filename);
      // Updated only when the image loads, so a failed load keeps the previous count.
      itemCount = count;
    }
    catch (Exception ex) {}
  }

  /**
   * Vẽ menu lên màn hình
   */
  public static void drawMenu(Graphics g, int canvasW, int canvasH)
  {
    if (menuState == 0) {
      return;
    }
    int x = 1;
    int h = 0;
    int w = 0;
    switch (menuState) {
      case 1: // Menu chính
        x = 1;
        w = menuImage.getWidth() + 24;
        h = menuImage.getHeight() + 6;
        break;
      case 2: // Submenu
        w = subImage.getWidth() + 24;
        h = subImage.getHeight() + 4;
        // The submenu is right-aligned and the main menu left-aligned; both sit 2 px above the
        // bottom edge.
        x = canvasW - w - 2;
        break;
    }

    int y = canvasH - h - 2;

    // Vẽ khung menu
    g.setClip(0, 0, canvasW, canvasH);
    g.setColor(0, 0, 0);
    g.drawRect(x, y, w, h);

    // Vẽ nền menu bên trái
    g.setColor(172, 217, 253);
    g.fillRect(x + 1, y + 1, 13, h - 1);

    // Vẽ nền menu bên phải
    g.setColor(255, 255, 255);
    g.fillRect(x + 14, y + 1, w - 14, h - 1);

    // Dịch tọa độ sang phải để vẽ nội dung menu
    x += 19;
    y += 3;

    // Tính toán và vẽ highlight mục đang được chọn
    int itemY = y + menuIndex * 14 - 1;
    if (menuState == 1 && menuIndex >= 5) {
      itemY += 3;
    }

    g.setClip(x - 17, itemY, w - 4, 17);
    g.drawImage(highlightImage, x - 17, itemY, 0);

    // Vẽ đường dọc bên phải dòng được chọn
    g.setClip(0, 0, canvasW, canvasH);
    g.setColor(96, 48, 192);
    g.drawLine(x + w - 21,
               itemY,
               x + w - 21,
               itemY + highlightImage.getHeight() - 1);

    g.setClip(0, 0, canvasW, canvasH);

    // Vẽ đường phân cách các mục menu chính
    if (menuState == 1) {
      g.setColor(177, 177, 177);
      g.drawLine(x - 4, y + 70, x + 61, y + 70);
    }

    // Vẽ cursor cho mục ứng với màn hình hiện tại hoặc mục đã chọn submenu
    if (menuState == 1) {
      g.drawImage(cursorImage,
                  x - 15,
                  y + currentScreen * 14 + 2,
                  0);
    }
    else if (menuState == 2) {
      // Requires enabledItems and checkedItems to hold at least itemCount entries. Only entries
      // that are both enabled and checked get a cursor.
      for (int i = 0; i < itemCount; i++) {
        if (enabledItems[i] && checkedItems[i]) {
          g.drawImage(cursorImage,
                      x - 15,
                      y + i * 14 + 2,
                      0);
        }
      }
    }

    // Vẽ bitmap menu chính hoặc submenu
    g.drawImage( (menuState == 1) ? menuImage : subImage,
                x - 1,
                y - 1,
                0);
  }

  // Đặt trạng thái menu mới và chuyển vị trí menuIndex
  public static void setMenuState(int state)
  {
    menuState = state;
    // The main menu opens on the row of the current screen; a submenu opens on row 0.
    menuIndex = (menuState == 1) ? currentScreen : 0;
  }

  // Di chuyển highlight lên
  public static void moveUp()
  {
    // Wraps upward: the main menu goes to 6, a submenu goes to itemCount - 1.
    menuIndex = (menuIndex > 0) ? menuIndex - 1 : (menuState == 1) ? 6 : itemCount - 1;
  }

  // Di chuyển highlight xuống
  public static void moveDown()
  {
    int num = (menuState == 1) ? 6 : itemCount - 1;
    menuIndex = (menuIndex < num) ? menuIndex + 1 : 0;
  }

  /**
   * Mở màn hình tương ứng với id menu
   */
  public static void openScreen(int itemIndex)
  {
    // The old screen is saved and disposed before the new screen's constructor runs.
    Main.instance.setScreen(null); // Lưu và giải phóng màn cũ trước khi màn mới đổi độ chính xác, nhóm số
    switch (itemIndex) {
      case 0:
        Main.instance.setScreen(new CalcCanvas());
        break;
      case 1:
        Main.instance.setScreen(new CalendarScreen());
        break;
      case 2:
        Main.instance.setScreen(new UnitConverterCanvas());
        break;
      case 3:
        Main.instance.setScreen(new MenuScreen(0));
        break;
      case 4:
        Main.instance.setScreen(new MenuScreen(1));
        break;
      case 5: // Help
        // currentScreen still holds the previous index here, so help can return to it.
        Main.instance.setScreen(new HelpCanvas(currentScreen));
        break;
    }
    // Set after the switch so that the help case above sees the previous value.
    currentScreen = itemIndex;
  }

  /**
   * Xử lý chọn mục menu, gọi màn hình tương ứng
   */
  public static void selectItem()
  {
    // Choosing the row of the screen already shown does nothing and leaves the menu open.
    if (menuState != 1 || menuIndex == currentScreen) {
      return;
    }
    // Submenu data is cleared before the new screen opens.
    releaseMenuData();
    openScreen(menuIndex);
    menuState = 0;
  }

  /**
   * Giải phóng dữ liệu menu hiện tại
   */
  private static void releaseMenuData()
  {
    checkedItems = null;
    enabledItems = null;
    subImage = null;
    System.gc();
  }

  /**
   * Giải phóng toàn bộ tài nguyên menu
   */
  public static void releaseAll()
  {
    checkedItems = null;
    enabledItems = null;
    cursorImage = null;
    highlightImage = null;
    subImage = null;
    menuImage = null;
    System.gc();
  }
}
