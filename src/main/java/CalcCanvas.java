/*
 * A calculator keypad drawn on a MIDP canvas from image strips, with a cursor over 42 keys in a
 * 6-column grid plus header positions, evaluating infix input through a small operator-precedence
 * stack. Presses arrive through keyPressed or onOk and reach pressKey, which either transforms the
 * shown value directly or calls storeOperator and storeResult; those push base-10 operands onto
 * stack and fold them with reduceStack and applyOp. The screen field switches between the keypad
 * (0), a constants editor (1) and a precision editor (2); onCancel opens an editor from the menu
 * and onCommand closes it. ArbitraryDecimal's static ANGLE_MODE and MAX_DIGITS are global state
 * set from here. Memory, the four registers, the precision scale and the grouping flag persist in
 * a record store through saveState and loadState.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CalcCanvas extends BaseCanvas
{
	/**
	 * Y positions of the four constants rows; the same array becomes constantsPanel.ys, so entry
	 * fields and the key faces drawn beside them line up.
	 */
	private static final int[] ROW_OFFSETS = { 26, 52, 78, 104 };

	// State
	private boolean invertMode,flashing,errorShown;
	/**
	 * cursor 0..41 is a key index (row cursor/6, column cursor%6), -3..-1 are the three header
	 * indicators and -4 selects the display entry when it overflows; scrollOffset is always
	 * scrollPage*18 pixels.
	 */
	private int base,angleMode,precisionMode,scrollPage,scrollOffset,cursor,lastCursor,previousScreen,screen;
	/**
	 * entryOps and entryPrecedence hold the operator and precedence of each pending level, -1 when
	 * empty; stack holds one more operand than there are operators, hence 6 slots against 5.
	 */
	private int entryCount,pendingOp,entryOps[],entryPrecedence[];
	/**
	 * Stack operands and memory are kept in base 10; savedRegisters snapshots registers so Cancel
	 * in the constants editor can restore them.
	 */
	private ArbitraryDecimal memory,stack[],registers[],savedRegisters[];
	/**
	 * pendingValue and pendingOp are reapplied by storeResult when equals is pressed with nothing
	 * pending, giving repeated equals.
	 */
	private ArbitraryDecimal pendingValue;
	private EntryPanel constantsPanel,accuracyPanel;
	private Image displayImage,buttonsImage,labelsImage,invertImage;
	private Image digitsImage,basesImage,modesImage;
	private Command okCommand,cancelCommand,backCommand;

	public CalcCanvas()
	{
		entryOps=new int[5];
		entryPrecedence=new int[5];
		memory=ArbitraryDecimal.ZERO;
		stack=new ArbitraryDecimal[6];
		registers=new ArbitraryDecimal[4];
		savedRegisters=new ArbitraryDecimal[4];
		loadImages();
		screen=0;
		base=10;
		angleMode=0;
		precisionMode=2;
		// These statics are global, so every later ArbitraryDecimal operation follows the modes
		// shown on the indicators.
		ArbitraryDecimal.ANGLE_MODE=angleMode;
		ArbitraryDecimal.MAX_DIGITS=16;
		errorShown=false;
		flashing=false;
		invertMode=false;
		// Key 19 feeds storeOperator(3), the add operator in applyOp.
		cursor=19;
		scrollPage=0;
		scrollOffset=0;
		for (int i=0;i<4;i++) registers[i]=ArbitraryDecimal.ZERO;
		// The display is a one-entry panel; highlighted stays -1 until the cursor reaches -4.
		handler=new EntryPanel(1,false);
		handler.highlighted=-1;
		handler.ys[0]=1;
		// initStatic must run before loadState, which writes MenuController.checkedItems[2];
		// resetState needs handler to exist.
		initStatic();
		loadState();
		resetState();
		okCommand=new Command("Đồng ý",Command.OK,1);
		cancelCommand=new Command("Hủy bỏ",Command.BACK,1);
		backCommand=new Command("Trở lui",Command.BACK,1);
	}


	/**
	 * Runs gc before decoding to leave room for the images; any failure is swallowed, leaving the
	 * remaining fields unassigned.
	 */
	private void loadImages()
	{
		try
		{
			System.gc();
			displayImage=Image.createImage("/display.png");
			buttonsImage=Image.createImage("/buttons.png");
			labelsImage=Image.createImage("/labels.png");
			invertImage=Image.createImage("/invert.png");
			digitsImage=Image.createImage("/sdigits.png");
			basesImage=Image.createImage("/bases.png");
			modesImage=Image.createImage("/modes.png");
		}
		catch (Exception e) {}
	}


	/**
	 * Builds a three-item submenu in which only item 2 is enabled; its check mark mirrors the
	 * digit-grouping flag.
	 */
	private static void initStatic()
	{
		MenuController.loadSubmenu("/menucalc.png",3);
		MenuController.enabledItems=new boolean[3];
		MenuController.checkedItems=new boolean[3];
		MenuController.enabledItems[2]=true;
		MenuController.checkedItems[2]=EntryPanel.grouping;
	}


	/**
	 * Each indicator is a sprite sheet with 7-pixel rows, drawn shifted up by row*7 inside a
	 * 7-pixel clip; base 16 gives row 3, so basesImage is drawn at y=1.
	 */
	private void drawBaseIndicator(Graphics g)
	{
		g.setClip(5,22,22,7);
		if (invertMode)
		{
			g.setColor(255,185,185);
			g.fillRect(3,21,19,9);
		}
		g.drawImage(modesImage,5,-27,0);
		int row=0;
		switch (base)
		{
			case 2: row=0; break;
			case 8: row=1; break;
			case 10: row=2; break;
			case 16: row=3; break;
		}
		g.setClip(77,22,16,7);
		g.drawImage(basesImage,77,22-row*7,0);
		// Outside decimal the mode slot shows precisionMode (rows 0..3); in decimal it shows
		// angleMode+4 (rows 4..6).
		int d=precisionMode;
		if (base==10) d=angleMode+4;
		g.setClip(100,22,22,7);
		g.drawImage(modesImage,100,22-d*7,0);
		g.setClip(42,22,29,7);
		String s=handler.values[0];
		int len=s.length();
		if (s.indexOf('.')>=0) len--;
		// Counts digits only, leaving out the point and a leading minus: "-3.14" gives 3.
		if (s.charAt(0)=='-') len--;
		// digit count, drawn right to left
		int x=65;
		// Draws len's decimal digits from the least significant, 5 pixels apart leftwards; 12 puts
		// 2 at x=65 and 1 at x=60, and 0 draws nothing.
		for (int i=len;i>0;i/=10)
		{
			g.setClip(x,22,4,7);
			g.drawImage(digitsImage,x,22-i%10*7,0);
			x-=5;
		}
		g.setClip(0,0,width,height);
		// A zero memory is hidden by painting background colour over the memory indicator.
		if (memory.compareTo(ArbitraryDecimal.ZERO)==0)
		{
			g.setColor(0xD1D09C);
			g.fillRect(27,22,11,7);
		}
	}


	/**
	 * Overlays nine alternate labels in three groups sharing one 21-pixel step: two keys from
	 * (88,72), three from (67,108) and four from (4,126), all moved up by scrollOffset; label i is
	 * sprite row i*9.
	 */
	private void drawInvertKeys(Graphics g)
	{
		int x=88,y=72-scrollOffset;
		for (int i=0;i<9;i++)
		{
			if (i==2)
			{
				x=67;
				y=108-scrollOffset;
			}
			else
			if (i==5)
			{
				x=4;
				y=126-scrollOffset;
			}
			g.setClip(x,y,14,9);
			g.drawImage(invertImage,x,y-i*9,0);
			x+=21;
		}
		g.setClip(0,0,width,height);
	}


	/**
	 * For -3..-1 only a header box is filled; -4 draws nothing here, since the display panel's
	 * highlighted entry marks it.
	 */
	private void drawCursor(Graphics g)
	{
		if (cursor<0)
		{
			g.setColor(0xBBB764);
			switch (cursor)
			{
				case -3:
					g.fillRect(3,21,20,9);
					break;
				case -2:
					g.fillRect(75,21,20,9);
					break;
				case -1:
					g.fillRect(98,21,26,9);
					break;
			}
			return;
		}
		// Cells are 21 by 18 pixels starting at y=32: cursor 23 gives row 3, column 5, so x=106
		// and y=86-scrollOffset.
		int row=cursor/6;
		int col=cursor%6;
		int x=col*21+1;
		int y=row*18+32-scrollOffset;
		int offset=0;
		g.setClip(0,0,width,height);
		// While flashing, the key face moves by one pixel and gains a dark top and left edge,
		// giving a pressed look.
		if (flashing)
		{
			offset=1;
			g.setColor(0x323232);
			g.drawLine(x+1,y,x+20-2,y);
			g.drawLine(x,y+1,x,y+17-2);
		}
		// Fill colour follows the key groups: 0..3, 4..5, 6..11, 12..17, 18..25, 26..35, 36..41.
		if (cursor<4) g.setColor(0x62F4);
		else
		if (cursor<6) g.setColor(0xDC3F43);
		else
		if (cursor<12) g.setColor(0x5094AD);
		else
		if (cursor<18) g.setColor(0x84AE44);
		else
		if (cursor<26) g.setColor(0xA0A44B);
		else
		if (cursor<36) g.setColor(0x9E7CAF);
		else g.setColor(0xCDA518);
		g.fillRect(x+2-offset,y+2-offset,16+(offset<<1),13+(offset<<1));
		int imgRow=cursor;
		// Invert mode picks alternate label rows: keys 16 and 17 use 49 and 50, keys 27..33 use
		// 42..48.
		if (invertMode)
		{
			if (imgRow==16||imgRow==17) imgRow+=33;
			else
			if (imgRow>=27&&imgRow<=33) imgRow+=15;
		}
		g.setClip(x+3+offset,y+4+offset,14,9);
		g.drawImage(labelsImage,x+3+offset,y+4+offset-imgRow*9,0);
		g.setClip(0,0,width,height);
	}


	/**
	 * Layers in order: display image, scrolled buttons, entry text or error sprite, invert
	 * overlays, cursor, indicators, and the menu last so it lies on top.
	 */
	private void drawScreen(Graphics g)
	{
		if (disposed) return;
		g.drawImage(displayImage,0,0,0);
		g.setClip(0,31,width,height-32+1);
		g.setColor(0,0,0);
		g.fillRect(0,height/2,width,height/2);
		g.drawImage(buttonsImage,0,displayImage.getHeight()-scrollOffset,0);
		g.setClip(0,0,width,height);
		if (errorShown)
		{
			g.setClip(104,5,22,9);
			g.drawImage(modesImage,104,-51,0);
		}
		else
			handler.paintItems(g);
		if (invertMode) drawInvertKeys(g);
		drawCursor(g);
		drawBaseIndicator(g);
		if (MenuController.menuState>0) MenuController.drawMenu(g,width,height);
		g.setClip(0,0,width,height);
	}


	/**
	 * The keypad paints itself alone; the precision editor paints the keypad underneath before the
	 * base class paints, while the constants editor relies on the base class only.
	 */
	public final void paint(Graphics g)
	{
		if (screen==0)
		{
			drawScreen(g);
			return;
		}
		if (screen==2) drawScreen(g);
		super.paint(g);
	}


	/**
	 * The constants screen draws a key face left of each row, h advancing 21 per row to pick the
	 * next face from the buttons strip; the selected row is redrawn highlighted with label i+38,
	 * the same labels as register keys 38..41.
	 */
	protected final void paintContent(Graphics g)
	{
		switch (screen)
		{
			case 1:
			{
				int h=0;
				for (int i=0;i<ROW_OFFSETS.length;i++)
				{
					int y=ROW_OFFSETS[i];
					g.setClip(3,y,20,17);
					if (constantsPanel.selected==i)
					{
						g.setColor(0xE3B71C);
						g.fillRect(4,y+1,18,15);
						g.setColor(0x6E4E00);
						g.drawRect(3,y,19,16);
						g.setClip(6,y+4,14,9);
						g.drawImage(labelsImage,6,y+4-(i+38)*9,0);
					}
					else
						g.drawImage(buttonsImage,-40-h,y-109,0);
					h+=21;
				}
				g.setClip(0,0,width,height);
				constantsPanel.paintItems(g);
				break;
			}
			case 2:
			{
				Font f=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
				g.setFont(f);
				g.setColor(0);
				g.drawString("Độ chính xác:",accuracyPanel.xs[0],accuracyPanel.ys[0]-f.getHeight()-2,0);
				accuracyPanel.paintItems(g);
				break;
			}
		}
	}


	/**
	 * Keypad digits are parsed in the current base, editor digits always in base 10; lastCursor=0
	 * makes the next operator count as a new operand instead of replacing the previous operator.
	 */
	protected final void sendDigit(int digit)
	{
		switch (screen)
		{
			case 0:
				handler.appendChar((char)digit,base);
				lastCursor=0;
				break;
			case 1:
				constantsPanel.appendChar((char)digit,10);
				break;
			case 2:
				accuracyPanel.appendChar((char)digit,10);
				break;
		}
	}


	/**
	 * Actions 0..3 move left, right, up and down; on the keypad the cursor wraps between key 41,
	 * the header (-3..-1) and -4, which is reachable only while the display entry overflows.
	 */
	protected final void handleAction(int action)
	{
		switch (action)
		{
			case 0:
				switch (screen)
				{
					case 0:
						if (cursor==-4) handler.scrollLeft();
						else
						{
							// From -3, left wraps to 41 unless the entry overflows, in which case
							// it goes to -4; from 0 it goes to -1.
							cursor=cursor==-3&&!handler.isOverflowing(0)?41:cursor-1;
							updateScroll();
						}
						break;
					case 1: constantsPanel.scrollLeft(); break;
					case 2: accuracyPanel.scrollLeft(); break;
				}
				break;
			case 1:
				switch (screen)
				{
					case 0:
						if (cursor==-4) handler.scrollRight();
						else
						{
							if (cursor>=41)
							{
								cursor=-4;
								if (!handler.isOverflowing(0)) cursor++;
							}
							else
								cursor++;
							updateScroll();
						}
						break;
					case 1: constantsPanel.scrollRight(); break;
					case 2: accuracyPanel.scrollRight(); break;
				}
				break;
			case 2:
				switch (screen)
				{
					case 0:
						handler.highlighted=-1;
						if (cursor==-4) cursor=41;
						else
						if (cursor>=-3&&cursor<=-1)
						{
							if (handler.isOverflowing(0)) { cursor=-4; handler.highlighted=0; }
							else cursor=41;
						}
						else
						{
							// Up from the top row picks the header box above: keys 0-1 go to -3,
							// 2-3 to -2 and 4-5 to -1.
							if (cursor<2) cursor=-3;
							else
							if (cursor<4) cursor=-2;
							else
							if (cursor<6) cursor=-1;
							else cursor-=6;
						}
						updateScroll();
						break;
					case 1: constantsPanel.selectPrev(); break;
					case 2: accuracyPanel.selectPrev(); break;
				}
				break;
			case 3:
				switch (screen)
				{
					case 0:
						handler.highlighted=-1;
						if (cursor==-4) cursor=-3;
						else
						if (cursor==-3) cursor=0;
						else
						if (cursor==-2) cursor=3;
						else
						if (cursor==-1) cursor=5;
						else
						{
							// Down past the last row (index 42 or more) wraps to the header, or to
							// -4 when the entry overflows.
							cursor+=6;
							if (cursor>=42)
							{
								if (handler.isOverflowing(0)) { cursor=-4; handler.highlighted=0; }
								else cursor=-3;
							}
						}
						updateScroll();
						break;
					case 1: constantsPanel.selectNext(); break;
					case 2: accuracyPanel.selectNext(); break;
				}
				break;
		}
	}


	/**
	 * Deletes from the active panel, using base 10 in both editors.
	 */
	protected final void sendDelete()
	{
		switch (screen)
		{
			case 0: handler.deleteChar(base); break;
			case 1: constantsPanel.deleteChar(10); break;
			case 2: accuracyPanel.deleteChar(10); break;
		}
	}


	/**
	 * Only the keypad reacts; any exception or OutOfMemoryError from a key shows the error sprite
	 * and drops pending operators.
	 */
	protected final void onOk()
	{
		if (screen>0) return;
		flashKey();
		try
		{
			pressKey();
		}
		catch (OutOfMemoryError e) { showError(); }
		catch (Exception ex) { showError(); }
	}


	/**
	 * Menu item 0 opens the constants editor, item 1 the precision editor, and any other item
	 * toggles digit grouping and reformats the display in the current base.
	 */
	protected final void onCancel()
	{
		EntryPanel p;
		int n;
		if (MenuController.menuIndex<=1)
		{
			removeCommand(toolsCommand);
			removeCommand(optionsCommand);
			addCommand(okCommand);
			addCommand(cancelCommand);
			screen=MenuController.menuIndex+1;
			if (screen==1)
			{
				panelHeight=height;
				title="Hằng Số";
				constantsPanel=new EntryPanel(4,true);
				// The panel's own ys array is dropped and collected before the shared ROW_OFFSETS
				// replaces it.
				constantsPanel.ys=null;
				System.gc();
				constantsPanel.ys=ROW_OFFSETS;
				constantsPanel.color=0x166CB4;
				for (int i=0;i<4;i++)
				{
					constantsPanel.xs[i]=25;
					constantsPanel.widths[i]=98;
					// Snapshots each register so Cancel in onCommand can restore it.
					savedRegisters[i]=registers[i];
					constantsPanel.freshEntry[i]=false;
					constantsPanel.values[i]=registers[i].toString();
				}
				constantsPanel.reformatAll(10);
				for (int i=0;i<4;i++) constantsPanel.updateScroll(i);
				return;
			}
			title="Độ Chính Xác";
			panelHeight=71;
			accuracyPanel=new EntryPanel(1,true);
			p=accuracyPanel;
			p.xs[0]=(width-120)/2;
			p.ys[0]=height-25;
			p.widths[0]=118;
			p.maxValues[0]=10;
			// The editor starts from the current scale of EPSILON.
			p.values[0]=String.valueOf(ArbitraryDecimal.EPSILON.getScale());
			n=10;
		}
		else
		{
			MenuController.checkedItems[2]=!MenuController.checkedItems[2];
			EntryPanel.grouping=MenuController.checkedItems[2];
			p=handler;
			n=base;
		}
		p.reformatAll(n);
	}


	/**
	 * OK or Cancel closes an editor and returns to the keypad; Back reloads the keypad images and
	 * returns to previousScreen.
	 */
	protected final void onCommand(Command c)
	{
		if (c==okCommand||c==cancelCommand)
		{
			switch (screen)
			{
				case 1:
					if (c==okCommand)
					{
						for (int i=0;i<4;i++) registers[i]=new ArbitraryDecimal(constantsPanel.values[i]);
					}
					else
						for (int i=0;i<4;i++) registers[i]=savedRegisters[i];
					constantsPanel.release();
					constantsPanel=null;
					System.gc();
					break;
				case 2:
					if (c==okCommand)
					{
						ArbitraryDecimal d=new ArbitraryDecimal(accuracyPanel.values[0]);
						// Clamps the precision to 1..10: zero or a negative value gives 1, and 25
						// gives 10.
						if (d.compareTo(ArbitraryDecimal.ZERO)<=0)
							d=ArbitraryDecimal.ONE;
						else
						if (d.compareTo(ArbitraryDecimal.TEN)>0)
							d=ArbitraryDecimal.TEN;
						ArbitraryDecimal.setDefaultScale(d.intValue());
					}
					accuracyPanel.release();
					accuracyPanel=null;
					System.gc();
					break;
			}
			removeCommand(okCommand);
			removeCommand(cancelCommand);
			addCommand(toolsCommand);
			addCommand(optionsCommand);
			screen=0;
			title="";
			return;
		}
		if (c==backCommand)
		{
			try
			{
				// buttonsImage is dropped and collected before decoding so both images need not be
				// held at once.
				buttonsImage=null;
				System.gc();
				displayImage=Image.createImage("/display.png");
				buttonsImage=Image.createImage("/buttons.png");
			}
			catch (Exception e) {}
			removeCommand(backCommand);
			addCommand(toolsCommand);
			addCommand(optionsCommand);
			screen=previousScreen;
		}
	}


	/**
	 * Drops references so the images, panels and stacks can be collected.
	 */
	protected final void release()
	{
		savedRegisters=registers=null;
		stack=null;
		digitsImage=invertImage=labelsImage=buttonsImage=displayImage=modesImage=basesImage=null;
		constantsPanel=accuracyPanel=null;
		okCommand=cancelCommand=backCommand=null;
		entryOps=entryPrecedence=null;
	}


	/**
	 * errorShown makes drawScreen show the error sprite in place of the entry until keyPressed
	 * clears it on the next key.
	 */
	private void showError()
	{
		errorShown=true;
		resetState();
	}


	/**
	 * Keeps the cursor's 0-based grid row r=ceil((cursor+1)/6)-1 within scrollPage..scrollPage+4;
	 * negative cursors count as row 0. From page 0, cursor 41 gives r=6, so scrollPage becomes 2
	 * and scrollOffset 36.
	 */
	private void updateScroll()
	{
		int row=(cursor<0?0:cursor)+1;
		int col=row/6;
		if (row%6>0) col+=1;
		if (col==scrollPage) scrollPage--;
		else
		if (col<scrollPage) scrollPage-=(scrollPage-col)+1;
		else
		{
			if ((col-6)+1>scrollPage) scrollPage+=col-6+1-scrollPage;
		}
		scrollOffset=scrollPage*18;
	}


	/**
	 * True when the last key was 12..17 or 19..22, mostly operator keys; storeOperator then
	 * replaces the top operator instead of pushing a new operand.
	 */
	private boolean isDigitKey()
	{
		return lastCursor>=12&&lastCursor<=17||lastCursor>=19&&lastCursor<=22;
	}


	private void resetState()
	{
		entryCount=0;
		for (int i=0;i<5;i++) entryOps[i]=entryPrecedence[i]=-1;
		handler.freshEntry[0]=true;
	}


	/**
	 * Operands stay in base 10; only the shown value is converted to the current base.
	 */
	private void showValue(ArbitraryDecimal d,boolean fresh)
	{
		handler.setValue(0,d.convertRadix(base).toString(),base);
		handler.freshEntry[0]=fresh;
	}


	/**
	 * Precedences: or and xor 0, and 1, add and subtract 2, multiply, divide, integer divide,
	 * remainder and shifts 3, power and root 4. Each push first reduces every level at or above
	 * the new precedence, so stored precedences strictly rise from the bottom, which keeps at most
	 * 5 levels.
	 */
	private void storeOperator(int op)
	{
		// operator precedence, higher binds tighter
		int prec=0;
		if (op<=1) prec=0;
		else
		if (op==2) prec=1;
		else
		if (op<=4) prec=2;
		else
		if (op<=10) prec=3;
		else
		if (op<=12) prec=4;
		if (entryCount==0)
		{
			entryOps[entryCount]=op;
			entryPrecedence[entryCount]=prec;
			stack[entryCount++]=new ArbitraryDecimal(handler.values[0],base).convertRadix(10);
		}
		else
		{
			// Example: for 2+3×4+, the second + reduces 3×4 to 12, then 2+12 to 14, shows 14 and
			// leaves + pending on 14.
			if (!isDigitKey())
			{
				stack[entryCount]=new ArbitraryDecimal(handler.values[0],base).convertRadix(10);
				reduceStack(prec);
				showValue(stack[entryCount],true);
				entryOps[entryCount]=op;
				entryPrecedence[entryCount++]=prec;
			}
			else
				entryOps[entryCount-1]=op;
		}
		handler.freshEntry[0]=true;
	}


	/**
	 * Codes map onto the operators listed in storeOperator; shifts act on the value in the current
	 * display base before converting back to base 10, and an unknown code yields zero.
	 */
	private ArbitraryDecimal applyOp(ArbitraryDecimal lh,ArbitraryDecimal rh,int op)
	{
		ArbitraryDecimal result=ArbitraryDecimal.ZERO;
		switch (op)
		{
			case 0: result=lh.bitwiseOr(rh); break;
			case 1: result=lh.bitwiseXor(rh); break;
			case 2: result=lh.bitwiseAnd(rh); break;
			case 3: result=lh.add(rh); break;
			case 4: result=lh.subtract(rh); break;
			case 5: result=lh.multiply(rh); break;
			case 6: result=lh.divideScaled(rh); break;
			case 7: result=lh.divide(rh,new ArbitraryDecimal()); break;
			case 8: result=lh.remainder(rh); break;
			case 9: result=lh.convertRadix(base).shiftLeft(rh.intValue()).normalize().convertRadix(10); break;
			case 10: result=lh.convertRadix(base).shiftRight(rh.intValue()).normalize().convertRadix(10); break;
			case 11: result=lh.pow(rh); break;
			case 12: result=lh.root(rh); break;
		}
		return result;
	}


	/**
	 * Folds stack[entryCount-1] and stack[entryCount] with entryOps[entryCount-1] while the top
	 * precedence is at least targetPriority. Along the way it records pendingOp and pendingValue
	 * for repeated equals: the first partial result under a new precedence, then the bottom level
	 * when targetPriority>0, else the top operator with its right operand.
	 */
	private void reduceStack(int targetPriority)
	{
		if (entryCount==0) return;
		int last=entryCount-1;
		int priority=0;
		pendingValue=null;
		System.gc();
		priority=entryPrecedence[last];
		int first=priority;
		while (entryCount>0&&priority>=targetPriority)
		{
			ArbitraryDecimal lh=stack[entryCount-1];
			ArbitraryDecimal rh=stack[entryCount];
			entryCount--;
			stack[entryCount]=applyOp(lh,rh,entryOps[entryCount]);
			if (entryCount>0)
			{
				priority=entryPrecedence[entryCount-1];
				if (priority!=first)
				{
					if (pendingValue==null)
					{
						pendingOp=entryOps[entryCount-1];
						pendingValue=stack[entryCount].copy();
					}
				}
			}
		}
		if (targetPriority>0)
		{
			pendingOp=entryOps[entryCount];
			pendingValue=stack[entryCount].copy();
		}
		// For 2+3=, nothing was recorded in the loop, so + and 3 are kept and a second = turns 5
		// into 8.
		if (pendingValue==null)
		{
			pendingOp=entryOps[last];
			pendingValue=stack[last+1].copy();
		}
	}


	/**
	 * With nothing pending, equals reapplies pendingOp to the previous result; otherwise it pushes
	 * the display value and folds every level.
	 */
	private void storeResult()
	{
		if (entryCount==0&&pendingValue!=null) stack[0]=applyOp(stack[0],pendingValue,pendingOp);
		else
		{
			stack[entryCount]=new ArbitraryDecimal(handler.values[0],base).convertRadix(10);
			reduceStack(0);
		}
		showValue(stack[0],true);
		resetState();
	}


	/**
	 * Dispatches on the key under the cursor; keys that take an operand parse the display text in
	 * the current base.
	 */
	private void pressKey()
	{
		ArbitraryDecimal entry=null;
		String val=handler.values[0];
		switch (cursor)
		{
			case 24:
				if (base==10)
					showValue(new ArbitraryDecimal(val,base).normalize(),true);
				break;
			case 25:
				if (base==10) handler.addDecimal();
				break;
			case -3:
				invertMode=!invertMode;
				break;
			case -2:
				entry=new ArbitraryDecimal(val,base);
				// Cycles 2, 8, 10, 16 and back to 2, redisplaying the same value in the new base.
				if (base==2) base=8;
				else
				if (base==8) base=10;
				else
				if (base==10) base=16;
				else
				if (base==16) base=2;
				showValue(entry.convertRadix(base).normalize(),true);
				break;
			case -1:
				// In decimal this cycles the angle mode 0..2; in other bases it cycles precision
				// 0..3, setting MAX_DIGITS to 64, 32, 16 or 8.
				if (base==10)
				{
					angleMode=angleMode<2?angleMode+1:0;
					ArbitraryDecimal.ANGLE_MODE=angleMode;
				}
				else
				{
					precisionMode=precisionMode<3?precisionMode+1:0;
					switch (precisionMode)
					{
						case 0: ArbitraryDecimal.MAX_DIGITS=64; break;
						case 1: ArbitraryDecimal.MAX_DIGITS=32; break;
						case 2: ArbitraryDecimal.MAX_DIGITS=16; break;
						case 3: ArbitraryDecimal.MAX_DIGITS=8; break;
					}
					entry=new ArbitraryDecimal(val,base);
					showValue(entry.normalize(),true);
				}
				break;
			case 0:
				memory=ArbitraryDecimal.ZERO;
				break;
			case 1:
				showValue(memory,true);
				break;
			case 2:
				memory=new ArbitraryDecimal(val,base);
				memory=memory.convertRadix(10);
				handler.freshEntry[0]=true;
				break;
			case 3:
				entry=new ArbitraryDecimal(val,base);
				memory=memory.add(entry.convertRadix(10));
				handler.freshEntry[0]=true;
				break;
			case 4:
				showValue(ArbitraryDecimal.ZERO,true);
				break;
			case 5:
				showValue(ArbitraryDecimal.ZERO,true);
				resetState();
				// Unlike resetState, full clear also forgets the repeated-equals operand.
				pendingValue=null;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				// Keys 6..11 type hex letters: cursor+59 maps 6 to 'A' and 11 to 'F'.
				handler.appendChar((char)(cursor+59),base);
				break;
			case 12:
				storeOperator(2);
				break;
			case 13:
				storeOperator(0);
				break;
			case 14:
				storeOperator(1);
				break;
			case 15:
				showValue(new ArbitraryDecimal(val,base).bitwiseNot().normalize(),true);
				break;
			case 16:
				if (invertMode) storeOperator(7);
				else storeOperator(8);
				break;
			case 17:
				if (invertMode) storeOperator(10);
				else storeOperator(9);
				break;
			case 18:
				handler.toggleSign(base);
				break;
			case 19:
				storeOperator(3);
				break;
			case 20:
				storeOperator(4);
				break;
			case 21:
				storeOperator(5);
				break;
			case 22:
				storeOperator(6);
				break;
			case 23:
				storeResult();
				break;
			case 26:
				entry=new ArbitraryDecimal(val,base);
				showValue(entry.convertRadix(10).reciprocal(),true);
				break;
			case 27:
				entry=new ArbitraryDecimal(val,base);
				if (invertMode)
				{
					ArbitraryDecimal d=entry.convertRadix(10);
					showValue(d.multiply(d),true);
				}
				else
					showValue(entry.convertRadix(10).sqrt(),true);
				break;
			case 28:
				entry=new ArbitraryDecimal(val,base);
				if (invertMode)
					showValue(entry.convertRadix(10).power(3),true);
				else
					showValue(entry.convertRadix(10).cbrt(),true);
				break;
			case 29:
				if (invertMode) storeOperator(12);
				else storeOperator(11);
				break;
			// Trigonometric keys act only in decimal.
			case 30:
				if (base!=10) break;
				entry=new ArbitraryDecimal(val,base);
				if (invertMode)
					showValue(entry.asin(),true);
				else
					showValue(entry.sin(),true);
				break;
			case 31:
				if (base!=10) break;
				entry=new ArbitraryDecimal(val,base);
				if (invertMode)
					showValue(entry.acos(),true);
				else
					showValue(entry.cos(),true);
				break;
			case 32:
				if (base!=10) break;
				entry=new ArbitraryDecimal(val,base);
				if (invertMode)
					showValue(entry.atan(),true);
				else
					showValue(entry.tan(),true);
				break;
			case 33:
				entry=new ArbitraryDecimal(val,base);
				if (invertMode)
					showValue(entry.convertRadix(10).exp(),true);
				else
					showValue(entry.convertRadix(10).ln(),true);
				break;
			case 34:
				entry=new ArbitraryDecimal(val,base);
				showValue(entry.convertRadix(10).log10(),true);
				break;
			case 35:
				entry=new ArbitraryDecimal(val,base);
				showValue(entry.convertRadix(10).factorial(),true);
				break;
			case 36:
				if (base!=10) break;
				showValue(ArbitraryDecimal.PI,true);
				break;
			case 37:
				if (base!=10) break;
				showValue(ArbitraryDecimal.E,true);
				break;
			case 38:
			case 39:
			case 40:
			case 41:
				// fractional registers can only be shown in decimal
				String s=registers[cursor-38].toString();
				if (base!=10&&s.indexOf('.')!=-1) break;
				showValue(registers[cursor-38],true);
		}
		lastCursor=cursor;
		// Recorded so isDigitKey can tell whether the last key was an operator.
		System.gc();
	}


	/**
	 * serviceRepaints forces the pressed look onto the screen before the 20 ms pause, then a
	 * normal repaint is queued.
	 */
	private void flashKey()
	{
		flashing=true;
		repaint();
		serviceRepaints();
		try
		{
			Thread.sleep(20);
		}
		catch (Exception e){}
		flashing=false;
		repaint();
	}


	protected final void keyPressed(int keyCode)
	{
		System.gc();
		// When the device names key -20 as a select key, its soft and select codes are remapped
		// onto the codes the rest of the canvas expects.
		if (getKeyName(-20)!=null&&getKeyName(-20).startsWith("SELE"))
		{
			remapSelectKeys=false;
			switch (keyCode)
			{
				case -20: keyCode=-5; break;
				case -6: keyCode=-2; break;
				case -5: keyCode=-4; break;
				case -2: keyCode=-3; break;
				case -21: keyCode=-6; break;
				case -22: keyCode=-7; break;
				case -23: keyCode=-8; break;
			}
		}
		errorShown=false;
		switch (keyCode)
		{
			case '*':
				// The decimal point goes to the constants editor there, to the keypad only in
				// decimal, and is ignored in the precision editor or while a menu is open.
				if (MenuController.menuState!=0||screen==2) break;
				if (screen!=0)
					constantsPanel.addDecimal();
				else
				if (base==10) handler.addDecimal();
				break;
			case '#':
				if (MenuController.menuState==0&&screen==0)
				{
					// cycles through the four arithmetic operators
					if (cursor>=19&&cursor<=22)
						cursor=cursor<22?cursor+1:19;
					else
						cursor=19;
					flashKey();
					try
					{
						storeOperator(cursor-16);
					}
					catch (OutOfMemoryError e) { showError(); }
					catch (Exception ex) { showError(); }
					lastCursor=cursor;
					break;
				}
				if (MenuController.menuState==0&&screen==1) constantsPanel.toggleSign(10);
				break;
			// Key -10 works as an equals shortcut, moving the cursor to key 23.
			case -10:
				if (MenuController.menuState!=0||screen!=0) break;
				lastCursor=cursor=23;
				flashKey();
				try
				{
					storeResult();
				}
				catch (OutOfMemoryError e) { showError(); }
				catch (Exception ex) { showError(); }
				break;
			default:
				super.keyPressed(keyCode);
				break;
		}
		repaint();
	}


	/**
	 * Writes byte 0 as the scale and byte 1 as the grouping flag, then memory and the four
	 * registers; the store is not created, so a missing store or record 1 throws and the exception
	 * is swallowed.
	 */
	public final void saveState()
	{
		try
		{
			Main.recordStore=RecordStore.openRecordStore("Calculator2",false);
			ByteArrayOutputStream b=new ByteArrayOutputStream();
			b.write(ArbitraryDecimal.EPSILON.getScale());
			b.write(EntryPanel.grouping?1:0);
			memory.writeTo(b);
			for (int i=0;i<4;i++) registers[i].writeTo(b);
			byte data[]=b.toByteArray();
			Main.recordStore.setRecord(1,data,0,data.length);
			b.close();
			Main.recordStore.closeRecordStore();
		}
		catch (Exception e) {}
	}


	/**
	 * Reads the layout written by saveState; each value's length is taken from the byte two past
	 * its start, times 4 plus 3. If b[4] is 2, the first register starts at 13. Any failure keeps
	 * the defaults.
	 */
	private void loadState()
	{
		byte b[];
		int h;
		try
		{
			Main.recordStore=RecordStore.openRecordStore("Calculator2",false);
			if ((b=Main.recordStore.getRecord(1))==null) { Main.recordStore.closeRecordStore(); return; }
			ArbitraryDecimal.setDefaultScale(b[0]);
			MenuController.checkedItems[2]=EntryPanel.grouping=b[1]!=0;
			memory=new ArbitraryDecimal(b,2);
			h=(b[4]<<2)+5;
			for (int i=0;i<4;i++)
			{
				registers[i]=new ArbitraryDecimal(b,h);
				h+=(b[h+2]<<2)+3;
			}
			Main.recordStore.closeRecordStore();
		}
		catch (Exception e) {}
	}
}
