/*
 * A MIDP canvas that converts a number between two units of one category, with an overlay list for
 * choosing the category and each unit. Five focus slots run top to bottom: the category selector,
 * the from-unit selector, the first value field, the to-unit selector and the second value field.
 * Up and down move between the slots, and left and right either cycle a selector or scroll a value
 * field. For every category but temperature, loadUnits fills parallel name and factor arrays, and
 * showResult scales through the factors with ArbitraryDecimal; temperature goes through fixed
 * formulas instead. Typing in one value field recomputes the other, and any change of category or
 * unit recomputes the second field from the first.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unit Converter layout:
 *   "Đổi Đơn Vị" title
 *   [category dropdown]
 *   Từ: [from unit dropdown]
 *   Đến: [to unit dropdown]
 *   [value fields]
 */
public final class UnitConverterCanvas extends BaseCanvas {

	/**
	 * Indexed by categoryIndex. loadUnits switches on this position, and showResult treats index 4
	 * as temperature, so the order of entries must match both.
	 */
	private static final String[] categoryNames = { "Độ dài", "Trọng lượng", "Diện tích", "Thể tích", "Nhiệt độ", "Thời gian",
			"Vận tốc", "Năng lượng", "Điện năng", "Áp suất", "Đ.vị Máy tính", "Góc", "Tỷ lệ Metric" };
	/**
	 * Index into categoryNames. fromUnitIndex and toUnitIndex index unitNames, and every loadUnits
	 * call resets them.
	 */
	private int categoryIndex;
	private int fromUnitIndex;
	private int toUnitIndex;
	/**
	 * Parallel arrays rebuilt by loadUnits. unitFactors[i] is how many of unitNames[i] make one
	 * base unit of the category, kept as strings for ArbitraryDecimal. unitFactors is null for
	 * temperature.
	 */
	private String[] unitNames;
	private String[] unitFactors;
	// Focus: 0=category, 1=fromUnit, 2=fromValue, 3=toUnit, 4=toValue
	private int focusIndex = 1;

	// Dropdown overlay
	private boolean dropdownOpen = false;
	/**
	 * dropdownIndex is the highlighted item as an index into currentItems, not a visible row.
	 * scrollOffset is the index of the first visible item, and visibleRows is at most 7.
	 */
	private int dropdownIndex;
	private int scrollOffset;
	private int visibleRows;
	private int dropdownWidth;
	/**
	 * Either categoryNames or unitNames, as chosen by updateDropdownSize from the current focus.
	 */
	private String[] currentItems;
	private Font font;
	/**
	 * Sprite sheet that drawField cuts into 11x17 tiles; stays null if the resource fails to load.
	 */
	private Image arrowImage;

	public UnitConverterCanvas() {
		this.title = "Đổi Đơn Vị";
		loadUnits();
		EntryPanel.grouping = true;
		// Two entry fields. Index 0 is the from value at y 70, and index 1 is the to value 38
		// pixels lower, so each sits just below the matching selector row that paintContent draws
		// at y 52 and y 89.
		this.handler = new EntryPanel(2, true);
		handler.xs[0] = handler.xs[1] = 4;
		handler.ys[0] = 70;
		handler.ys[1] = handler.ys[0] + 38;
		handler.widths[0] = handler.widths[1] = this.width - 10;
		handler.color = 0x166CB4;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Scale 20 is the working precision for conversions. showResult lowers it to 5 only around
		// rounding and then restores it.
		ArbitraryDecimal.setDefaultScale(20);
		// The inherited options command is replaced by a BACK-type command labelled for picking a
		// unit, and commandAction treats that command as the dropdown toggle.
		this.removeCommand(optionsCommand);
		this.optionsCommand = null;
		System.gc();
		this.optionsCommand = new Command("Chọn đv", Command.BACK, 1);
		this.addCommand(optionsCommand);
		try {
			// A missing or unreadable image is ignored, leaving arrowImage null.
			arrowImage = Image.createImage("/spins.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Prepares the overlay before it shows. It picks the list for the focused selector, sizes it
	 * to the widest label plus 5 pixels (plus 6 more for a scrollbar when there are over 7 items)
	 * and caps the width at width - 6. It then copies the current selection into dropdownIndex.
	 * Callers invoke it only with focus 0, 1 or 3; with other focus currentItems would keep its
	 * last value.
	 */
	private void updateDropdownSize() {
		// Update current items based on focus
		if (focusIndex == 0)
			currentItems = categoryNames;
		else if (focusIndex == 1 || focusIndex == 3)
			currentItems = unitNames;

		dropdownWidth = font.stringWidth(currentItems[0]);
		for (int i = 1; i < currentItems.length; i++) {
			int w = font.stringWidth(currentItems[i]);
			if (w > dropdownWidth) {
				dropdownWidth = w;
			}
		}
		dropdownWidth += 5;
		visibleRows = currentItems.length;
		if (visibleRows > 7) {
			visibleRows = 7;
			dropdownWidth += 6; // Room for scrollbar
		}
		if (dropdownWidth > width - 6) {
			dropdownWidth = width - 6;
		}
		// Sync index based on focus
		switch (focusIndex) {
		case 0:
			dropdownIndex = categoryIndex;
			break;
		case 1:
			dropdownIndex = fromUnitIndex;
			break;
		case 3:
			dropdownIndex = toUnitIndex;
			break;
		}
		// Puts the selection on the top row unless that would run past the end. With 16 length
		// units and index 5 selected, the offset is 5. With index 12 selected, 12 + 7 exceeds 16,
		// so the offset becomes 9 and the last seven items, 9 to 15, show.
		if (currentItems.length > 7) {
			scrollOffset = dropdownIndex;
			if (scrollOffset + 7 > currentItems.length)
				scrollOffset = currentItems.length - 7;
		} else
			scrollOffset = 0;
	}

	/**
	 * Raises each RGB channel by 4 and clamps it at 0xFF, so a channel never carries into the next
	 * one. For example, 0x8DC3FF becomes 0x91C7FF, with blue held at 0xFF.
	 */
	private static int lighten(int bgColor) {
		final int r = (bgColor & 0xFF0000) >>> 16;
		final int g = (bgColor & 0xFF00) >>> 8;
		final int b = bgColor & 0xFF;
		return 0x10000 * (r + 4 > 0xFF ? 0xFF : r + 4) + 0x100 * (g + 4 > 0xFF ? 0xFF : g + 4)
				+ (b + 4 > 0xFF ? 0xFF : b + 4);
	}

	/**
	 * Draws a selector box of height h: a vertical gradient in the middle, left and right caps cut
	 * from arrowImage, and the text centred between the caps. The clip is reset to the full screen
	 * at the end so that later drawing is not cut off.
	 */
	private void drawField(Graphics g, int x, int y, int w, int h, String text, boolean focused) {
		int bgColor = 0x8DC3FF, offset = 0;
		if (focused) {
			bgColor = 0xFFA7C8;
			offset = 34;
		}
		g.setColor(bgColor);
		// Rows are drawn from the bottom up, lightening each row by 4 per channel, so the top row
		// is lightest. After 17 rows each channel has risen by up to 68, and the border and text
		// shades are derived from that final colour.
		for (int by = y + h - 1; by >= y; by--) {
			g.setColor(bgColor);
			g.drawLine(x + 11, by, x + 11 + w - 22, by);
			bgColor = lighten(bgColor);
		}
		g.setColor(darkenColor(bgColor, 3));
		g.drawLine(x + 11, y, x + w - 12, y);
		g.drawLine(x + 11, y + h - 1, x + w - 12, y + h - 1);
		// The sheet holds stacked 17-pixel tiles. The left cap is read at offset 0 when unfocused
		// or 34 when focused, and the right cap one tile lower. The order is therefore left,
		// right, focused left, focused right. Each clip rectangle limits the draw to one 11x17
		// tile.
		g.setClip(x, y, 11, 17);
		g.drawImage(arrowImage, x, y - offset, 0);
		g.setClip(x + w - 12, y, 11, 17);
		g.drawImage(arrowImage, x + w - 12, y - offset - 17, 0);
		// Clipping to the inner area keeps a long label from drawing over the caps.
		g.setClip(x + 11, y, w - 22, h);
		g.setColor(darkenColor(bgColor, 5));
		g.drawString(text, x + (w - font.stringWidth(text)) / 2 + 1, y + (h - font.getHeight()) / 2 - 1, 0);
		g.setClip(0, 0, width, height);
	}

	/**
	 * Draws the open list anchored 6 pixels from the bottom-right corner, using 16-pixel rows. It
	 * shows items scrollOffset through scrollOffset + visibleRows - 1, so it relies on
	 * updateDropdownSize and the up/down handling keeping that range inside currentItems.
	 */
	private void drawDropdown(Graphics g) {
		int itemH = 16;
		int dh = visibleRows * itemH;
		int dropX = width - dropdownWidth - 6;
		int dropY = height - dh - 6;
		g.setClip(0, 0, width, height);
		// Background
		g.setColor(0xFFFAB1);
		g.fillRect(dropX + 2, dropY + 2, dropdownWidth, dh);
		// Border
		g.setColor(0xFFFFFF);
		g.drawRect(dropX + 1, dropY + 1, dropdownWidth + 1, dh + 1);
		g.setColor(0x000000);
		g.drawRect(dropX, dropY, dropdownWidth + 3, dh + 3);
		// Items
		int iy = dropY + (itemH - font.getHeight()) / 2 + 1;
		for (int i = 0; i < visibleRows; i++) {
			int realIndex = i + scrollOffset;
			// The selected item gets a filled highlight and white text; every other item is drawn
			// in black on the pale background.
			if (realIndex == dropdownIndex) {
				g.setColor(0xCABE00);
				g.fillRect(dropX + 2, dropY + i * itemH + 2, dropdownWidth, itemH);
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0x000000);
			}
			g.drawString(currentItems[realIndex], dropX + 4, iy + 1, 0);
			iy += itemH;
		}
		// Scrollbar
		if (currentItems.length > visibleRows)
			drawScrollBar(g, width - 10, dropY + 2, dh, scrollOffset, currentItems.length);
	}

	/**
	 * Lays out the screen from top to bottom. A blue band sits behind the category selector at y
	 * 27, the from selector is at y 52 and the to selector at y 89, with the entry panel's fields
	 * at y 70 and y 108 between them. The dropdown is painted last so that it covers everything
	 * else.
	 */
	protected final void paintContent(Graphics g) {
		g.setFont(font);
		g.setColor(0x0F91FF);
		g.fillRect(2, 22, width - 4, 27);
		// Category row
		int areaY = 27;
		drawField(g, 4, areaY, width - 8, 17, categoryNames[categoryIndex], focusIndex == 0);
		// From row
		int fieldX = font.stringWidth("Đến") + 9;
		int fieldW = width - fieldX - 4;
		areaY += 25;
		// The box shows only the symbol before the colon; the full name appears in the dropdown
		// list.
		drawField(g, fieldX, areaY, fieldW, 17, getUnitSymbol(unitNames[fromUnitIndex]), focusIndex == 1);
		g.setColor(0x000000); // Black
		g.drawString("Từ", 4, areaY + (17 - font.getHeight()) / 2, 0);
		// To row
		areaY += 37;
		drawField(g, fieldX, areaY, fieldW, 17, getUnitSymbol(unitNames[toUnitIndex]), focusIndex == 3);
		g.drawString("Đến", 4, areaY + (17 - font.getHeight()) / 2, 0);
		// Entry panel
		handler.paintItems(g);
		// Dropdown
		if (dropdownOpen)
			drawDropdown(g);
	}

	/**
	 * Steps one place with wrap-around: left from 0 goes to the last index, and right from the
	 * last index goes to 0.
	 */
	private static int cycleIndex(String[] arr, int idx, boolean isLeft) {
		if (isLeft)
			return idx > 0 ? idx - 1 : arr.length - 1;
		else
			return idx < arr.length - 1 ? idx + 1 : 0;
	}

	/**
	 * Maps focus to an entry panel slot: focus 2 selects entry 0, focus 4 selects entry 1, and
	 * selector focus selects none (-1). Both freshEntry flags are set on every focus move.
	 */
	private void refreshFocus() {
		// Select the entry field that has focus, if any
		handler.selected = handler.highlighted = (focusIndex == 2 ? 0 : (focusIndex == 4 ? 1 : -1));
		handler.freshEntry[0] = handler.freshEntry[1] = true;
	}

	/**
	 * Controls 0 to 3 are left, right, up and down. While the dropdown is open, left and right do
	 * nothing and up and down move the highlight. Otherwise up and down move focus through the
	 * five slots with wrap-around.
	 */
	protected final void handleAction(int control) {
		switch (control) {
		case 0: // left
		case 1: { // right
			if (dropdownOpen)
				return;
			boolean isLeft = (control == 0);
			if (focusIndex == 2 || focusIndex == 4) {
				if (isLeft)
					this.handler.scrollLeft();
				else
					this.handler.scrollRight();
				return;
			}
			// Navigate current field's unit
			if (focusIndex == 0) {
				categoryIndex = cycleIndex(categoryNames, categoryIndex, isLeft);
				loadUnits();
			} else if (focusIndex == 1)
				fromUnitIndex = cycleIndex(unitNames, fromUnitIndex, isLeft);
			else if (focusIndex == 3)
				toUnitIndex = cycleIndex(unitNames, toUnitIndex, isLeft);

			this.showResult(2);
			return;
		}
		case 2: { // up
			if (dropdownOpen) {
				dropdownIndex = dropdownIndex > 0 ? dropdownIndex - 1 : (currentItems.length - 1);
				// Keeps the highlight visible after moving up. Moving above the view scrolls to
				// the item, and wrapping from the first item to the last scrolls to the final
				// seven rows. For example, with 16 items at offset 0, up from index 0 gives 15;
				// since 15 - 7 > 0, the offset becomes 9.
				if (dropdownIndex < scrollOffset)
					scrollOffset = dropdownIndex;
				else if (dropdownIndex - 7 > scrollOffset)
					scrollOffset = currentItems.length - 7;
				return;
			}
			focusIndex = focusIndex > 0 ? focusIndex - 1 : 4;
			refreshFocus();
			return;
		}
		case 3: { // down
			if (dropdownOpen) {
				dropdownIndex = dropdownIndex < (currentItems.length - 1) ? dropdownIndex + 1 : 0;
				// Scrolls down by one when the highlight passes the seventh visible row, and
				// resets to the top when wrapping from the last item to 0. With 7 or fewer items
				// the first test never holds, because the offset stays 0 and the index stays below
				// 7.
				if (dropdownIndex - scrollOffset >= 7)
					scrollOffset++;
				else if (dropdownIndex == 0)
					scrollOffset = 0;
				return;
			}
			focusIndex = focusIndex < 4 ? focusIndex + 1 : 0;
			refreshFocus();
			return;
		}
		}
	}

	/**
	 * With the dropdown open, OK commits the highlighted item to the focused selector, closes the
	 * list and recomputes. Otherwise, on a selector with no menu showing, OK opens the list.
	 */
	protected final void onOk() {
		// OK: confirm dropdown selection
		if (dropdownOpen) {
			switch (focusIndex) {
			case 0:
				// A new category goes through loadUnits so that the unit arrays match it before
				// showResult reads them.
				categoryIndex = dropdownIndex;
				loadUnits();
				break;
			case 1:
				fromUnitIndex = dropdownIndex;
				break;
			case 3:
				toUnitIndex = dropdownIndex;
				break;
			}
			dropdownOpen = false;
			showResult(2);
			return;
		}
		if (MenuController.menuState == 0 && focusIndex != 2 && focusIndex != 4) {
			MenuController.menuState = 0;
			dropdownOpen = true;
			updateDropdownSize();
		}
	}

	/**
	 * Digits reach the entry panel only while a value field has focus; on a selector they are
	 * dropped.
	 */
	protected final void sendDigit(final int value) {
		if (this.focusIndex == 2 || this.focusIndex == 4)
			super.sendDigit(value);
		else
			return;
	}

	/**
	 * On a selector, the delete key closes an open dropdown instead of editing anything.
	 */
	protected final void sendDelete() {
		if (this.focusIndex == 2 || this.focusIndex == 4)
			super.sendDelete();
		else {
			if (dropdownOpen)
				dropdownOpen = false;
			return;
		}
	}

	/**
	 * Drops the references to the image, entry panel, font and unit arrays. Painting, key handling
	 * and showResult all read these fields, so release must come only once the canvas is no longer
	 * in use.
	 */
	protected final void release() {
		arrowImage = null;
		handler = null;
		font = null;
		unitFactors = unitNames = null;
	}

	/**
	 * When the platform gives key -20 a name beginning with "SELE", raw codes are translated to
	 * the codes the rest of the canvas expects, and remapSelectKeys is cleared. '#' toggles the
	 * sign and '*' adds a decimal point, but only while the dropdown is closed; both still
	 * repaint. All other keys go to the base class.
	 */
	protected final void keyPressed(int keyCode) {
		System.gc();
		if (this.getKeyName(-20) != null && this.getKeyName(-20).startsWith("SELE")) {
			this.remapSelectKeys = false;
			switch (keyCode) {
			case -20:
				keyCode = -5;
				break;
			case -5:
				keyCode = -4;
				break;
			case -6:
				keyCode = -2;
				break;
			case -21:
				keyCode = -6;
				break;
			case -22:
				keyCode = -7;
				break;
			case -23:
				keyCode = -8;
				break;
			case -2:
				keyCode = -3;
				break;
			}
		}
		switch (keyCode) {
		case '#':
			if (this.handler != null && !dropdownOpen)
			this.handler.toggleSign(10);
			this.repaint();
			break;
		case '*':
			if (this.handler != null && !dropdownOpen)
			this.handler.addDecimal();
			this.repaint();
			break;
		default:
			super.keyPressed(keyCode);
		}
		// After a digit, '#', or code -8 or -5 (after remapping), the opposite field is recomputed
		// from the focused one. showResult ignores focus 0, 1 and 3, and '*' on its own does not
		// trigger a recompute.
		if (MenuController.menuState == 0 && !dropdownOpen
				&& ((keyCode >= '0' && keyCode <= '9') || keyCode == -8 || keyCode == -5 || keyCode == '#')) {
			this.showResult(focusIndex);
		}
	}

	/**
	 * The options command toggles the dropdown only on a selector, and it resizes the list even
	 * when closing it. Any other command closes the dropdown before the base class handles it.
	 * Every path repaints.
	 */
	public final void commandAction(Command cmd, Displayable displayable) {
		if (cmd == this.optionsCommand) {
			if (focusIndex != 2 && focusIndex != 4) {
				MenuController.menuState = 0;
				dropdownOpen = !dropdownOpen;
				updateDropdownSize();
			}
		} else {
			dropdownOpen = false;
			super.commandAction(cmd, displayable);
		}
		this.repaint();
	}

	/**
	 * Returns the text before the first colon, so "km: kilômét" gives "km". A name with no colon,
	 * such as "hải lý", is returned whole.
	 */
	private static String getUnitSymbol(String unitName) {
		int ci = unitName.indexOf(':');
		if (ci == -1)
			return unitName;
		return unitName.substring(0, ci);
	}

	/**
	 * Replaces unitNames and unitFactors for categoryIndex and sets both unit indices to the
	 * category's base unit, whose factor is 1 in every category but temperature. The old arrays
	 * are released and System.gc runs before the new ones are allocated. In each case the two
	 * arrays must match in length and order, because showResult reads unitFactors with the same
	 * index used on unitNames.
	 */
	private void loadUnits() {
		unitNames = unitFactors = null;
		System.gc();
		switch (categoryIndex) {
		case 0:
			unitNames = new String[] { "nm: nanomét", "\u03bcm: micromét", "mm: milimét", "cm: centimét", "dm: đềcimét", "m: mét",
					"km: kilômét", "in: inch", "ft: foot", "yd: yard", "mile: dặm", "hải lý", "thước dây: chain",
					"sải: fathom", "lý: league (Anh)", "sào: rod (Anh)" };
			// Units per meter (base unit)
			unitFactors = new String[] { "1000000000", "1000000", "1000", "100", "10", "1", "0.001", "39.370078740157",
					"3.2808398950131", "1.0936132983377", "0.00062137119223733", "0.00053995680345572",
					"0.049709695378987", "0.54680664916885", "0.00020712373074577", "0.19883878151595" };
			toUnitIndex = fromUnitIndex = 5; // m
			break;
		case 1:
			unitNames = new String[] { "\u03bcg: microgam", "mg: miligam", "cg: centigam", "g: gam", "dag: đềkagam", "kg: kilôgam", "tấn",
					"tấn ngắn: Mỹ", "tấn dài: Anh", "lb: pound", "oz: ounce", "gr: gren (grain)", "dwt: penni", "stone",
					"cental: tạ Anh", "dr: dram", "cara", "newton: Trái Đất" };
			// Units per kilogram (base unit)
			unitFactors = new String[] { "1000000000", "1000000", "100000", "1000", "100", "1", "0.001", "0.0011023113109244",
					"0.00098420652761106", "2.2046226218488", "35.27396194958", "15432.358352941", "643.01493137256",
					"0.15747304441777", "0.022046226218488", "564.38339119329", "5000", "9.80665" };
			toUnitIndex = fromUnitIndex = 5; // kg
			break;
		case 2:
			unitNames = new String[] { "mm²: milimét vuông", "cm²: cm vuông", "m²: mét vuông", "ha: hécta", "km²: km vuông",
					"mi²: dặm vuông", "in²: in vuông", "ft²: foot vuông", "yd²: yard vuông", "rod²: sào vuông",
					"acre: mẫu (Anh)", "are (a): ruộng đất" };
			// Units per square meter (base unit)
			unitFactors = new String[] { "1000000", "10000", "1", "0.0001", "0.000001", "0.00000038610215854245", "1550.0031000062",
					"10.76391041671", "1.1959900463011", "0.039536861034746", "0.00024710538146717", "0.01" };
			toUnitIndex = fromUnitIndex = 2; // m²
			break;
		case 3:
			unitNames = new String[] { "\u03bcl: microlít", "ml: mililít", "cl: centilít", "l: lít", "dal: đềcalít",
					"hl: héctôlít", // Liters
					"mm³: milimét khối", "cc, cm³: cm khối", "dm³: đềcimét khối", "m³: mét khối", // Cubic meters
					"in³: in khối", "ft³: foot khối", "yd³: yard khối",
					"gal: gallon", "gal (Anh)", "fl oz: fluid ounce", "fl oz (Anh)", "pt: pint", // Volume units
					"pt (Anh)", "qt: quart", "qt (Anh)" };
			// Units per cubic meter (base unit)
			unitFactors = new String[] { "1000000000", "1000000", "100000", "1000", "100", "10", "1000000000", "1000000", "1000", "1",
					"61023.744094732", "35.314666721489", "1.3079506193144", "264.17205235815", "219.96924829909", "33814.022701843",
					"35195.079727854", "2113.3764188652", "1759.7539863927", "1056.6882094326", "879.87699319635" };
			toUnitIndex = fromUnitIndex = 9; // m³
			break;
		case 4:
			// unitFactors stays null here, so this category may only go through
			// convertTemperature; showResult tests for category 4 before touching the factors.
			unitNames = new String[] { "°C: Độ Celsius", "°F: Độ Fahrenheit", "°K: Độ Kelvin", "°R: Độ Rankine" };
			// No factors - temperatures are converted by formula
			// index: 0=°C, 1=°F, 2=°K, 3=°R
			toUnitIndex = fromUnitIndex = 0;
			break;
		case 5:
			unitNames = new String[] { "miligiây", "giây", "phút", "giờ", "ngày", "tuần", "tháng", "năm", "năm dương lịch",
					"năm Julian", "năm Gregorian", "thập kỷ", "thế kỷ", "thiên niên kỷ" };
			// Units per day (base unit)
			unitFactors = new String[] { "86400000", "86400", "1440", "24", "1",
					"0.14285714285714", "0.032853922534821", "0.0027397260273973", "0.0027379092633269", "0.0027378507871321",
					"0.0027379070069885", "0.00027397260273973", "0.000027397260273973", "0.0000027397260273973" };
			toUnitIndex = fromUnitIndex = 4; // day
			break;
		case 6:
			unitNames = new String[] { "cm/s: centimét/giây", "m/s: mét/giây", "m/m: mét/phút", "km/s: kilômét/giây",
					"km/h: kilômét/giờ", "mph: dặm/giờ", "ft/s: foot/giây", "yd/s: yard/giây",
					"knot(kn): hải lý", "mach(M): hàng không", "Tốc độ ánh sáng", "Tốc độ âm thanh" };
			// Units per m/s (base unit)
			unitFactors = new String[] { "100", "1", "60", "0.001", "3.6", "2.2369362920544", "3.2808398950131",
					"1.0936132983377", "1.9438444924406", "0.0029154518950437", "0.0000000033356409519815",
					"0.0029154518950437" };
			toUnitIndex = fromUnitIndex = 1; // m/s
			break;
		case 7:
			unitNames = new String[] { "cal: calo", "kcal: kilôcalo", "J: jun", "kJ: kilôjun", "MJ: mêgajun", "GJ: gigajun",
					"W.h: watt giờ", "kW.h: kw giờ", "foot-pound", "eV: eléctrôn vôn", "erg: éc (vật lý)", "BTU: nhiệt lượng" };
			// Units per joule (base unit)
			unitFactors = new String[] { "0.2388458966275", "0.0002388458966275", "1", "0.001", "0.000001",
					"0.000000001", "0.00027777777777778", "0.00000027777777777778", "0.73756214927727", "6241509744511500000",
					"10000000", "0.00094781698791344" };
			toUnitIndex = fromUnitIndex = 2; // J
			break;
		case 8:
			unitNames = new String[] { "mW: miliwatt", "W: watt (jun/giây)", "kW: kilôwatt", "MW: mêgawatt", "GW: gigawatt",
					"hp: mã lực", "cal/s: calo/giây", "kcal/s: kcal/giây", "foot-pound/s", "erc/s: éc/giây", "BTU/s: BTU/giây",
					"BTU/h: BTU/giờ" };
			// Units per watt (base unit)
			unitFactors = new String[] { "1000", "1", "0.001", "0.000001",
					"0.000000001", "0.001341022089595", "0.2388458966275", "0.0002388458966275", "0.73756214927727",
					"10000000", "0.00094781698791344", "3.4121411564884" };
			toUnitIndex = fromUnitIndex = 1; // W
			break;
		case 9:
			unitNames = new String[] { "mb: milibar", "b: bar", "Pa: pascal", "hPa: hectôpascal", "kPa: kilôpascal",
					"kg/cm²: kilôgam/cm²", "kg/m²: kilôgam/m²", "pl/ft²: pounds/foot²", "psi: pounds/inch²", "atm: atmôfe",
					"mmHg: mm thủy ngân" };
			// Units per bar (base unit)
			unitFactors = new String[] { "1000", "1", "100000", "1000", "100", "1.0197162129779", "10197.162129779",
					"2088.5456325465", "14.503789114906", "0.98692326671601", "750.06168270417" };
			toUnitIndex = fromUnitIndex = 1; // Bar
			break;
		case 10:
			unitNames = new String[] { "bit", "Kb: kilôbit", "Mb: mêgabit", "Gb: gigabit", "Tb: têrabit", "Pb: pêtabit", "Eb: exabit",
					"byte", "KB: kilôbyte", "MB: mêgabyte", "GB: gigabyte", "TB: têrabyte", "PB: pêtabyte", "EB: exabyte" };
			// Units per byte (base unit)
			unitFactors = new String[] { "8", "0.0078125", "0.00000762939453125", "0.000000007450580596924",
					"0.000000000007275957614183", "0.000000000000007105427357601", "0.000000000000000006938893903907", "1",
					"0.0009765625", "0.0000009536743164062", "0.0000000009313225746154", "0.000000000000909494701773",
					"0.0000000000000008881784197002", "0.0000000000000000008673617379884" };
			toUnitIndex = fromUnitIndex = 7; // byte
			break;
		case 11:
			unitNames = new String[] { "deg: độ", "rad: radian", "grad: gradian", "đường tròn" };
			// Units per rad (base unit)
			unitFactors = new String[] { "57.295779513082", "1", "63.661977236758", "0.1591549430919" };
			toUnitIndex = fromUnitIndex = 1; // rad
			break;
		case 12:
			unitNames = new String[] { "yocto (y)", "zepto (z)", "atto (a)", "femto (f)", "pico (p)", "nano (n)", "micro (\u03bc)",
					"milli (m)", "centi (c)", "deci (d)", "cơ sở", "deca (da)", "hecto (h)", "kilo (k)", "mega (M)",
					"giga (G)", "tera (T)", "peta (P)", "exa (E)", "zetta (Z)", "yotta (Y)" };
			// Each factor is how many of the prefixed unit make one base unit, so yocto is 10^24
			// and yotta is 10^-24.
			unitFactors = new String[] { "1000000000000000000000000", "1000000000000000000000", "1000000000000000000",
					"1000000000000000", "1000000000000", "1000000000", "1000000", "1000", "100", "10", "1", "0.1", "0.01", "0.001",
					"0.000001", "0.000000001", "0.000000000001", "0.000000000000001", "0.000000000000000001",
					"0.000000000000000000001", "0.000000000000000000000001" };
			toUnitIndex = fromUnitIndex = 10; // base unit
			break;
		}
	}

	/**
	 * Converts the value in the field for position between the four scales by direct formulas,
	 * with no base unit; position 2 reads entry 0 and position 4 reads entry 1. The same unit on
	 * both sides matches no branch and returns the input unchanged. For example, 100 °C to °F is
	 * 100 × 9 = 900, then / 5 = 180, then + 32 = 212.
	 */
	private ArbitraryDecimal convertTemperature(int position) {
		// Special arbitrary-precision temperature conversion
		// Formulas: °F = 9/5×°C + 32, °K = °C + 273.15, °R = °F + 459.67
		// Reverse: °C = 5/9×(°F - 32), °C = °K - 273.15, °F = °R - 459.67
		ArbitraryDecimal input = new ArbitraryDecimal(handler.values[position / 2 - 1]);
		int fromUnit = fromUnitIndex, toUnit = toUnitIndex;
		// Reverse direction when converting from the "to" field (position=4)
		if (position == 4) {
			fromUnit = toUnitIndex;
			toUnit = fromUnitIndex;
		}
		// From °C(0) to others
		if (fromUnit == 0) {
			if (toUnit == 1) { // °F = 9/5×°C + 32
				return input.multiply(new ArbitraryDecimal(9)).divideScaled(new ArbitraryDecimal(5)).add(new ArbitraryDecimal(32));
			}
			if (toUnit == 2) { // °K = °C + 273.15
				return input.add(new ArbitraryDecimal("273.15"));
			}
			if (toUnit == 3) { // °R = 9/5×°C + 491.67
				return input.multiply(new ArbitraryDecimal(9)).divideScaled(new ArbitraryDecimal(5)).add(new ArbitraryDecimal("491.67"));
			}
		}
		// From °F(1) to others
		if (fromUnit == 1) {
			if (toUnit == 0) { // °C = 5/9×(°F - 32)
				return input.subtract(new ArbitraryDecimal(32)).multiply(new ArbitraryDecimal(5)).divideScaled(new ArbitraryDecimal(9));
			}
			if (toUnit == 2) { // °K = 5/9×(°F - 32) + 273.15
				return input.subtract(new ArbitraryDecimal(32)).multiply(new ArbitraryDecimal(5)).divideScaled(new ArbitraryDecimal(9)).add(new ArbitraryDecimal("273.15"));
			}
			if (toUnit == 3) { // °R = °F + 459.67
				return input.add(new ArbitraryDecimal("459.67"));
			}
		}
		// From °K(2) to others
		if (fromUnit == 2) {
			if (toUnit == 0) { // °C = °K - 273.15
				return input.subtract(new ArbitraryDecimal("273.15"));
			}
			if (toUnit == 1) { // °F = 9/5×(°K - 273.15) + 32
				return input.subtract(new ArbitraryDecimal("273.15")).multiply(new ArbitraryDecimal(9)).divideScaled(new ArbitraryDecimal(5)).add(new ArbitraryDecimal(32));
			}
			if (toUnit == 3) { // °R = 9/5×°K
				return input.multiply(new ArbitraryDecimal(9)).divideScaled(new ArbitraryDecimal(5));
			}
		}
		// From °R(3) to others
		if (fromUnit == 3) {
			if (toUnit == 0) { // °C = 5/9×(°R - 491.67)
				return input.subtract(new ArbitraryDecimal("491.67")).multiply(new ArbitraryDecimal(5)).divideScaled(new ArbitraryDecimal(9));
			}
			if (toUnit == 1) { // °F = °R - 459.67
				return input.subtract(new ArbitraryDecimal("459.67"));
			}
			if (toUnit == 2) { // °K = 5/9×(°R - 491.67) + 273.15
				return input.subtract(new ArbitraryDecimal("491.67")).multiply(new ArbitraryDecimal(5)).divideScaled(new ArbitraryDecimal(9)).add(new ArbitraryDecimal("273.15"));
			}
		}
		return input;
	}

	/**
	 * Recomputes the field opposite position from the value in that field. Position 2 reads entry
	 * 0 and writes entry 1, and position 4 does the reverse, since 2 - position / 2 gives 1 or 0.
	 * Any other position returns at once.
	 */
	private void showResult(int position) {
		if (position != 2 && position != 4) {
			return;
		}
		// Any exception while parsing or computing is swallowed before setValue runs, so the
		// target field keeps its previous text.
		try {
			ArbitraryDecimal result = null;
			if (categoryIndex == 4) { // Temperature
				result = convertTemperature(position);
			} else {
				ArbitraryDecimal value = new ArbitraryDecimal(handler.values[position / 2 - 1]);
				ArbitraryDecimal fromFactor = new ArbitraryDecimal(unitFactors[fromUnitIndex]);
				ArbitraryDecimal toFactor = new ArbitraryDecimal(unitFactors[toUnitIndex]);

				// The result is value × toFactor / fromFactor, with one scaled division at the
				// end. For 2 km to m, that is 2 × 1 / 0.001 = 2000; the reverse direction swaps
				// the two factors.
				if (position == 2) {
					// result = value * toFactor / fromFactor
					result = value.multiply(toFactor).divideScaled(fromFactor);
				} else if (position == 4) {
					// result = value * fromFactor / toFactor
					result = value.multiply(fromFactor).divideScaled(toFactor);
				}
			}
			// Round at scale 5 for display
			ArbitraryDecimal.setDefaultScale(5);
			// Rounding happens at scale 5 by lowering the default scale for the call, and 20 is
			// restored afterwards for later arithmetic.
			ArbitraryDecimal rounded = result.round();
			ArbitraryDecimal.setDefaultScale(20);
			handler.setValue(2 - position / 2, rounded.toString(), 10);
		} catch (Exception e) {
			// Ignore conversion errors
		}
	}
}
