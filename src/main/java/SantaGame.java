/*
 * Runs a small arcade game on a 128×128 full-screen canvas, driven by a thread in run() that calls
 * update(), repaints, then pads each frame to 100 ms. Key events are only queued by
 * keyPressed/keyReleased and are handled later in update(), so all state changes happen on the
 * game thread. The byte state picks the screen: states 0–3 alternate between paint and update to
 * show a splash while texts and resources load, then initGame builds the menu tree, sprites,
 * sounds and gift slots. During play, gifts fall into columns taken from spawnPool, Santa grabs up
 * to three into caughtGifts and releases them into nearby slots for points, and a falling bonus
 * sphere adds streak bonuses.
 */
import com.nokia.mid.ui.FullCanvas;

import dalbevex.FrameSprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SantaGame extends FullCanvas implements Runnable {

	/**
	 * Screen x and y for each of the four delivery slots; initGame copies row i into the ItemPool
	 * at index i, and slotMatches looks slots up by gift type, so row i is the slot for gift type
	 * i.
	 */
	public static final int[][] slotPositions = {{31,73}, {92,70}, {168,72}, {212,64}};

	//COMMON VARIABLES
	private long frameTime, frameStart, tick, nextSphereTime, nextGiftTime, comboUntil, popupTime, levelEndTime, idleTicks, animClock;
	private Random random;
	private MultiTapInput nameEntry;
	String[] texts;
	private FrameSprite santaSprite=null, sphereSprite;
	private FrameSprite giftSprite=null;
	private final GameMIDlet midlet;
	private int santaY, scrollX, santaX, santaFrame, moveDir, initialScrollX, offsetY;
	private int score,multiplier, level, collected, quota, sphereX, sphereY, streak, worldWidth, giftCount;
	private HighScores  scoreBoard;
	private MenuRenderer menu;
	private SaveData recordStore;
	SoundManager sound;
	/**
	 * spawnPool holds the free column indexes as Integers, fallingGifts the gifts in the air or
	 * landed, caughtGifts Santa's stack (last element is the top), slots one ItemPool per type,
	 * and popups the score amounts waiting to be shown.
	 */
	private Vector spawnPool, fallingGifts, caughtGifts, slots, popups;
	private byte state, painted; //0-3 startup, 4 title, 5 menu, 6 playing, 7 paused, 8 time up, 9 all levels done, 10 quit prompt, 11 name entry, 12 high scores
	private Image screenImage, titleImage, hudImage, houseImage;
	Image snowImage;
	/**
	 * Set by press events and cleared by release events in update, so movement, grab and release
	 * repeat every tick while the key is held.
	 */
	private boolean leftHeld, rightHeld, releaseHeld, grabHeld;
	/**
	 * busy makes paint, update and the key handlers return at once while images load or text is
	 * re-wrapped, so no frame uses half-built data.
	 */
	boolean busy, exitRequested, paused;
	Snow snow;
	MenuItem rootMenu, currentMenu;

	//LOC VARIABLES
	private Vector keyQueue;
	Vector soundNames, lines;
	byte soundOn;
	/**
	 * Written first by saveData and compared first by loadData; a stored record with any other
	 * first byte is replaced by default scores.
	 */
	private byte saveVersion=13;
	Font font;
	/**
	 * visibleLines matches the seven rows drawText can show (y 23, 35, … 95); lineCount and
	 * scrollIndex describe the wrapped text in lines.
	 */
	int visibleLines, lineCount, scrollIndex;
	String lastText;
	/**
	 * Splits a word at its first '~' and adds a hyphen to the head, e.g. "snow~flake" gives
	 * {"snow-", "flake"}. With no '~' it returns {"~", text}, and callers test for the "~" head to
	 * know the word cannot be split.
	 */
	public final String[] splitAtTilde(int width, String text) {
		int i=0, pos=0; boolean tildeFound=false; String[] result=new String[2];
		for (i=0; i<text.length(); i++)
			if (text.charAt(i)=='~') { pos = i; tildeFound=true; break; }
		if (tildeFound) { result[0] = text.substring(0,pos) + "-";
			result[1] = text.substring(pos + 1, text.length() );
		} else { result[0]="~"; result[1] = text; };
		return result;
	}
	/**
	 * Appends the wrapped lines of a paragraph to lines and sets lineCount; it keeps a pending
	 * line in buffer and flushes it when the next word would not fit. A paragraph ending in '^'
	 * ends with an empty line, because the last-character branch then sees an empty part.
	 */
	public final void wrapText(int width, String paragraph) {
		String part, candidate, buffer="";
		int i=0,x=0;
		// Leaves a margin, and candidates must also be at most width-1 wide, so a 128-pixel clip
		// allows lines up to 119 pixels.
		width -= 8;
		//'^' forces a line break, ' ' separates words
		for (i=0; i<paragraph.length(); i++) {
			// A forced break: the buffer plus this word is emitted if it fits; otherwise the
			// buffer goes on its own line and the word follows, split at its '~' first if it alone
			// is too wide.
			if (paragraph.charAt(i)=='^') { part = paragraph.substring(x,i);
				if (buffer=="") candidate= part; else candidate = buffer + " " + part;
				if (font.substringWidth(candidate, 0, candidate.length() )<=width-1) lines.addElement(new String(candidate)); else {//does not fit
					lines.addElement(new String(buffer));
					if (font.substringWidth(part, 0,                 part.length() )>width-1) { //Shorten part?
						String[] split = splitAtTilde(width, part); if (!split[0].equals("~"))
							lines.addElement(new String(split[0])); part=split[1]; }
					lines.addElement(new String(part));
				}
				buffer=""; x=i+1; };
			// At a space the word joins the buffer when the result fits; otherwise the buffer is
			// emitted and the word starts the next line.
			if (paragraph.charAt(i)==' ') { part = paragraph.substring(x,i); if (buffer=="") candidate= part; else candidate = buffer + " " + part;
				if (font.substringWidth(candidate, 0, candidate.length() )>width-1) {
                    // Only the first '~' in the buffer is dropped before it is emitted, so a split
                    // mark inside a word that did not need splitting is not drawn.
                    int j; for (j=0; j<buffer.length(); j++)
						if (buffer.charAt(j) == '~') { buffer = buffer.substring(0, j) + buffer.substring(j+1, buffer.length());
						break; }
					lines.addElement(new String(buffer)); //line full, start a new one
					if (font.substringWidth(part, 0,                 part.length() )>width-1) { //Shorten part?
						String[] split = splitAtTilde(width, part); if (!split[0].equals("~"))
							lines.addElement(new String(split[0])); part=split[1]; }
					buffer=part;
				} else buffer= candidate;
				x=i+1;}
			// The final word runs to the last character, so the substring ends at i+1 rather than
			// i.
			if (paragraph.length()-1==i) { part = paragraph.substring(x,i+1);
				if (buffer=="") candidate= part; else candidate = buffer + " " + part;
				if (font.substringWidth(candidate, 0, candidate.length() )<=width-1) {
					// The loop is bounded by the buffer's length, so it only removes a '~' from
					// the part of candidate that came from buffer.
					int j = 0; for (j=0; j<buffer.length(); j++)
						if (candidate.charAt(j)=='~') { candidate = candidate.substring(0,j) + candidate.substring(j + 1, candidate.length() );
							break; };
					lines.addElement(new String(candidate));
				}
				else { lines.addElement(new String(buffer));
					//Shorten part?
					if (font.substringWidth(part, 0,                 part.length() )>width-1) {
						String[] split = splitAtTilde(width, part);
						if (!split[0].equals("~")) lines.addElement(new String(split[0]));
						part=split[1];
					}
					lines.addElement(new String(part));
				}
			}
		}; //Next
		lineCount=lines.size();
	}
	/**
	 * Draws text, possibly several pages long, at y with 12-pixel rows, starting scrollIndex rows
	 * down; update changes scrollIndex on the help and about screens.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
	    try {
			// MANAGE PAGING
			if (!text.equals(lastText)) { busy = true; scrollIndex=0; lineCount=0; lines.removeAllElements();
				if (lines.size()==0) wrapText(g.getClipWidth(), text); lastText=text;
				System.gc(); busy=false; }
			String line; int i=0;
			// DRAW PARTS
			int by = y-scrollIndex*12;
			if (lines==null || lineCount==0 || busy) return;
			try {
				for (i=0; i<lineCount;i++) { line = (String) lines.elementAt(i); //Next line, draw
					if (by>=23 && by <= 103) {
						drawShadowText(g,line,x,by,anchor,color);}
					by+=12; } //Next y in screen, size y
			} catch (Exception e) { }
			// The division is only reached when lineCount exceeds visibleLines, so its divisor is
			// at least 1.
			if (lineCount>visibleLines) {
				// Scroll bar
				g.setColor(0xffffff); g.drawLine(124,29,124,109);
				// The thumb runs 80 pixels down the bar; e.g. with 10 lines, 7 visible and
				// scrollIndex 3 it sits at 29+80·3/3-2 = 107.
				g.fillRect(122,29+80*scrollIndex /(lineCount-visibleLines) - 2, 5,5); }
		} catch (Exception exception) {};
	}
	/**
	 * Draws a black copy one pixel down and right, then the text in color on top, so it stays
	 * readable over the snow and images.
	 */
	public static final void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(0,0,0); g.drawString(text,x+1,y+1,anchor);
		g.setColor(color); g.drawString(text,x,y,anchor);
	} SantaGame(final GameMIDlet midlet) { keyQueue = new Vector(); texts = new String[0];
		sphereX = -10; multiplier = 1; painted = 1; visibleLines = 7;
		lines = new Vector(); lastText = ""; soundOn = 1; soundNames = new Vector(); state=0;
		this.midlet = midlet; font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	} //Mapkey
	/**
	 * Turns keypad digits into the same codes as the direction keys (-1 up, -2 down, -3 left, -4
	 * right) and the soft keys (-6, -7), and -5 into -7. While busy, codes pass through unchanged.
	 */
	public final int mapKey(int code) {
	    if (busy) return code;
		// Global key mapping: digits act as directions and soft keys, except during name entry
		if (this.state!=11) {
			if (code == '1') code = -6;
			if (code == '2') code = -1;
			if (code == '3') code = -7;
			if (code == '4') code = -3;
			if (code == '5') code = -7;
			if (code == '6') code = -4;
			if (code == '8') code = -2;
			if (code == -5) code = -7;
		}
		return code;
	}
	/**
	 * Must run after loadTexts, since the menu labels come from texts, and loadImages must come
	 * before giftCount and the ItemPools, which use worldWidth and giftSprite. resetGame runs
	 * last, after every Vector it clears has been created.
	 */
	public final void initGame() { this.state = 4; menu = new MenuRenderer(this);
		scoreBoard = new HighScores      (this,11,7,font,(byte)0xff);
		recordStore = new SaveData("WMS2004"); nameEntry = new MultiTapInput(7); sound = new SoundManager(true);
		random = new Random(); loadImages(); snow=new Snow(random);
		snow.init(snowImage, (byte) 0x40, 6553, 128, 128); loadData(recordStore);
		// Root entries get codes 1–6 and each gets a child screen coded 11–16; update and paint
		// act on menu.selected.code, e.g. 1 with -7 starts play, 12 toggles sound, 16 is the quit
		// prompt.
		rootMenu = menu.rootItem; rootMenu.header=null; rootMenu.footer=texts[8];
		rootMenu.addChild(1,(byte)1,texts[2]); rootMenu.addChild(2,(byte)1,texts[3]);
		rootMenu.addChild(3,(byte)1,texts[4]); rootMenu.addChild(4,(byte)1,texts[5]);
		rootMenu.addChild(5,(byte)1,texts[6]); rootMenu.addChild(6,(byte)1,texts[7]);
		menu.selected = (MenuItem) rootMenu.children.elementAt(0);
		currentMenu = (MenuItem) rootMenu.children.elementAt(0);
		currentMenu.header = null; currentMenu.footer = null; currentMenu.addChild(11,(byte)1,null);
		currentMenu = (MenuItem) currentMenu.children.elementAt(0);
		currentMenu.header = null; rootMenu.footer=texts[8]; currentMenu.addChild(111,(byte)1,null);
		currentMenu = (MenuItem) rootMenu.children.elementAt(1); //Setup menu item
		currentMenu.header = texts[9]; rootMenu.footer=texts[8]; currentMenu.addChild(12,(byte)1,null);
		currentMenu = (MenuItem) rootMenu.children.elementAt(2); //Setup menu item
		currentMenu.header = texts[9]; currentMenu.footer = null; currentMenu.addChild(13,(byte)1,null);
		currentMenu = (MenuItem) rootMenu.children.elementAt(3); //Setup menu item
		currentMenu.header = texts[9]; currentMenu.footer = null; currentMenu.addChild(14,(byte)1,null);
		currentMenu = (MenuItem) rootMenu.children.elementAt(4); //Setup menu item
		currentMenu.header = texts[9]; currentMenu.footer = null; currentMenu.addChild(15,(byte)1,null);
		currentMenu = (MenuItem) rootMenu.children.elementAt(5); //Setup menu item
		currentMenu.header = texts[10]; currentMenu.footer = texts[11];
		currentMenu.addChild(16,(byte)1,null); scoreBoard.setBounds(5, 4, 118,111);
		scoreBoard.setColumns(new int[] { -1,8,78 });
		// The playSound indices used in this class follow this load order: 0 theme (looped with
		// -1), 1 throw, 2 sphere, 3 level up, 4 time up, 5 all levels done, 6 pickup.
		soundNames.addElement(new String("theme.mid"));
		sound.loadSound("theme.mid", "audio/midi"); soundNames.addElement(new String("throw.mid"));
		sound.loadSound("throw.mid", "audio/midi"); soundNames.addElement(new String("sphere.mid"));
		sound.loadSound("sphere.mid", "audio/midi");
		soundNames.addElement(new String("levelup.mid"));
		sound.loadSound("levelup.mid", "audio/midi");
		soundNames.addElement(new String("timeout.mid"));
		sound.loadSound("timeout.mid", "audio/midi");
		soundNames.addElement(new String("complete.mid"));
		sound.loadSound("complete.mid", "audio/midi");
		soundNames.addElement(new String("pickup.mid"));
		sound.loadSound("pickup.mid", "audio/midi");
		// Gift columns are 20 pixels apart, so a 400-pixel-wide house image gives 20 columns.
		fallingGifts=new Vector(); giftCount = worldWidth/20;
		caughtGifts=new Vector(); slots = new Vector(); for (int i=0;i<4;i++) {
			ItemPool dp = new ItemPool (i, giftSprite.frameHeight);
			switch (i) { case 0: dp.slot = slotPositions[0][0];
				dp.baseY = slotPositions[0][1]; break;
				case 1: dp.slot = slotPositions[1][0];
					dp.baseY = slotPositions[1][1]; break;
				case 2: dp.slot = slotPositions[2][0];
					dp.baseY = slotPositions[2][1]; break;
				case 3: dp.slot = slotPositions[3][0]; dp.baseY =
						slotPositions[3][1]; break;
				default: break;
			} slots.addElement(dp);
		} spawnPool=new Vector();
		popups  = new Vector();
		// resetGame also puts Santa in the middle of the world and fills spawnPool with every
		// column.
		resetGame();
		if (soundOn==1) sound.playSound(0,-1);
	}
	private final Countdown spawnGift() {
		// Taking a column out of spawnPool keeps two falling gifts from sharing it; item.column
		// keeps the index so it can be returned. The modulo needs a non-empty pool.
		Countdown item=null; int idx = Math.abs(random.nextInt() )%spawnPool.size();
		int poolIdx = ((Integer) spawnPool.elementAt(idx)).intValue();
		spawnPool.removeElementAt(idx); int type=0; //Pick random gift, Add item
		// One gift in ten on average is type 5, which any slot accepts; the rest are the
		// slot-bound types 0–3.
		if (Math.abs(random.nextInt() ) % 10==0) type=5; else type=Math.abs(random.nextInt() )%4; item =new Countdown(86,2);
		// Columns start one frame width from the left edge and sit 20 pixels apart; with a
		// 16-pixel frame, column 3 has x = 16+60+8 = 84.
		item.x = giftSprite.frameWidth+poolIdx*20+(giftSprite.frameWidth>>1);
		item.y = 0;item.type=type;item.column = poolIdx; item.done=0;
		fallingGifts.addElement(item); return item;
	}
	/**
	 * The base amount is multiplied before it is added and queued, e.g. 10 at multiplier 2 adds 20
	 * and shows "+20".
	 */
	private final void addScore(long amount) { //Update score
		score+=amount*multiplier;
		//Start timed deletion?
		popups.addElement(new Long(amount*multiplier));
		// The first queued popup starts the timing clock; update later moves it along each time it
		// drops the head.
		if (popups.size()==1) popupTime = tick;
	}
	//INPUT PROCEDURES
	public final void keyPressed(final int code) {
		// While busy, key presses are dropped rather than queued.
		if (busy) return;
		int key = mapKey(code);
		// At most five unprocessed events are kept; presses beyond that are lost until update
		// drains the queue.
		if (keyQueue.size() < 5) {
			int[] value = {1, key}; keyQueue.addElement(value);
		}
	}
	public final void keyReleased(final int code) {
		if (busy) return;
		int key = mapKey(code);
		if (keyQueue.size() < 5) {
			int[] value = {2, key}; keyQueue.addElement(value);
		}
	}
	//LOAD SAVE DATA
	public final int loadData(SaveData lf) { lf.loadFromStore();
		// The version byte is read first; only a matching record is trusted to hold the sound flag
		// and score table in the order saveData writes them.
		if (lf.readByte()==saveVersion)
		{ soundOn = lf.readByte(); scoreBoard.load(lf); // music on/off
		} else { soundOn = 1;
			// With no usable record, the table gets eleven default entries and a fresh record is
			// written at once.
			scoreBoard.addScore("Santa", 10000);
			scoreBoard.addScore("Claus", 9000);
			scoreBoard.addScore("Rudolph", 8000);
			scoreBoard.addScore("Blitzen", 7000);
			scoreBoard.addScore("Donder", 6000);
			scoreBoard.addScore("Cupid", 5000);
			scoreBoard.addScore("Comet", 4000);
			scoreBoard.addScore("Vixen", 3000);
			scoreBoard.addScore("Prancer", 2000);
			scoreBoard.addScore("Dancer", 1000);
			scoreBoard.addScore("Dasher", 500); saveData(lf);
		} lf.save(); return lf.position;
	}
	//LOAD IMAGES, BOUNDS
	private final void loadImages() { busy = true;
		try {
			houseImage = Image.createImage("/houses.png");
			titleImage = Image.createImage("/title.png");
			hudImage= Image.createImage("/hud.png");
			snowImage= Image.createImage("/snow.png");
		} catch (IOException e) { e.printStackTrace(); }

		// The house image width defines the playfield: Santa's range, the gift column count and
		// the scroll limits.
		worldWidth = houseImage.getWidth();
		// The Santa sheet is cut into 6 columns and 3 rows; update uses frames 0–4 when walking
		// left and 10–14 when walking right.
		try { Image src = Image.createImage("/santa.png");
			santaSprite = new FrameSprite(src, 
					src.getWidth() / 6, 
					src.getHeight() / 3, 18);
			santaSprite.setLimitX(0, 0, 128, 100);
			santaY = 70;
		} catch (IOException e) { e.printStackTrace(); }
		try { Image src = Image.createImage("/gifts.png");
			// The gift sheet has 2 frames per row, type·2 and type·2+1, and drawGifts adds 1 when
			// a gift is active.
			giftSprite = new FrameSprite(src, 
					src.getWidth() / 2, 
					src.getHeight() / 4, 8);
			giftSprite.setLimitX(0, 0, 128, 100);
		} catch (IOException e) { e.printStackTrace(); }
		// Spheres come as one column of 4 frames; the frame picked in resetSphere is matched
		// against the types of the caught gifts for the bonus.
		try { Image src = Image.createImage("/spheres.png"); sphereSprite = new
			FrameSprite(src, 
					src.getWidth(), 
					src.getHeight() / 4, 4);
			sphereSprite.setLimitX(0, 0, 128, 100);
		} catch (IOException e) { e.printStackTrace(); } busy = false;
	} public final void loadTexts(DataInputStream dis)
	{ try {   //set them all
		// Stream layout: entry count, highest index, then count pairs of (index, UTF string);
		// entries may come in any order and leave gaps.
		int count = dis.readInt(); //Max Idx
		int maximum = dis.readInt();
		// The array only grows, keeping existing strings, so a later file can add to or overwrite
		// an earlier one.
		if (maximum>texts.length-1) {
			String[] newTexts = new String[maximum+1];
			System.arraycopy(texts,0, newTexts, 0, texts.length);
			texts = newTexts; }
		int i = 0; for (i = 0; i<count; i++) { int idx = dis.readInt();
			texts[idx] = dis.readUTF(); }
		dis.close();
	} catch (Exception e) { } } public final void paint(Graphics g) {
		// painted tells the run loop this frame is done; it is set even on early returns so the
		// loop does not wait the full 50 ms.
		if (busy) { painted=1; return; } g.setFont(font); g.setClip(0,0,128,128); //1st paint
		// State 0 paints a blue screen and hands over to update (state 1), which loads texts and
		// the splash; state 2 shows the splash and sets 3 so the next update runs initGame.
		if (state==0)
		{ state = 1; g.setColor(0x03079c); g.fillRect(0,0,128,128);
			painted=1; return; }
		if (state==2) { state = 3; g.drawImage(screenImage, 0, 0, 0);
			drawText(g, texts[0], 64, 64, 1|32, 0xffffff); painted=1; return; }
		// States 1 and 3 wait for update to load; nothing is drawn until initGame builds the menu.
		if (menu==null) { painted=1; return; }
		// animClock gains 100 per update, so the prompt shows while it is 0–700 within each 1500
		// and is hidden for 800–1400, about eight frames on and seven off.
		if (state==4) { g.drawImage(screenImage, 0, 0, 0);
			if (animClock%1500<750) drawText(g, texts[1], 64, 64, 1|32, 0xffffff); } //Blinking prompt
		if (state==5) { g.drawImage(screenImage, 0, 0, 0);
			if (menu.selected.code >= 1 && menu.selected.code <= 6) {g.drawImage(titleImage, 
					128-titleImage.getWidth() >> 1, 
							3, 0);
			}
			menu.paint(g); }
		// These sub-screens are chosen by the selected menu item rather than by state, and are
		// drawn after the menu background.
		if (menu.selected.code == 12) {
			drawShadowText(g,texts[3],64,10,1|32,0xffffff); g.drawLine(0,13,128,13);
			if (soundOn==0) drawShadowText(g,texts[20],64,64, 1|32, 0xffffff); else
			drawShadowText(g,texts[19],64,64, 1|32, 0xffffff); }

		if (menu.selected.code == 13) {
			drawShadowText(g,texts[4],64,10,1|32,0xffffff);
			g.drawLine(0,13,128,13); scoreBoard.paint(g);}

		if (menu.selected.code == 14) {
			drawShadowText(g,texts[5],64,10,1|32,0xffffff);
			g.drawLine(0,13,128,13);
			drawText(g,texts[17], 2, 23, 16|4, 0xffffff); }

		if (menu.selected.code == 15) { drawShadowText(
				g,texts[6],64,10,1|32,0xffffff); g.drawLine(0,13,128,13); 
				drawText(g, texts[18] + "www.giftgames.example^", 2, 23, 16|4, 0xffffff); } if (menu.selected.code == 16) {
							drawShadowText(g,texts[7],64,10,1|32,0xffffff);
							g.drawLine(0,13,128,13); drawText(g, texts[13], 64, 64, 1|32, 0xffffff);
						} if (state==6) { g.drawImage(houseImage, scrollX, offsetY + 0, 4 | 0x10);
								// Gifts already delivered to the slots
								Enumeration enu = slots.elements();
								while (enu.hasMoreElements()) { ItemPool pool = (ItemPool)enu.nextElement();
								drawGifts(g, pool.items); }
								// Santa, his stack and the falling gifts
								santaSprite.offsetX = scrollX + santaX - (santaSprite.frameWidth >> 1);
								santaSprite.offsetY = offsetY + santaY; santaSprite.draw(g); drawGifts(g, caughtGifts);
								// sphereX of -10 means no sphere is falling.
								drawGifts(g, fallingGifts); if (sphereX>-10) { sphereSprite.offsetX =
						scrollX + sphereX - (sphereSprite.frameWidth >> 1); sphereSprite.offsetY =
							offsetY + sphereY - (sphereSprite.frameWidth >> 1); sphereSprite.draw(g);
					}
					// Draw the HUD
					g.drawImage(hudImage, 0, 128, 0x24);

					g.setColor(0xffffff);
					// 0x14 is TOP|LEFT, and the HUD rows at 104 and 116 lie in the bottom strip
					// the hud image covers.
					g.drawString("" + score, 2, 104, 0x14);
					// Latest score popup
					if (popups.size()>0) {
						// A new popup waits more than 2 ticks before it shows, and update removes
						// it after more than 10.
						if (tick-popupTime>2) {
							long number = ((Long) popups.elementAt(0)).longValue();
							g.drawString("+" + number, 2, 116, 0x14);
						}
					}
					// Remaining time, blinks when low
					long timeLeft = (levelEndTime-tick)/10;
					if (timeLeft>10 || tick%10>3) g.drawString("" + timeLeft,
							64, 104, 1 |  0x10
					);
					// The multiplier blinks every frame when shown, since it is only drawn for
					// tick%10 from 5 to 9.
					if (multiplier>1) { if (tick%10>4)
						g.drawString("x" + multiplier, 64, 116, 1 |  0x10); }
					// Show the level number and the current quota
					if (idleTicks>50 || (tick+1)%10>3) g.drawString("" + (level+1) + ". " +
							texts[28] + " ",
							128, 104, 8 |  0x10
					);
					// The trailing space keeps the right-anchored text off the screen edge.
					g.drawString("" + collected + "/" + quota + " ",
							128, 116, 8 |  0x10);
		}

		// States 7–10 show the frozen house scene with a message and soft-key labels; the labels
		// match the keys update handles on release in each state.
		if (state==7) { g.drawImage(houseImage, scrollX, offsetY + 0, 4 | 0x10); g.drawImage(hudImage, 0, 128, 36);
				drawShadowText(g,texts[12],64,50,1|0x10,0xffffff);
				drawShadowText(g,texts[16],2,116,4|0x10,0xffffff);
				drawShadowText(g,texts[7],126,116,8|0x10,0xffffff); }
		if (state==8) { g.drawImage(houseImage, scrollX, offsetY + 0, 4 | 0x10);
			g.drawImage(hudImage, 0, 128, 36);
			drawShadowText(g,texts[14],64,50,1|0x10,0xffffff);
			drawShadowText(g,texts[16],126,116,8|0x10,0xffffff); }
		if (state==9) { g.drawImage(houseImage, scrollX, offsetY + 0, 4 | 0x10);
			g.drawImage(hudImage, 0, 128, 36);
			drawShadowText(g,texts[15],64,50,1|0x10,0xffffff);
			drawShadowText(g,texts[16],126,116,8|0x10,0xffffff); }
		if (state==10) { g.drawImage(houseImage, scrollX, offsetY + 0, 4 | 0x10);
			g.drawImage(hudImage, 0, 128, 36);
			drawShadowText(g,texts[13],64,64,1|32,0xffffff);
			drawShadowText(g,texts[10],2,116,4|0x10,0xffffff);
			drawShadowText(g,texts[11],126,116,8|0x10,0xffffff); }
		// Name entry
		if (state==11) { g.drawImage(screenImage, 0, 0, 0);
			// The prompt is wrapped by drawText, so long translations still fit.
			drawText(g, texts[23], 64, 23, 1 |  0x10, 0xffffff);
			g.setColor(0xffffff);
			g.fillRect(30, 65, 68, 12);
			nameEntry.draw(g, 32, 67, 0x00);
			// The soft-key label boxes are sized from the label's pixel width plus 4, so they grow
			// with the text.
			String left = texts[24]; int wL = font.substringWidth(left, 0, left.length() );
			g.setColor(0xffffff);
			g.drawRect(0,114,wL+4,13);
			drawShadowText(g, left, (wL+4)/2+1, 117, 1 |  0x10, 0xffffff);
			String right = texts[25]; int wR = font.substringWidth(right, 0, right.length() );
			g.setColor(0xffffff);
			g.drawRect(128-wR-4-1,114,wR+4,13);
			drawShadowText(g,right,128-(wR+4)/2-1,117, 1 |  0x10, 0xffffff); }
		if (state==12) { g.drawImage(screenImage, 0, 0, 0);
			drawShadowText(g,texts[4],64,10,1|32,0xffffff);
			g.drawLine(0,13,128,13);
			scoreBoard.paint(g);
			String left = texts[26]; int wL = font.substringWidth(left, 0, left.length() );
			g.setColor(0xffffff);
			g.drawRect(0,114,wL+4,13);
			drawShadowText(g, left, (wL+4)/2+1, 117, 1 |  0x10, 0xffffff); }

		// Snow is drawn last, over every screen.
		if (state==4 || state == 5 || state==11 || state==12) { g.setClip(0,0,128,128);
			snow.render(g,0,0,0); }
		// During play the clip stops at y 100 so snow stays off the HUD, and the snow moves with
		// scrollX like the world.
		if (state>=6 && state<=10) { g.setClip(0,0,128,100); snow.render(g,0,0,-scrollX); }
	} private final void drawGifts(Graphics graphics, Vector gifts) { Enumeration enu =
			gifts.elements();
	while (enu.hasMoreElements()) { Countdown item = (Countdown)enu.nextElement();
	// Gifts whose frame lies fully off screen are skipped.
	giftSprite.offsetX = scrollX+item.x-(giftSprite.frameWidth>>1);
	if (giftSprite.offsetX>=-giftSprite.frameWidth && giftSprite.offsetX<
			128+(giftSprite.frameWidth>>1))
	{ giftSprite.offsetY = offsetY+item.y; giftSprite.offsetY += item.phase;
	// Types 0–3 use a fixed frame; higher types cycle through the four frame pairs with tick.
	if (item.type<4) { giftSprite.frame = item.type*2; } else {
		giftSprite.frame = (int) (tick%4)*2; } //types 0-3 fixed, others animated
	// phase both lowers the gift and crops it, so a sinking gift seems to disappear into the
	// ground. stackGift moves a gift from the falling list onto Santa's stack.
	if (item.active) giftSprite.frame++; giftSprite.drawCropped(graphics, item.phase); } } } private final void stackGift(Countdown item) {
		item.phase=0; //Add to stack, remove
		caughtGifts.addElement(item); fallingGifts.removeElement(item); //and from falling
		// Returning the column lets spawnGift use it again.
		spawnPool.addElement(new Integer(item.column)); //Re-recycle location
		addScore(5); if (soundOn==1) sound.playSound(6,1); } //Play sound
	/**
	 * Clears the round and the slot pools and starts level 0; it does not reset score, which its
	 * caller in update does.
	 */
	private final void resetGame()
	{ leftHeld = false; rightHeld = false; releaseHeld = false; grabHeld=false;
		fallingGifts.removeAllElements(); caughtGifts.removeAllElements();
		Enumeration enu = slots.elements(); while (enu.hasMoreElements()) { ItemPool s =
		(ItemPool) enu.nextElement(); s.clear(); /*Reset slot*/ }
		level = 0; tick = 0; multiplier=1; streak=0; sphereX=-10; resetSphere(); collected = 0;
		nextGiftTime = 0; santaX = worldWidth >> 1; spawnPool.removeAllElements();
		// Every column from 0 to giftCount-1 starts free.
		for(int i=0; i<giftCount; i++) spawnPool.addElement(new Integer(i));
		// Centers the view on the middle of the world; a 400-pixel world gives scrollX = -200+64 =
		// -136.
		popups.removeAllElements(); initialScrollX = -(worldWidth >> 1) + 64; scrollX =
		initialScrollX; startLevel(0); }
	/**
	 * Each pass runs one game step, asks for a repaint, waits up to 50 ms for paint to set
	 * painted, then sleeps so the frame lasts at least 100 ms; a 30 ms frame sleeps 70 ms.
	 */
	public final void run() { while (midlet.running) {
		frameStart = System.currentTimeMillis(); painted = 0; update(); repaint();
		serviceRepaints(); while (painted == 0) { Thread.yield();
			if (System.currentTimeMillis() - frameStart > 50L) break;
		}
		try { frameTime = System.currentTimeMillis() - frameStart;
			// Frames over 100 ms are not made up; the game just slows down.
			if (frameTime < 100L) Thread.sleep(100L - frameTime); //sleep
		} catch (Exception e) {} if (exitRequested) midlet.exit(); } midlet.notifyDestroyed();
		// resetSphere sets the next sphere 50–99 ticks ahead and gives it a random one of the four
		// frames.
		midlet.destroyApp(true); } private final void resetSphere()
	{ nextSphereTime = 50 + tick + Math.abs(random.nextInt() )%50;
		// saveData writes the version, the sound flag and the score table, in the order loadData
		// reads them back.
		sphereSprite.frame = Math.abs(random.nextInt() )%4; } public final int saveData(SaveData lf)
	{ lf.openForWrite();
		lf.writeByte(saveVersion);
		lf.writeByte(soundOn);
		scoreBoard.save(lf);
		lf.save(); return lf.position; }
	/**
	 * Finds a landed gift (done == 1) within 10 pixels of the given x; if several match, the last
	 * in list order is returned, not the nearest.
	 */
	private final Countdown findGiftAt(int index) {
	Countdown item= null; int distance = 0; Enumeration enu = fallingGifts.elements(); Countdown gift;
	while (enu.hasMoreElements()) { gift = (Countdown)enu.nextElement();
		if (gift.done==1) { if ((distance=Math.abs(gift.x-index))<9999) { if
			(distance<10) item = gift; } } } return item; } //No more than 10 pixels away
	/**
	 * Finds any slot within 35 pixels of x; the fourth slot is measured from its x plus half a
	 * gift width. Later slots override earlier ones.
	 */
	private final ItemPool findSlot(int index) {
	ItemPool item=null; int distance=0; int j = 0;
	Enumeration enu = slots.elements(); ItemPool pool; while (enu.hasMoreElements()) {
		pool = (ItemPool) enu.nextElement(); if (j<3) distance = Math.abs(pool.slot-index);
		else distance = Math.abs(pool.slot+(giftSprite.frameWidth>>1)-index); if (distance<9999) { // safety
			if (distance < 35) item = pool;
		} j++; } return item; } //Max 35 pixels away
	/**
	 * Slot-bound gifts (types 0–3) may only go to their own slot, and only within 35 pixels.
	 */
	private final ItemPool slotMatches(final int index, Countdown item) { ItemPool slot =
		(ItemPool) slots.elementAt(item.type); //Slot reserved for this gift type
		if (Math.abs(slot.slot-index)<35) { return slot; } return null; } //match
	/**
	 * Counts the stacked gifts of a type; used with the caught sphere's frame for its bonus.
	 */
	private final int countType(int idx) { int amount=0; Countdown item;
		Enumeration enu = caughtGifts.elements();
		while (enu.hasMoreElements()) { item = (Countdown)enu.nextElement();
			if (item.type == idx) ++amount; }
		return amount; }
	/**
	 * The quota is three gifts per level number, so level 0 needs 3 and level 23 needs 72. Each
	 * level runs 600 ticks from now, and idleTicks restarts the level-label blink.
	 */
	private final void startLevel(int levelNumber) {
		level = levelNumber; quota = (level+1)*3;
		levelEndTime = tick+600; idleTicks=0; }
	//GAME STEP: KEYS, STATE CHANGES, MOVEMENT
	private final void update() {
		if (busy) return;
		// animClock only drives blinking; it stops while paused.
		if (!paused) animClock += 100;
		// Only the events queued before this loop are handled, even if more arrive while it runs.
		int size = keyQueue.size();
		for (int i=0; i<size; i++) {
			int[] event = (int[]) keyQueue.firstElement();
			if (event[0]==1) { //pressed
				int key = event[1];
				// Any key leaves the title screen; key is cleared so the same press does not also
				// move the menu.
				if (state==4) { state = 5; key = 0;
					try { screenImage = null; screenImage = Image.createImage("/menu.png"); }
					catch (Exception e) { e.printStackTrace(); } }
				// score is cleared after resetGame, which leaves it alone.
				if (menu.selected.code==1 && state==5 && key==-7) {
					if (soundOn==1) sound.stop();
					state = 6; resetGame(); score = 0; }
				// Toggling sound saves at once, so the setting survives a restart.
				if (menu.selected.code==12 && key==-7) { key = 0;
					if (soundOn==1) { soundOn = 0; sound.stop(); } else { soundOn = 1; sound.playSound(0,-1); }
					saveData(recordStore); }
				// Opening high scores from the menu starts the table at its top; 504 does the same
				// for the help and about texts.
				if (menu.selected.code==3 && key==-7) scoreBoard.scroll = 0;
				if (menu.selected.code==13 || state==12) {
					if (key==-1) scoreBoard.scroll(0);
					if (key==-2) scoreBoard.scroll(1); }
				if ((menu.selected.code==4 || menu.selected.code==5) && key==-7) scrollIndex = 0;
				if (menu.selected.code==14 || menu.selected.code==15) {
					// Scrolling wraps: up on the first page jumps to the last, and down on the
					// last jumps to the top; a text that fits one page stays in place.
					if (key==-1) { if (lineCount>visibleLines && scrollIndex>0) scrollIndex--; else if (lineCount>visibleLines) scrollIndex = lineCount-visibleLines; }
					if (key==-2) { if (lineCount>visibleLines && scrollIndex+visibleLines<lineCount) scrollIndex++; else scrollIndex = 0; } }
				// Confirming the quit prompt stops sound and asks the run loop to exit; returning
				// here leaves the rest of the queue unprocessed.
				if (key==-6 && menu.selected.code==16) {
					if (soundOn==1) sound.stop();
					exitRequested = true; return; }
				if (key==-7 && menu.selected.code==16) { menu.selected = menu.selected.parent; key = 0; }
				if (state==5) {
					if (key==-1) menu.handleKey((byte)-1);
					if (key==-2) menu.handleKey((byte)-2);
					if (key==-3) menu.handleKey((byte)-3);
					if (key==-4) menu.handleKey((byte)-4);
					if (key==-6) menu.handleKey((byte)-6);
					if (key==-7) menu.handleKey((byte)-7); }
				// In play, presses only set held flags; the actions happen in the per-tick code
				// below.
				if (state==6) { switch (key) {
					case -4: rightHeld = true; break;
					case -3: leftHeld = true; break;
					case -2: grabHeld = true; break;
					case -1: releaseHeld = true; break;
					default: break; } }
			}
			if (event[0]==2) { //released
				int key = event[1];
				// Screen changes happen on release, so the press that led here is not acted on
				// again by the next screen.
				if (state>4) { switch (key) {
					case -7:
						if (state==7) { state = 10; break; }
						if (state==8) {
							// rankOf returning -1 means the score does not reach the table, so
							// name entry is skipped and play goes back to the menu.
							if (scoreBoard.rankOf(score)==-1) { state = 5; if (soundOn==1) sound.playSound(0,-1); break; }
							state = 11; scoreBoard.scroll = 0; break; }
						if (state==9) {
							if (scoreBoard.rankOf(score)==-1) { state = 5; if (soundOn==1) sound.playSound(0,-1); break; }
							scoreBoard.scroll = 0; state = 11; break; }
						if (state==10) { state = 7; break; }
						if (state==11) { scoreBoard.addScore(nameEntry.text, score); saveData(recordStore); state = 12; }
						break;
					case -6:
						if (state==6) { state = 7; break; }
						if (state==7) { state = 6; break; }
						if (state==10) { state = 5; if (soundOn==1) sound.playSound(0,-1); break; }
						if (state==11) { nameEntry.backspace(); break; }
						if (state==12) { state = 5; if (soundOn==1) sound.playSound(0,-1); }
						break;
					case -4: rightHeld = false; break;
					case -3: leftHeld = false; break;
					case -2: grabHeld = false; break;
					case -1: releaseHeld = false; break;
					default: break; } }
				// Every release during name entry also reaches the multi-tap input, including a -6
				// that has just backspaced; a -7 that saved the name has already set state 12 and
				// is not passed on.
				if (state==11) nameEntry.handleKey(key);
			}
			// Events are consumed from the head in the order they arrived.
			keyQueue.removeElementAt(0);
		}
		// After loading, state 2 lets paint show the splash before initGame's slow work in state
		// 3.
		if (state==1) { state = 2;
			loadTexts(new DataInputStream(getClass().getResourceAsStream("/language.bin")));
			try { screenImage = Image.createImage("/splash.png"); } catch (Exception e) { e.printStackTrace(); } }
		if (state==3) initGame();
		if (state>=4) snow.advance(6500);
		if (state==6) {
			// Move Santa
			if (rightHeld && santaX<worldWidth) { santaX += 5; santaFrame = (santaFrame+1)%5; santaSprite.frame = 10+santaFrame; moveDir = 2; }
			if (leftHeld && santaX>0) { santaX -= 5; santaFrame = (santaFrame+1)%5; santaSprite.frame = santaFrame; moveDir = 1; }
			// Grab a landed gift, at most 3 in the stack
			Countdown item;
			// Only landed gifts can be grabbed, and the stack holds at most three.
			if (grabHeld && caughtGifts.size()<3 && (item = findGiftAt(santaX))!=null) {
				if (item.phase<=2) stackGift(item); else {
					// Each tick with grab held moves its time 4 ticks later, so the gift's age
					// drops by 3 per tick and it rises back up; once its time passes tick, it is
					// stacked unsunk.
					item.time += 4;
					if (item.time>tick) { item.phase = 0; item.time = tick; stackGift(item); } } }
			// The time-up check comes first, so once time runs out no gift can be delivered that
			// tick.
			if (tick>=levelEndTime) { state = 8; if (soundOn==1) sound.playSound(4,1); }
			else if (releaseHeld && !caughtGifts.isEmpty()) {
				// Drop the top gift into a nearby slot
				Countdown top = (Countdown) caughtGifts.lastElement();
				ItemPool pool;
				// Types 0–3 must reach their own slot; other types go to any slot in range.
				if (top.type<4) pool = slotMatches(santaX, top); else pool = findSlot(santaX);
				int delivered;
				// A zero result from deliver leaves the gift on the stack.
				if (pool!=null && (delivered = pool.deliver(top, tick))!=0) {
					caughtGifts.removeElement(top);
					addScore(delivered*10);
					collected += delivered;
					// Each delivery counting more than 3 raises the multiplier; the first combo
					// opens a 100-tick window and each later one extends it by 100.
					if (delivered>3) { multiplier++; if (multiplier==2) comboUntil = tick+100; else comboUntil += 100; }
					if (soundOn==1) sound.playSound(1,1);
					boolean finished = false;
					// A large delivery can finish more than one level, since the leftover is
					// carried over; e.g. 4 gifts at quota 3 leaves 1 toward level 1's quota of 6.
					while (collected>=quota && !finished) {
						collected -= quota;
						// The time bonus is twice the displayed seconds left: 200 ticks left gives
						// 20, so 40 points before the multiplier.
						if (level<23) { level++; addScore(2L*((levelEndTime-tick)/10)); startLevel(level);
							if (soundOn==1) sound.playSound(3,1); continue; }
						finished = true; }
					if (finished) { state = 9; addScore(2000); if (soundOn==1) sound.playSound(5,1); }
				} }
			// The multiplier drops back to 1 once the combo window has passed.
			if (multiplier>1 && tick>comboUntil) multiplier = 1;
			// Bonus sphere
			if (sphereX==-10) { if (tick>nextSphereTime) {
				// The sphere appears at least one Santa width from either end of the world and
				// starts above the screen.
				sphereX = santaSprite.frameWidth + Math.abs(random.nextInt())%(worldWidth-2*santaSprite.frameWidth); sphereY = -10; } }
			else if (sphereY<85) { sphereY += 2;
				// It falls 2 pixels per tick until y 85 and is caught when it is within a third of
				// Santa's width and inside his sprite's height.
				if (Math.abs(santaX-sphereX)<santaSprite.frameWidth/3 && sphereY>=santaY && sphereY<santaY+santaSprite.frameHeight) {
					// streak counts spheres caught in a row; a sphere that falls past 85 resets it
					// to 0, so the third in a row gives 300.
					streak++;
					int sameType;
					// Each stacked gift whose type matches the sphere's frame adds 200 more.
					if ((sameType = countType(sphereSprite.frame))>0) addScore(200*sameType);
					addScore(100*streak);
					resetSphere(); sphereX = -10;
					if (soundOn==1) sound.playSound(2,1); } }
			else { resetSphere(); sphereX = -10; streak = 0; }
			// The shown popup is removed after more than 10 ticks, and the clock restarts for the
			// next one.
			if (popups.size()!=0 && tick-popupTime>10) { popupTime = tick; popups.removeElementAt(0); }
			// Scroll to keep Santa near the centre
			if (santaSprite.offsetX+(santaSprite.frameWidth>>1)>74) scrollX -= 10;
			if (santaSprite.offsetX+(santaSprite.frameWidth>>1)<54) scrollX += 10;
			// The scroll is clamped so the house image always covers the 128-pixel screen.
			if (scrollX>0) scrollX = 0;
			if (scrollX<-houseImage.getWidth()+128) scrollX = -houseImage.getWidth()+128;
			// Stack caught gifts above Santa
			if (!caughtGifts.isEmpty()) { int n = 0; Enumeration stack = caughtGifts.elements();
				while (stack.hasMoreElements()) { Countdown gift = (Countdown) stack.nextElement(); gift.x = santaX;
					// The stack leans 9 pixels toward the last direction of movement.
					if (moveDir==1) gift.x -= 9;
					if (moveDir==2) gift.x += 9;
					// Gifts overlap by a third of their height; with a 12-pixel frame each is 8
					// pixels above the one below.
					gift.y = santaY+(santaSprite.frameHeight>>1)-giftSprite.frameHeight-n*giftSprite.frameHeight*2/3;
					n++; } }
			// Landed gifts sink away and free their spawn position
			// Walked from the end, so removing a gift skips none of the others
			for (int i = fallingGifts.size()-1; i>=0; i--) { Countdown gift = (Countdown) fallingGifts.elementAt(i); gift.update(tick);
				long age;
				// Landed gifts stay for 30 ticks, sink over the next 20, and are removed with
				// their column freed after 50.
				if (gift.done==1 && (age = tick-gift.time)>30) {
					if (age>50) { fallingGifts.removeElement(gift); spawnPool.addElement(new Integer(gift.column)); continue; }
					// phase grows from 0 to a full frame height; with a 12-pixel frame at age 40
					// it is 12·10/20 = 6.
					gift.phase = (int) (giftSprite.frameHeight*(age-30)/20); } }
			Enumeration pools = slots.elements();
			while (pools.hasMoreElements()) ((ItemPool) pools.nextElement()).update(tick);
			// At most seven gifts are in the air or on the ground at once.
			if (tick-nextGiftTime>10) { if (fallingGifts.size()<7) spawnGift();
				// Subtracting 0–4 puts the next spawn 7 to 11 ticks later.
				nextGiftTime = tick-Math.abs(random.nextInt())%5; }
			// tick only advances during play, so pausing and the other screens stop the level
			// timer, the combo window and gift sinking.
			tick++; idleTicks++; animClock++;
			return;
		}
	} }
