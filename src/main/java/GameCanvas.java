/*
 * Runs a side-scrolling tile platformer on a full-screen canvas. A worker thread, started by
 * start(), loads a level and then loops: it reads keys, checks for the level's end and calls tick
 * about every 99 ms, which moves units, steers the camera, repaints and advances shots, jumps and
 * timed states. All entities live in int tables with one column per slot and one row per property
 * (units, shots, particles); slot 0 is the player's and enemies start at slot 1, so most methods
 * take a slot index and work on those rows directly. Level bytes are cut from a packed resource
 * and stamped into a tile-code map as object blocks, and groundAt turns the cells' ground heights
 * into a standing height. paint layers the loading bar, game view, in-game menu and end screens by
 * shared flags; while the MenuScreen is active, keys and painting go to it and the loop reloads
 * the level once it closes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends FullCanvas implements Runnable
{
	int screenHeight;
	int halfHeight;
	int quarterHeight;
	int menuKey;
	int screenWidth;
	int halfWidth;
	int unitDataOffset;
	/**
	 * Text tables read in run(): row 2 holds the in-game menu labels, row 3 the end-of-level
	 * captions and row 11 the two menu hint strings.
	 */
	static String[][] texts;
	Image arrowImage;
	int endBlue;
	/**
	 * While true, images stay cached across levels and menu visits, and markUsedTiles and
	 * markUsedUnits return at once, so every tile and unit sheet is loaded.
	 */
	static boolean keepImages = true;
	boolean exitReached;
	boolean noExitTile;
	int startBlue;
	boolean doubleBuffered;
	boolean crossOutline;
	boolean spareFlag;
	int spareCount;
	boolean outlineText;
	boolean fastBlink;
	/**
	 * Six rows per tile index, filled by loadTileClips: 0 and 1 are the unsigned source x and y in
	 * the sheet, 2 and 3 the width and height, 4 and 5 the drawing offset added to the cell
	 * position.
	 */
	byte[][] tileClips;
	boolean running;
	int menuItemCount;
	long fastBlinkTime;
	int randomCounter;
	int menuSelection;
	boolean menuOpen;
	boolean menuDirty;
	/**
	 * Clip records for 15 frames per unit type, in type order: rows 0-3 give the source rectangle,
	 * row 4 the horizontal offset from the unit's centre and row 5 the offset of the frame's
	 * bottom edge.
	 */
	byte[][] unitClips;
	int menuWidth;
	int menuMinWidth;
	Image decorImage;
	int hitDamage;
	/**
	 * Detail 0 fills a flat colour and prerenders tiles opaque, 1 builds a gradient, 2 loads a
	 * background image. maxDetailLevel caps it and drops by one when the image fails to load.
	 */
	static byte detailLevel;
	static byte maxDetailLevel = 2;
	int scrollSlack;
	boolean clampCameraY;
	long spareTime;
	/**
	 * Created as a 1x1 image on the first end-of-level frame. Its presence marks the end screen as
	 * set up, and resetLevel clears it.
	 */
	Image endMarker;
	int labelBlue;
	int labelGreen;
	int labelRed;
	boolean quitting;
	boolean levelEnded = false;
	boolean endTransitionDone = false;
	boolean endPromptShown = false;
	int spareStep;
	boolean firstEndFrame;
	int stripeOffset;
	int labelY;
	long healthChangeTime;
	int lastHealth;
	Image footerImage;
	static int[] alphaBuffer;
	int bgBlue;
	int bgGreen;
	int bgRed;
	int lastProgress;
	boolean gameCompleted;
	int viewHeight;
	boolean playing;
	int endGreen;
	static boolean freeMove;
	static boolean invincible;
	static boolean spareStaticFlag;
	int startGreen;
	static boolean lowDetail;
	Image progressImage;
	Image progressImage2;
	boolean showBlinkFrame;
	boolean playerBlinking;
	int fallState;
	boolean singlePress;
	boolean repeatPress;
	/**
	 * Divisor applied to the camera position when drawing the background, so the background
	 * scrolls this many times slower than the map.
	 */
	int parallax;
	int currentKey;
	int deathState;
	byte[] kills;
	int framesPerUnit;
	int unitTypes;
	int totalFrames;
	int frameSlots;
	boolean keyHandled;
	boolean releasePending;
	int unitSlots;
	static byte spareByte;
	int objectCount;
	int tileCount;
	int teleportCount;
	byte spareTile;
	static int musicSound;
	int secondSheetStart;
	/**
	 * Counts passes through the last level since the game was last completed; each one lowers the
	 * player's starting health by hitDamage.
	 */
	static byte replayCount;
	int loadProgress;
	int loadTotal;
	int barOutlineX;
	int barOutlineY;
	int barWidth;
	int barOutlineHeight;
	int barX;
	int barY;
	int barFill;
	int barHeight;
	static int spareSize;
	static int spareStaticCount;
	static int lastLevel;
	int loadedLevel;
	static boolean firstRun;
	int animTileA;
	int animTileAAlt;
	int animTileB;
	int animTileBAlt;
	/**
	 * Tile codes per [column][row]. Codes of 32 and above name tile images, and 0 is empty.
	 */
	byte[][] map;
	/**
	 * Ground value per cell. It is nonzero only for codes that have an entry in the height
	 * resource, and groundAt uses the value minus one as the surface depth within the cell.
	 */
	byte[][] groundMap;
	/**
	 * One 699-byte level record. Bytes 0 and 1 are the last column and row; byte 2 is the particle
	 * density, and its bit 0 picks the background image. Bytes 3-8 are the gradient start and end
	 * RGB. From byte 9 come 30 unit triples, then the object triples.
	 */
	byte[] levelData;
	// rows: 0 type, 1 x, 2 y, 3 jump step, 4 facing left, 5 state, 6 dx, 7 dy, 8/9 previous x/y,
	// 10/11 size, 12 health, 13/14 speeds, 15 state timer, 16 special move, 17 teleport,
	// 18 visible time, 19 on ground, 20/21 ground cell, 22 ground tile
	int[][] units;
	/**
	 * Rows per shot slot: 0 is the frame index plus one (0 means free), 1/2 the position, 3/4 the
	 * velocity, 5/6 the size, 7 the expired flag and 10 the shooter's unit type.
	 */
	int[][] shots;
	int[][] particles;
	String[] spareStrings;
	/**
	 * Teleport pad cells in row-major order: row 0 holds the columns and row 1 the rows.
	 */
	int[][] teleports;
	int[] jumpTable;
	static boolean menuActive;
	MenuScreen menuScreen;
	int backTile;
	int overlayTile;
	int overlayEnd;
	int overlayStart;
	boolean updateAll;
	/**
	 * Enemies farther than this many pixels from the player on either axis stop walking, and stop
	 * falling unless they are airborne, while updateAll is false.
	 */
	int activeRangeX;
	int activeRangeY;
	byte[] objectTiles;
	int jumpLength;
	private Random random;
	int thirdSheetStart;
	int teleportTile;
	static String versionCode;
	static boolean firstLoad;
	static boolean spareStaticFlag2;
	static boolean hideExtraOption;
	int maxUnits;
	Image[] tiles;
	int objectWidth;
	int objectHeight;
	boolean clearRequested;
	final int lastDigitKey;
	static int totalKills;
	int scrollMargin;
	int shotFrame;
	int maxShots;
	boolean quitRequested;
	int footerHeight;
	boolean hasFooter;
	boolean footerOnTop;
	int endRed;
	boolean restartLevel;
	boolean redraw;
	boolean showProgress;
	boolean footerDirty;
	boolean spareFlag2;
	int startRed;
	Graphics bufferGraphics;
	final int spareConst;
	boolean saveOnMenu;
	boolean freeCamera;
	Image bufferImage;
	/**
	 * Per-tile flags from markUsedTiles. Null means every tile loads; the flags are dropped again
	 * once loading is done.
	 */
	boolean[] usedTiles;
	boolean spareFlag3;
	int gridHeight;
	int halfGridHeight;
	int gridWidth;
	int halfGridWidth;
	int springTile;
	/**
	 * Indexed [part][row]. Detail 1 uses one part holding gradient strips stacked vertically;
	 * detail 2 uses one row of four horizontal slices.
	 */
	Image[][] backgrounds;
	final int tileWidth;
	final int halfTileWidth;
	/**
	 * Map codes are tile indices plus this offset: code 50 is tile index 18.
	 */
	final int tileCharOffset;
	final int tileHeight;
	final int halfTileHeight;
	boolean bufferPending;
	long hurtTime;
	static boolean spareStaticFlag3;
	boolean spareFlag4;
	boolean showLoading;
	Thread thread;
	long endTime;
	boolean frameToggle;
	boolean[] usedUnits;
	boolean fallbackFrames;
	int spriteOffsetX;
	Image[] unitImages;
	/**
	 * When 0 or more, drawUnit shows this frame for every unit instead of the frame for its state.
	 */
	int forcedFrame;
	boolean spareFlag5;
	long checkTime;
	int attackState;
	int stepSize;
	boolean slowBlink;
	boolean spareFlag6;
	boolean levelWon = false;
	long slowBlinkTime;
	int scrollSpeed;
	int gridColumns;
	int fullGridColumns;
	int visibleColumns;
	int fullColumns;
	int mapMaxX;
	int mapOriginX;
	int mapWidth;
	int cameraX;
	int backCameraX;
	int maxCameraX;
	int gridRows;
	int fullGridRows;
	int viewTop;
	int visibleRows;
	int fullRows;
	int mapMaxY;
	int mapOriginY;
	int mapHeight;
	int footerY;
	int cameraY;
	int backCameraY;
	int maxCameraY;
	int progressImageOffset;
	final int spareConst2;
	/**
	 * Set by a contact hit. For 2300 ms after hurtTime, contact checks are skipped and the player
	 * flickers.
	 */
	boolean hurt;

	/**
	 * Detail starts at its maximum, 2, so lowDetail starts false.
	 */
	static
	{
		detailLevel = maxDetailLevel;
		replayCount = 0;
		hideExtraOption = true;
		lowDetail = detailLevel < 1;
		firstLoad = true;
		spareStaticFlag2 = true;
		spareSize = 1536;
		versionCode = "EC2";
		spareByte = 3;
		musicSound = 7;
		freeMove = false;
		invincible = false;
		spareStaticFlag = false;
		totalKills = 0;
		lastLevel = 9;
		firstRun = true;
		menuActive = false;
		spareStaticFlag3 = true;
		spareStaticCount = 0;
	}

	/**
	 * Fixes the 20-pixel tile and 20x40 grid sizes, sizes the entity tables and the visible tile
	 * counts from the screen, and creates the game thread without starting it.
	 */
	public GameCanvas()
	{
		gameCompleted = false;
		labelRed = 0;
		labelGreen = 93;
		labelBlue = 175;
		tileCharOffset = 32;
		spareConst2 = 5;
		quitting = false;
		mapMaxX = 10;
		mapMaxY = 10;
		mapWidth = 0;
		mapHeight = 0;
		mapOriginX = mapMaxX;
		mapOriginY = mapMaxY;
		menuOpen = false;
		outlineText = false;
		crossOutline = true;
		spareFlag = true;
		freeCamera = false;
		hasFooter = false;
		footerDirty = true;
		footerY = 0;
		viewTop = 0;
		footerOnTop = true;
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		quarterHeight = halfHeight >> 1;
		viewHeight = screenHeight;
		footerHeight = 20;
		tileHeight = 20;
		tileWidth = 20;
		halfTileHeight = 10;
		halfTileWidth = 10;
		// Example: a 176-pixel-wide screen gives 8 full columns and 9 visible ones. loadLevel
		// recomputes these once the footer height is known.
		fullColumns = screenWidth / tileWidth;
		fullRows = viewHeight / tileHeight;
		visibleColumns = fullColumns + 1;
		visibleRows = fullRows + 1;
		cameraX = 0;
		cameraY = 0;
		backCameraX = cameraX;
		backCameraY = cameraY;
		maxCameraX = mapWidth;
		maxCameraY = mapHeight;
		spareFlag3 = false;
		gridWidth = 20;
		gridHeight = 40;
		halfGridWidth = gridWidth / 2;
		halfGridHeight = gridHeight / 2;
		fullGridColumns = screenWidth / gridWidth;
		fullGridRows = viewHeight / gridHeight;
		gridColumns = fullGridColumns + 1;
		gridRows = fullGridRows + 1;
		bgRed = 0;
		bgGreen = 100;
		bgBlue = 255;
		maxUnits = 30;
		// 23 property rows by 31 slots; the loops use the first maxUnits (30) slots.
		units = new int[23][maxUnits + 1];
		maxShots = 7;
		shots = new int[14][maxShots + 1];
		random = new Random();
		loadProgress = 0;
		loadTotal = 100;
		lastProgress = -1;
		progressImageOffset = 0;
		unitTypes = 5;
		framesPerUnit = 15;
		kills = new byte[unitTypes];
		totalFrames = unitTypes * framesPerUnit;
		frameSlots = unitTypes * framesPerUnit;
		thirdSheetStart = 78;
		// Provisional count only: loadTileClips replaces it with the number of six-byte records in
		// the clip resource.
		tileCount = thirdSheetStart + 5 + 2 + 1;
		secondSheetStart = 41;
		teleportTile = 56;
		teleportCount = 0;
		forcedFrame = -1;
		fallbackFrames = true;
		playerBlinking = false;
		showBlinkFrame = false;
		frameToggle = false;
		fastBlink = false;
		fastBlinkTime = 0L;
		slowBlink = false;
		slowBlinkTime = 0L;
		animTileA = 40;
		animTileAAlt = 44;
		animTileB = 41;
		animTileBAlt = 43;
		backTile = 50;
		overlayStart = 82;
		overlayEnd = 84;
		overlayTile = 69;
		doubleBuffered = false;
		bufferPending = true;
		lastHealth = -1;
		healthChangeTime = 0L;
		menuSelection = 0;
		menuItemCount = 7;
		menuWidth = 0;
		menuMinWidth = 0;
		menuDirty = true;
		endTime = 0L;
		stripeOffset = 0;
		labelY = 0;
		spareCount = 2;
		spareStep = 1;
		firstEndFrame = true;
		showLoading = false;
		showProgress = false;
		redraw = false;
		clearRequested = false;
		clampCameraY = true;
		checkTime = 0L;
		spareFlag6 = false;
		spareFlag2 = true;
		spareFlag4 = true;
		playing = false;
		running = false;
		spareTime = 0L;
		loadedLevel = -1;
		objectWidth = 5;
		objectHeight = 3;
		spareTile = 82;
		objectCount = 200;
		unitDataOffset = 9;
		unitSlots = 30;
		startRed = 0;
		startGreen = 255;
		startBlue = 0;
		endRed = 255;
		endGreen = 0;
		endBlue = 0;
		parallax = 1;
		noExitTile = true;
		exitReached = false;
		springTile = 48;
		lastDigitKey = KEY_NUM9;
		attackState = 7;
		deathState = 10;
		shotFrame = 13;
		spareConst = 40;
		fallState = 4;
		activeRangeX = 277;
		activeRangeY = 277;
		updateAll = false;
		hurtTime = 0L;
		hurt = false;
		hitDamage = 40;
		stepSize = 10;
		scrollMargin = 20;
		scrollSpeed = 2;
		// Extra horizontal camera steps allowed per frame: 176 / 2 / 20 = 4 on a 176-pixel screen.
		scrollSlack = screenWidth / 2 / tileWidth;
		menuKey = KEY_POUND;
		repeatPress = false;
		singlePress = false;
		currentKey = 0;
		keyHandled = true;
		releasePending = false;
		spareFlag5 = false;
		restartLevel = false;
		quitRequested = false;
		saveOnMenu = true;
		randomCounter = 0;
		MenuScreen.init();
		MenuScreen.screenWidth = screenWidth;
		MenuScreen.screenHeight = screenHeight;
		// The thread only starts in start(), so the loop cannot run before the canvas is shown.
		thread = new Thread(this);
	}

	/**
	 * Movement and camera steering come before the repaint; shots, jumps and timed states advance
	 * after it. Each frame is padded to 99 ms, and slower frames are not made up for.
	 */
	private final void tick()
	{
		long start = System.currentTimeMillis();
		try {
			// While the stored vertical drawing offset of tile index 25 is positive, it drops by 2
			// each tick. The guard covers the case where the clip table is not loaded yet.
			if (tileClips[5][25] > 0) {
				tileClips[5][25] -= 2;
			}
		} catch (Exception e) {}
		if (playing) {
			checkExit();
			moveEnemies();
			followPlayer();
			keepPlayerVisible();
			updateFalling();
			settleUnits();
		}
		// Keeps the camera inside the map. The lower vertical clamp is lifted while clampCameraY
		// is false, after the player fell below the map, so the view can follow the fall.
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX > maxCameraX) {
			cameraX = maxCameraX;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (clampCameraY && cameraY > maxCameraY) {
			cameraY = maxCameraY;
		}
		repaint();
		serviceRepaints();
		updateSlowBlink();
		updateFastBlink();
		frameToggle = !frameToggle;
		if (playing) {
			removeExpiredShots();
			moveShots();
			updateJumps();
			updateStates();
		}
		long elapsed = System.currentTimeMillis() - start;
		long frameTime = 99L;
		if (elapsed < frameTime) {
			try {
				Thread.sleep(frameTime - elapsed);
			} catch (Exception e) {}
		}
	}

	/**
	 * Reads a byte as 0-255: -1 becomes 255. Level and clip data store larger values this way.
	 */
	static final int toUnsigned(byte value)
	{
		int result = value;
		if (value < 0) {
			result = 256 + value;
		}
		return result;
	}

	/**
	 * Advances a counter that is never reset and feeds it to pseudoRandom with salt 1, so
	 * successive calls differ.
	 */
	final byte nextPseudoRandom()
	{
		randomCounter++;
		return pseudoRandom(randomCounter, 1);
	}

	/**
	 * Steers the camera toward a target spot for the player, 2 pixels per step. Horizontally the
	 * spot is a quarter of the screen from the left, or mirrored to leave room ahead when facing
	 * left: on a 176-pixel screen, 44 or 176 - 44 - 20 = 112. Horizontal steps are capped at speed
	 * / 2 + 1 + scrollSlack, which is 8 for speed 6, and stop within scrollSpeed + 1 pixels of the
	 * spot.
	 */
	private final void recenterCamera(boolean stillX, boolean stillY)
	{
		int tolerance = scrollSpeed + 1;
		int targetX = screenWidth / 4;
		if (units[4][0] > 0) {
			targetX = screenWidth - targetX - 20;
		}
		int screenX = units[1][0] - cameraX;
		int maxSteps = units[13][0] / scrollSpeed + 1 + scrollSlack;
		int steps = 0;
		for (; Math.abs(screenX - targetX) > tolerance && steps < maxSteps; screenX = units[1][0] - cameraX, steps++) {
			if (screenX < targetX) {
				scrollLeft();
			} else {
				scrollRight();
			}
		}
		// The player is kept a quarter above the bottom. Holding key 8 moves the spot to the top
		// quarter so more of the area below shows. At most two vertical steps per frame.
		int targetY = viewHeight - viewHeight / 4 - 20;
		if (currentKey == KEY_NUM8) {
			targetY = viewHeight / 4;
		}
		int screenY = units[2][0] - cameraY;
		int maxStepsY = 2;
		int stepsY = 0;
		for (; Math.abs(screenY - targetY) > tolerance && stepsY < maxStepsY; screenY = units[2][0] - cameraY, stepsY++) {
			if (screenY < targetY) {
				scrollUp();
			} else {
				scrollDown();
			}
		}
	}

	/**
	 * Recenters only when the player did not move on at least one axis since settleUnits stored
	 * its position last frame. A stored x of -1, set by the down and fire keys, counts as not
	 * moving horizontally.
	 */
	private final void followPlayer()
	{
		boolean stillX = units[1][0] == units[8][0];
		boolean stillY = units[2][0] == units[9][0];
		if (units[8][0] == -1) {
			stillX = true;
		}
		if (stillX || stillY) {
			recenterCamera(stillX, stillY);
		}
	}

	/**
	 * Draws the in-game options box centred in the view, with the hint row below the list inside
	 * the same border and the selected item on a green bar.
	 */
	private final void drawMenu(Graphics graphics)
	{
		try {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int optionCount = texts[2].length;
			// The width is measured once from the widest label and afterwards only widened, here
			// to fit both hint strings plus two spaces.
			if (menuWidth <= 0) {
				for (int i = 0; i < optionCount; i++) {
					int textWidth = MenuScreen.font.stringWidth(texts[2][i]);
					if (textWidth > menuWidth) {
						menuWidth = textWidth;
					}
				}
			}
			if (menuMinWidth == 0) {
				menuMinWidth = menuWidth;
			}
			int hintRow = 11;
			int hintWidth = MenuScreen.font.stringWidth(new StringBuffer().append(texts[hintRow][0]).append(texts[hintRow][1]).append("  ").toString());
			if (hintWidth > menuWidth) {
				menuWidth = hintWidth;
			}
			int lineHeight = MenuScreen.font.getHeight() + 2;
			// Hidden items are left out of the height: with item 2 hidden and detail available, 7
			// items give 6 rows.
			int items = menuItemCount;
			if (maxDetailLevel < 1) {
				items--;
			}
			if (hideExtraOption) {
				items--;
			}
			int listHeight = lineHeight * items;
			int width = menuWidth;
			int left = (screenWidth - width) / 2;
			int border = 7;
			if (listHeight >= viewHeight) {
				lineHeight = MenuScreen.font.getHeight() + 2;
				listHeight = lineHeight * items;
			}
			int hintHeight = MenuScreen.font.getHeight() + 2;
			// The hint row is dropped when the list, both borders and the hint would not fit in
			// the view.
			if (listHeight + border + border + hintHeight >= viewHeight) {
				hintHeight = 0;
			}
			int totalHeight = listHeight + hintHeight;
			int y = viewTop + (viewHeight - totalHeight) / 2;
			graphics.setFont(MenuScreen.systemFont);
			graphics.setClip(0, viewTop, screenWidth, viewHeight);
			int color = graphics.getColor();
			graphics.setColor(8, 54, 0);
			graphics.fillRect(left - border, y - border, width + border + border, totalHeight + border + border);
			graphics.setColor(29, 193, 0);
			int hintY = y + listHeight + border - 1;
			graphics.drawRect(left - border, y - border, width + border + border - 1, totalHeight + border + border - 1);
			if (hintHeight > 0) {
				graphics.drawRect(left - border, hintY, width + border + border - 1, hintHeight);
			}
			graphics.setColor(0);
			graphics.drawRect(left - border - 1, y - border - 1, width + border + border - 1 + 2, totalHeight + border + border - 1 + 2);
			graphics.setColor(MenuScreen.textColor);
			if (hintHeight > 0) {
				hintY += 2;
				MenuScreen.font.drawString(graphics, texts[hintRow][0], left - border + 3, hintY, Graphics.TOP | Graphics.LEFT);
				MenuScreen.font.drawString(graphics, texts[hintRow][1], left - border + width + border + border - 3 - MenuScreen.font.stringWidth(texts[hintRow][1]), hintY, Graphics.TOP | Graphics.LEFT);
			}
			int inset = 2;
			// The highlight pulses: on fast-blink frames it is inset 2 more pixels on each side.
			if (fastBlink) {
				inset += 2;
			}
			for (int item = 0; item < menuItemCount; item++) {
				if ((item != 3 || maxDetailLevel >= 1) && (item != 2 || !hideExtraOption)) {
					int textIndex = item;
					String suffix = "";
					// Items 1 and 2 show the row's last and second-to-last labels while their
					// setting is off. Item 3 gets the current detail level appended.
					if (item == 1 && !GameData.soundOn) {
						textIndex = optionCount - 1;
					}
					if (item == 2 && !GameData.extraOption) {
						textIndex = optionCount - 2;
					}
					if (item == 3) {
						suffix = String.valueOf(detailLevel);
					}
					graphics.setColor(0);
					String label = new StringBuffer().append(texts[2][textIndex]).append(suffix).toString();
					// With outlineText set, black copies offset by one pixel are drawn first: four
					// around the label with crossOutline, eight without. This happens only on the
					// first draw after the game view was repainted.
					if (menuDirty && outlineText) {
						for (int dy = -1; dy <= 1; dy++) {
							for (int dx = -1; dx <= 1; dx++) {
								if ((dx != 0 || dy != 0) && (!crossOutline || dx == 0 || dy == 0)) {
									MenuScreen.font.drawString(graphics, label, halfWidth - (MenuScreen.font.stringWidth(label) >> 1) + dx, y + dy, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					}
					if (item == menuSelection) {
						graphics.setColor(29, 193, 0);
						graphics.fillRect(left - border + inset, y - 1, width + border + border - inset - inset, lineHeight - 1);
						graphics.setColor(0);
						graphics.drawRect(left - border + inset, y - 2, width + border + border - 1 - inset - inset, lineHeight);
					}
					graphics.setColor(MenuScreen.textColor);
					MenuScreen.font.drawString(graphics, label, halfWidth - (MenuScreen.font.stringWidth(label) >> 1), y, Graphics.TOP | Graphics.LEFT);
					y += lineHeight;
				}
			}
			graphics.setColor(color);
			menuDirty = false;
		} catch (Exception e) {}
	}

	/**
	 * Loads once. Each tile has a six-byte record, and the table gets two more columns than there
	 * are records.
	 */
	private final void loadTileClips()
	{
		if (tileClips != null) {
			return;
		}
		byte[] data = GameData.resources.readBytes("cc", -1);
		tileCount = data.length / 6;
		tileClips = new byte[6][tileCount + 2];
		int index = 0;
		for (int tile = 0; tile < tileCount; tile++) {
			for (int part = 0; part < 6; part++) {
				tileClips[part][tile] = data[index];
				index++;
			}
		}
	}

	/**
	 * Loads 5 types times 15 frames of six-byte unit clip records once.
	 */
	private final void loadUnitClips()
	{
		if (unitClips != null) {
			return;
		}
		byte[] data = GameData.resources.readBytes("cu", -1);
		int count = unitTypes * framesPerUnit;
		unitClips = new byte[6][count];
		int index = 0;
		for (int frame = 0; frame < count; frame++) {
			for (int part = 0; part < 6; part++) {
				unitClips[part][frame] = data[index];
				index++;
			}
		}
	}

	/**
	 * Sets the progress total to the tile and unit frames that still have to be loaded, and shows
	 * the loading screen at once.
	 */
	private final void startLoading()
	{
		loadProgress = 0;
		loadTotal = 0;
		lastProgress = -1;
		if (tiles == null) {
			loadTotal += tileCount;
		}
		if (unitImages == null) {
			loadTotal += unitTypes * framesPerUnit;
		}
		showLoading = true;
		repaint();
		serviceRepaints();
		footerDirty = true;
	}

	/**
	 * Cuts each tile from one of three sheets in record order, switching sheets at index 41 and
	 * again at index 78, and advances the progress bar once per tile. Tiles with no clip size,
	 * tiles not marked in usedTiles, index 0, and tiles whose creation throws stay null.
	 */
	private final void loadTiles()
	{
		loadTileClips();
		if (tiles != null) {
			return;
		}
		Image sheet = null;
		tiles = new Image[tileCount];
		try {
			sheet = GameData.loadImage("/l1.png");
		} catch (Exception e) {}
		for (int tile = 0; tile < tileCount; tile++) {
			try {
				int clipX = toUnsigned(tileClips[0][tile]);
				int clipY = toUnsigned(tileClips[1][tile]);
				byte clipWidth = tileClips[2][tile];
				byte clipHeight = tileClips[3][tile];
				if (tile == secondSheetStart) {
					sheet = null;
					sheet = GameData.loadImage("/l2.png");
				}
				if (tile == thirdSheetStart) {
					sheet = null;
					sheet = GameData.loadImage("/wp.png");
				}
				if (clipWidth > 0 && clipHeight > 0) {
					if (!lowDetail) {
						tiles[tile] = Image.createImage(sheet, clipX, clipY, clipWidth, clipHeight, 0);
					} else {
						// without transparency the tile is prerendered over the average background color
						tiles[tile] = Image.createImage(clipWidth, clipHeight);
						Graphics graphics = tiles[tile].getGraphics();
						graphics.setColor(bgRed, bgGreen, bgBlue);
						graphics.fillRect(0, 0, clipWidth, clipHeight);
						int code = tile + tileCharOffset;
						// Overlay codes get the back tile underneath, shifted back by this tile's
						// own offset so it lines up as on the map. The back tile is index 18,
						// below every overlay index, so it is already built by this point.
						if (code >= overlayStart && code <= overlayEnd || code == overlayTile) {
							graphics.drawImage(tiles[backTile - tileCharOffset], -tileClips[4][tile], -tileClips[5][tile], Graphics.TOP | Graphics.LEFT);
						}
						// Tile 83 gets the footer image composited right-aligned and vertically
						// centred, and tile 84 is drawn over a copy of tile 83.
						if (tile == 83 && hasFooter && footerImage != null) {
							graphics.drawImage(footerImage, -footerImage.getWidth() + clipWidth + 3, -(footerImage.getHeight() - clipHeight >> 1), Graphics.TOP | Graphics.LEFT);
						}
						if (tile == 84 && hasFooter) {
							graphics.drawImage(tiles[83], 0, 0, Graphics.TOP | Graphics.LEFT);
						}
						graphics.drawImage(sheet, -clipX, -clipY, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					tiles[tile] = null;
				}
				if (usedTiles != null && !usedTiles[tile]) {
					tiles[tile] = null;
				}
				if (tile == 0) {
					tiles[tile] = null;
				}
			} catch (Exception e) {
				tiles[tile] = null;
			}
			advanceProgress();
		}
	}

	/**
	 * Marks which tile indices the current map uses, so loadTiles can skip the rest. While
	 * keepImages is set it does nothing and usedTiles stays null.
	 */
	private final void markUsedTiles()
	{
		if (keepImages) {
			return;
		}
		usedTiles = new boolean[tileCount];
		for (int row = 0; row <= mapMaxY; row++) {
			for (int column = 0; column <= mapMaxX; column++) {
				int tile = map[column][row] - tileCharOffset;
				try {
					usedTiles[tile] = true;
				} catch (Exception e) {}
			}
		}
		// Blink alternates are drawn in place of the animated codes, so they are needed whenever
		// the base tile is used.
		if (usedTiles[animTileA - tileCharOffset]) {
			usedTiles[animTileAAlt - tileCharOffset] = true;
		}
		if (usedTiles[animTileB - tileCharOffset]) {
			usedTiles[animTileBAlt - tileCharOffset] = true;
		}
		// Tiles from the third sheet on are marked unconditionally: code draws them directly, for
		// example the health frame and points.
		for (int tile = 0; tile < tileCount - thirdSheetStart; tile++) {
			usedTiles[tile + thirdSheetStart] = true;
		}
	}

	/**
	 * When detail has crossed between 0 and higher, tiles are rebuilt first, because level 0
	 * prerenders them opaque.
	 */
	private final void loadBackground()
	{
		boolean wasLowDetail = lowDetail;
		lowDetail = detailLevel < 1;
		if (lowDetail != wasLowDetail) {
			tiles = null;
			markUsedTiles();
			if (!keepImages) {
				unitImages = null;
				markUsedUnits();
			}
			startLoading();
			loadTiles();
			usedTiles = null;
			loadUnitImages(unitTypes);
			usedUnits = null;
		}
		backgrounds = null;
		if (detailLevel == 1) {
			// vertical gradient split into strips
			int strips = 5;
			// Strips are added until they cover more than the screen height, starting from 5: a
			// 208-pixel screen needs 6 strips, which is 240 lines.
			int stripHeight = 40;
			int stripWidth = 20;
			for (; stripHeight * strips <= screenHeight; strips++) {}
			backgrounds = new Image[1][strips];
			int line = 0;
			int currentStrip = -1;
			Graphics graphics = null;
			int totalLines = strips * stripHeight;
			for (int y = 0; y < totalLines; y++) {
				try {
					int strip = y / stripHeight;
					if (strip != currentStrip) {
						backgrounds[0][strip] = Image.createImage(stripWidth, stripHeight);
						graphics = backgrounds[0][strip].getGraphics();
						line = 0;
						currentStrip = strip;
					}
					// Each line's colour is interpolated linearly from the start colour to the end
					// colour over all lines.
					graphics.setColor(startRed + (endRed - startRed) * y / totalLines, startGreen + (endGreen - startGreen) * y / totalLines, startBlue + (endBlue - startBlue) * y / totalLines);
					graphics.drawLine(0, line, stripWidth, line);
				} catch (Exception e) {}
				line++;
			}
			int scrollRange = mapHeight - screenHeight;
			if (scrollRange < 0) {
				scrollRange = 0;
			}
			int imageRange = totalLines - screenHeight;
			if (imageRange < 1) {
				imageRange = 1;
			}
			// parallax is scrollRange / imageRange rounded up, so the background's travel spans
			// the map's. Example: map 800, screen 208, 240 lines gives 592 / 32 = 18.5, so 19.
			// Results below 2 become 1.
			parallax = scrollRange / imageRange;
			if (parallax * imageRange < scrollRange) {
				parallax++;
			}
			if (parallax < 2) {
				parallax = 1;
			}
		}
		if (detailLevel >= 2) {
			try {
				Image image = null;
				try {
					String suffix = "";
					// Bit 0 of level byte 2 selects /bg1.png; if that cannot be loaded, /bg.png is
					// used.
					if ((levelData[2] & 1) > 0) {
						suffix = new StringBuffer().append(suffix).append(levelData[2] & 1).toString();
					}
					image = GameData.loadImage(new StringBuffer().append("/bg").append(suffix).append(".png").toString());
				} catch (Exception e) {}
				if (image == null) {
					image = GameData.loadImage("/bg.png");
				}
				int parts = 4;
				int height = image.getHeight();
				int width = image.getWidth();
				int partWidth = width / parts;
				int offset = 0;
				backgrounds = new Image[parts][1];
				// The image is cut into four equal vertical slices by drawing it shifted left one
				// slice width for each part.
				for (int part = 0; part < parts; part++) {
					backgrounds[part][0] = Image.createImage(partWidth, height);
					backgrounds[part][0].getGraphics().drawImage(image, offset, 0, Graphics.TOP | Graphics.LEFT);
					offset -= partWidth;
				}
				int scrollRange = mapHeight - screenHeight;
				if (scrollRange < 0) {
					scrollRange = 0;
				}
				int imageRange = height - screenHeight;
				if (imageRange < 1) {
					imageRange = 1;
				}
				parallax = scrollRange / imageRange;
				if (parallax * imageRange < scrollRange) {
					parallax++;
				}
				if (parallax < 2) {
					parallax = 1;
				}
			} catch (Exception e) {
				// On any failure, both the current and the maximum detail drop by one and the
				// method runs again, so the gradient is built and detail 2 can no longer be
				// selected.
				maxDetailLevel--;
				detailLevel--;
				loadBackground();
			}
		}
	}

	/**
	 * Counts the teleport pads and notes whether an exit code 71 or 72 exists, then records each
	 * pad's cell. It returns at once when pads were already counted, so callers zero teleportCount
	 * before using a new map.
	 */
	private final void findTeleports()
	{
		if (teleportCount > 0) {
			return;
		}
		for (int row = 0; row <= mapMaxY; row++) {
			for (int column = 0; column <= mapMaxX; column++) {
				byte tile = map[column][row];
				if (tile == teleportTile) {
					teleportCount++;
				}
				if (tile == 71 || tile == 72) {
					noExitTile = false;
				}
			}
		}
		if (teleportCount <= 0) {
			return;
		}
		teleports = new int[2][teleportCount];
		int index = 0;
		for (int row = 0; row <= mapMaxY; row++) {
			for (int column = 0; column <= mapMaxX; column++) {
				if (map[column][row] == teleportTile) {
					teleports[0][index] = column;
					teleports[1][index] = row;
					index++;
				}
			}
		}
	}

	/**
	 * Loads one sheet per unit type into the first half of unitImages. A mirrored copy goes into
	 * the second half, at the same index plus unitTypes.
	 */
	private final void loadUnitImages(int count)
	{
		// Types that are not needed stay null: building their mirrored copy throws and is skipped.
		// Progress advances 15 steps per type, matching what startLoading added, but only when
		// more than one type is loaded.
		loadUnitClips();
		if (unitImages != null) {
			return;
		}
		unitImages = new Image[unitTypes * 2];
		for (int type = 0; type < count; type++) {
			Image image = null;
			boolean needed = true;
			if (usedUnits != null && !usedUnits[type]) {
				needed = false;
			}
			if (needed) {
				try {
					image = GameData.loadImage(new StringBuffer().append("/u").append(type).append(".png").toString());
				} catch (Exception e) {}
			}
			try {
				unitImages[type] = image;
				unitImages[type + unitTypes] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
			} catch (Exception e) {}
			for (int frame = 0; frame < framesPerUnit; frame++) {
				if (count > 1) {
					advanceProgress();
				}
			}
		}
	}

	/**
	 * Walks the 30 unit triples and flags each type that appears. Type 3 also needs the type 2
	 * sheet, and out-of-range types are ignored through the catch.
	 */
	private final void markUsedUnits()
	{
		if (keepImages) {
			return;
		}
		usedUnits = new boolean[unitTypes];
		int offset = unitDataOffset;
		try {
			for (int slot = 0; slot < unitSlots; slot++) {
				offset++;
				offset++;
				byte type = levelData[offset];
				offset++;
				if (type > 0) {
					usedUnits[type - 1] = true;
				}
			}
			if (usedUnits[2]) {
				usedUnits[1] = true;
			}
		} catch (Exception e) {}
	}

	/**
	 * typeCanTurn accepts every type, so facing alone decides whether a unit is drawn mirrored.
	 */
	private final boolean canTurn(int unit)
	{
		return typeCanTurn(units[0][unit]);
	}

	private final boolean typeCanTurn(int type)
	{
		return true;
	}

	/**
	 * Restores the view clip after the end transition; firstEndFrame is cleared on the first call.
	 */
	private final void drawEndBackground(Graphics graphics)
	{
		if (firstEndFrame) {
			firstEndFrame = false;
		}
		graphics.setClip(0, viewTop, screenWidth, viewHeight);
	}

	/**
	 * Draws the end overlay over the last game frame. The first call seeds the position and speed
	 * rows of slots 1 and up with random screen positions and drift, using the unit table as
	 * scratch space for the completion animation while play is stopped.
	 */
	private final void drawLevelEnd(Graphics graphics)
	{
		graphics.setClip(0, viewTop, screenWidth, viewHeight);
		try {
			if (endMarker == null) {
				endMarker = Image.createImage(1, 1);
				labelY = viewTop + 3;
				stripeOffset = 0;
				if (!gameCompleted) {
					redraw = false;
				}
				for (int i = 1; i < units[0].length; i++) {
					units[1][i] = Math.abs(random.nextInt() % screenWidth);
					units[2][i] = Math.abs(random.nextInt() % viewHeight);
					units[13][i] = random.nextInt() % 10 >> 1;
					units[14][i] = 2 + Math.abs(random.nextInt() % 10);
				}
			}
			boolean showLabel = true;
			if (levelWon && !gameCompleted) {
				showLabel = false;
			}
			int centerX = screenWidth - endMarker.getWidth() >> 1;
			// Until the transition ends, black vertical lines every 8 pixels shift right by 1
			// pixel per frame, unless the game is completed. After 9 frames the end time is
			// stamped, and run shows the prompt 777 ms later.
			if (!endTransitionDone) {
				graphics.setColor(0);
				int spacing = 8;
				if (!gameCompleted) {
					for (int x = 0; x < screenWidth; x += spacing) {
						graphics.drawLine(x + stripeOffset, 0, x + stripeOffset, screenHeight);
					}
				}
				stripeOffset++;
				if (stripeOffset > spacing) {
					endTime = System.currentTimeMillis();
					endTransitionDone = true;
					redraw = true;
				}
			}
			// On completion, slots 1-19 with any drift draw tile 84 and move on, wrapping around
			// the view.
			if (gameCompleted) {
				for (int i = 1; i < 20; i++) {
					if (units[13][i] != 0 || units[14][i] != 0) {
						try {
							graphics.drawImage(tiles[84], units[1][i], units[2][i] + viewTop, Graphics.HCENTER | Graphics.VCENTER);
						} catch (Exception e) {}
						units[1][i] += units[13][i];
						units[2][i] += units[14][i];
						if (units[2][i] < 0) {
							units[2][i] += viewHeight;
						}
						if (units[2][i] > viewHeight) {
							units[2][i] -= viewHeight;
						}
						if (units[1][i] < 0) {
							units[1][i] += screenWidth;
						}
						if (units[1][i] > screenWidth) {
							units[1][i] -= screenWidth;
						}
					}
				}
			}
			if (showLabel) {
				// Caption 0 is for a lost level, 1 for a won one and 2 for a completed game. Won
				// levels short of completion show no caption.
				int textIndex = 0;
				if (levelWon) {
					textIndex = 1;
					if (gameCompleted) {
						textIndex++;
					}
				}
				String text = texts[3][textIndex];
				int labelHeight = MenuScreen.font.getHeight() + 5;
				int labelWidth = 4 + MenuScreen.font.stringWidth(text);
				int labelX = centerX - (labelWidth >> 1);
				graphics.setColor(labelRed, labelGreen, labelBlue);
				graphics.fillRect(labelX, labelY, labelWidth, labelHeight);
				graphics.setColor(0);
				graphics.setFont(MenuScreen.systemFont);
				MenuScreen.font.drawString(graphics, text, labelX + 2, labelY + 2, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {}
	}

	/**
	 * Blends the colour at the given alpha, 0-255, over the area, using a buffer of identical ARGB
	 * pixels when the display has more than two alpha levels. Otherwise, or when drawing throws,
	 * the area is filled opaque.
	 */
	static final void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha)
	{
		boolean fallback = true;
		try {
			int argb = color + (alpha << 24);
			if (Display.getDisplay(MainMidlet.instance).numAlphaLevels() > 2) {
				// The buffer is rebuilt only when size or colour changes; checking the first pixel
				// is enough, because all pixels hold the same value.
				if (alphaBuffer == null || alphaBuffer.length != width * height || alphaBuffer[0] != argb) {
					alphaBuffer = new int[width * height];
					for (int i = 0; i < alphaBuffer.length; i++) {
						alphaBuffer[i] = argb;
					}
				}
				graphics.drawRGB(alphaBuffer, 0, 0, x, y, width, height, true);
				fallback = false;
			}
		} catch (Exception e) {
			alphaBuffer = null;
		}
		if (fallback) {
			try {
				graphics.setColor(color);
				graphics.fillRect(x, y, width, height);
			} catch (Exception e) {}
		}
	}

	/**
	 * Uses the current colour at alpha 145 of 255, about 57% opaque.
	 */
	static final void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height)
	{
		fillAlphaRect(graphics, x, y, width, height, graphics.getColor(), 145);
	}

	/**
	 * Leaves menu mode and, unless images are kept, drops the unit images and the menu screen.
	 */
	final void releaseResources()
	{
		if (!keepImages) {
			unitImages = null;
		}
		menuActive = false;
		if (!keepImages) {
			menuScreen = null;
		}
	}

	/**
	 * Shows this canvas and opens the menu screen first if menu mode is flagged, without saving
	 * settings on the way. It then starts the game thread, which Thread.start allows only once.
	 */
	final void start()
	{
		Display.getDisplay(MainMidlet.instance).setCurrent(this);
		if (menuActive) {
			saveOnMenu = false;
			showMenuScreen();
			saveOnMenu = true;
		}
		running = true;
		thread.start();
	}

	public void hideNotify()
	{
		super.hideNotify();
	}

	/**
	 * Inverse of toUnsigned for 0-255: 200 becomes -56.
	 */
	static final byte toSignedByte(int value)
	{
		int result = value;
		if (value > 127) {
			result = value - 256;
		}
		return (byte) result;
	}

	/**
	 * Folds the negative game keys onto digit codes so the rest of the code only handles digits.
	 * -7 becomes the menu key, and both -5 and -6 become fire (5). Fire while not playing, '*',
	 * the menu key, '0', and every key while the menu is open act once per press. Other keys
	 * repeat on every loop pass while held.
	 */
	protected final void keyPressed(int key)
	{
		// The menu screen receives the raw key code, before any folding.
		if (menuActive) {
			menuScreen.keyPressed(key);
			return;
		}
		if (key == -1) {
			key = KEY_NUM2;
		}
		if (key == -2) {
			key = KEY_NUM8;
		}
		if (key == -3) {
			key = KEY_NUM4;
		}
		if (key == -4) {
			key = KEY_NUM6;
		}
		if (key == -6 || key == -5) {
			key = KEY_NUM5;
		}
		if (key == -7) {
			key = menuKey;
		}
		// Fire counts as a single press only while not playing, so holding it during play repeats
		// the attack.
		boolean idle = !playing;
		if (key == KEY_NUM5 && idle || key == KEY_STAR || key == menuKey || key == KEY_NUM0 || menuOpen) {
			singlePress = true;
			repeatPress = false;
		} else {
			repeatPress = true;
			singlePress = false;
		}
		keyHandled = false;
		currentKey = key;
	}

	/**
	 * Clears currentKey only after the loop has handled the press. Otherwise it sets
	 * releasePending, so a press and release between two loop passes still acts once.
	 */
	protected final void keyReleased(int key)
	{
		if (menuActive) {
			menuScreen.keyReleased(key);
			return;
		}
		if (keyHandled) {
			currentKey = 0;
		} else {
			releasePending = true;
		}
	}

	/**
	 * Menu navigation. 2 and 8 move the selection, skipping hidden items 2 and 3, and wrap
	 * around. 4, 5 and 6 activate; on the detail item, 4 steps down instead of up.
	 */
	private final void handleMenuKey()
	{
		// Menu input pauses play; run also recomputes playing from menuOpen on each pass.
		playing = false;
		byte previousDetail = detailLevel;
		switch (currentKey) {
			case KEY_NUM2:
				menuSelection--;
				if (menuSelection == 3 && maxDetailLevel < 1) {
					menuSelection--;
				}
				if (menuSelection == 2 && hideExtraOption) {
					menuSelection--;
				}
				// Moving up from item 0 wraps to item 6, the last one.
				if (menuSelection < 0) {
					menuSelection = menuItemCount - 1;
				}
				break;
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
				saveOnMenu = true;
				switch (menuSelection) {
					case 0:
						menuOpen = false;
						break;
					case 1:
						GameData.soundOn = !GameData.soundOn;
						if (!GameData.soundOn) {
							stopSound();
						}
						saveSettings();
						break;
					case 2:
						GameData.extraOption = !GameData.extraOption;
						saveSettings();
						break;
					case 3:
						// Net step is +1, or -1 for key 4, wrapping between 0 and maxDetailLevel.
						detailLevel++;
						if (currentKey == KEY_NUM4) {
							detailLevel -= 2;
						}
						// With a maximum of 2: from 0, key 4 gives 0 + 1 - 2 = -1, which wraps to
						// 2; from 2, keys 5 or 6 give 3, which wraps to 0.
						if (detailLevel > maxDetailLevel) {
							detailLevel = 0;
						}
						if (detailLevel < 0) {
							detailLevel = maxDetailLevel;
						}
						loadBackground();
						saveSettings();
						break;
					case 4:
						// Clears the resumable marker, saves, and respawns every unit on the
						// current map without reloading data.
						GameData.savedState = 0;
						saveSettings();
						resetLevel(true, false);
						menuOpen = false;
						break;
					case 5:
						saveProgress();
						quitRequested = false;
						restartLevel = false;
						menuOpen = false;
						playing = true;
						showMenuScreen();
						break;
					case 6:
						// Saves the level as resumable and ends both loops in run, which then
						// saves everything and quits.
						saveProgress();
						quitRequested = true;
						running = false;
						return;
					default:
						break;
				}
				redraw = true;
				break;
			case KEY_NUM8:
				menuSelection++;
				if (menuSelection == 2 && hideExtraOption) {
					menuSelection++;
				}
				if (menuSelection == 3 && maxDetailLevel < 1) {
					menuSelection++;
				}
				if (menuSelection >= menuItemCount) {
					menuSelection = 0;
				}
				break;
			default:
				break;
		}
		if (!menuOpen) {
			footerDirty = true;
		}
	}

	/**
	 * Applies the current key once: end-of-level confirmation, the free-camera and menu toggles,
	 * menu navigation, then movement. The keypad forms a direction grid: 1-3 up, 7-9 down, 1/4/7
	 * left, 3/6/9 right, 5 fire.
	 */
	private final void handleKey()
	{
		keyHandled = true;
		boolean wasMenuOpen = menuOpen;
		if (levelEnded) {
			// After a win, restartLevel means another level follows, so the data for the already
			// advanced level number is reloaded. A win without it happens only on completion and
			// opens menu page 1. After a loss the same map restarts without reloading.
			if (endPromptShown && (currentKey == KEY_NUM5 || currentKey == menuKey)) {
				if (levelWon) {
					if (restartLevel) {
						resetLevel(false, true);
					} else {
						showMenuScreen();
						if (gameCompleted) {
							menuScreen.page = 1;
							menuScreen.openPage();
						}
					}
				} else {
					resetLevel(false, false);
				}
			}
			return;
		}
		if (currentKey == KEY_STAR) {
			freeCamera = !freeCamera;
		}
		if (currentKey == menuKey) {
			// The menu key first leaves free-camera mode; only the next press opens the menu.
			if (freeCamera) {
				freeCamera = false;
				return;
			}
			menuOpen = !menuOpen;
		}
		if (wasMenuOpen && !menuOpen) {
			footerDirty = true;
		}
		if (menuOpen) {
			handleMenuKey();
			return;
		}
		redraw = true;
		int left = 0;
		int right = 0;
		int up = 0;
		int down = 0;
		int fire = 0;
		switch (currentKey) {
			case KEY_NUM1:
				left = 1;
				up = 1;
				break;
			case KEY_NUM2:
				up = 1;
				break;
			case KEY_NUM3:
				right = 1;
				up = 1;
				break;
			case KEY_NUM4:
				left = 1;
				break;
			case KEY_NUM5:
				fire = 1;
				break;
			case KEY_NUM6:
				right = 1;
				break;
			case KEY_NUM7:
				left = 1;
				down = 1;
				break;
			case KEY_NUM8:
				down = 1;
				break;
			case KEY_NUM9:
				right = 1;
				down = 1;
				break;
			default:
				break;
		}
		// Free camera moves 10 pixels per key pass, and tick still clamps it to the map.
		if (freeCamera) {
			if (left != 0) {
				cameraX -= 10;
			}
			if (right != 0) {
				cameraX += 10;
			}
			if (up != 0) {
				cameraY -= 10;
			}
			if (down != 0) {
				cameraY += 10;
			}
			return;
		}
		// The player responds only while alive and neither attacking nor dying.
		if (units[0][0] > 0 && units[5][0] < attackState) {
			if (left != 0) {
				moveLeft(0);
			}
			if (right != 0) {
				moveRight(0);
			}
			if (freeMove) {
				if (up != 0) {
					units[2][0] -= units[13][0];
				}
				if (down != 0) {
					units[8][0] = -1;
					units[5][0] = fallState;
					units[2][0] += units[13][0];
				}
			} else {
				// A jump starts only from the ground; checkGround also refreshes the standing
				// data.
				if (checkGround(0) && up != 0) {
					jump(0);
				}
				if (down != 0) {
					// The -1 makes settleUnits see movement, so the fall or attack state is not
					// reset to idle at once.
					units[8][0] = -1;
					units[5][0] = fallState;
					checkSpecialTiles(0);
				}
			}
			if (fire != 0) {
				units[8][0] = -1;
				units[5][0] = attackState;
				playEffect(0);
			}
		}
	}

	/**
	 * A release that arrived before this handling takes effect only now, so the key acts exactly
	 * once.
	 */
	private final void processKey()
	{
		handleKey();
		if (releasePending) {
			currentKey = 0;
			releasePending = false;
		}
	}

	/**
	 * Hard bounds after recentering: scrolls 2 pixels at a time until the player's 20-pixel box is
	 * at least 20 pixels inside the view. At most 20 steps (40 pixels) are taken per axis per
	 * frame, so a teleported player can take several frames to come into view.
	 */
	private final void keepPlayerVisible()
	{
		int rightEdge = screenWidth - scrollMargin;
		int unitLeft = units[1][0] - cameraX;
		int unitRight = unitLeft + 20;
		int maxSteps = 20;
		int steps = 0;
		while ((unitLeft < scrollMargin || unitRight > rightEdge) && steps < maxSteps) {
			if (unitLeft < scrollMargin) {
				scrollLeft();
			}
			if (unitRight > rightEdge) {
				scrollRight();
			}
			unitLeft = units[1][0] - cameraX;
			unitRight = unitLeft + 20;
			steps++;
		}
		int bottomEdge = viewHeight - scrollMargin;
		int unitTop = units[2][0] - cameraY;
		int unitBottom = unitTop + 20;
		int maxStepsY = 20;
		int stepsY = 0;
		while ((unitTop < scrollMargin || unitBottom > bottomEdge) && stepsY < maxStepsY) {
			if (unitTop < scrollMargin) {
				scrollUp();
			}
			if (unitBottom > bottomEdge) {
				scrollDown();
			}
			unitTop = units[2][0] - cameraY;
			unitBottom = unitTop + 20;
			stepsY++;
		}
	}

	final void afterTick()
	{
	}

	/**
	 * Refreshes the shared game data and returns true, so callers that test it go on to spawn.
	 */
	final boolean prepareUnits()
	{
		GameData.refresh();
		return true;
	}

	/**
	 * Resets per-level state, lays out the footer and view, cuts this level's record, builds the
	 * map and ground heights, spawns units and finds pads. It then loads whatever images are
	 * missing while driving the progress bar, and builds the background last.
	 */
	private final void loadLevel()
	{
		particles = null;
		noExitTile = true;
		exitReached = false;
		footerDirty = true;
		clampCameraY = true;
		restartLevel = false;
		quitRequested = false;
		saveOnMenu = true;
		levelEnded = false;
		endTransitionDone = false;
		endPromptShown = false;
		levelWon = false;
		gameCompleted = false;
		lastHealth = -1;
		footerImage = null;
		playing = false;
		redraw = false;
		menuOpen = false;
		showLoading = true;
		try {
			Thread.sleep(33L);
		} catch (Exception e) {}
		boolean noFooter = true;
		// Screens taller than 120 pixels get a footer when /f.png loads. The view shrinks by the
		// footer's height and, with the footer on top, starts below it.
		if (screenHeight > 120) {
			noFooter = false;
			footerHeight = 0;
			try {
				footerHeight = Image.createImage("/f.png").getHeight();
			} catch (Exception e) {}
			if (footerHeight > 0) {
				viewHeight = screenHeight - footerHeight;
				hasFooter = true;
				if (footerOnTop) {
					footerY = 0;
					viewTop = footerHeight;
				} else {
					footerY = viewHeight;
					viewTop = 0;
				}
			} else {
				noFooter = true;
			}
		}
		if (noFooter) {
			hasFooter = false;
			viewHeight = screenHeight;
			viewTop = 0;
		}
		fullColumns = screenWidth / tileWidth;
		fullRows = viewHeight / tileHeight;
		visibleColumns = fullColumns;
		visibleRows = fullRows;
		// A partly covered column counts as visible: 176 / 20 = 8 full columns leaves 16 pixels,
		// so 9 are drawn.
		if (fullColumns * tileWidth < screenWidth) {
			visibleColumns = fullColumns + 1;
		}
		if (fullRows * tileHeight < viewHeight) {
			visibleRows = fullRows + 1;
		}
		fullGridColumns = screenWidth / gridWidth;
		fullGridRows = viewHeight / gridHeight;
		gridColumns = fullGridColumns;
		gridRows = fullGridRows;
		if (fullGridColumns * gridWidth < screenWidth) {
			gridColumns = fullGridColumns + 1;
		}
		if (fullGridRows * gridHeight < viewHeight) {
			gridRows = fullGridRows + 1;
		}
		int levels = lastLevel + 1;
		int levelSize = 699;
		// 699 bytes are 233 triples. Minus 30 unit triples and the 3 triples taken by the 9 header
		// bytes, 200 object triples remain.
		objectCount = levelSize / 3 - unitSlots - unitDataOffset / 3;
		byte[] data = null;
		// Reads the pack from the first resource and, while its first byte is 0, tries the second,
		// going back and forth until a pack starts with a nonzero byte.
		for (byte first = 0; first == 0; first = data[0]) {
			data = GameData.resources.readBytes("ll", levelSize * levels);
			try {
				Thread.sleep(17L);
			} catch (Exception e) {}
			if (data[0] > 0) {
				break;
			}
			data = GameData.resources.readBytes("lm", levelSize * levels);
		}
		levelData = new byte[levelSize];
		// Level n starts at byte (n - 1) * 699: level 3 at byte 1398.
		int index = levelSize * (GameData.currentLevel - 1);
		for (int i = 0; i < levelSize; i++) {
			levelData[i] = data[index];
			index++;
		}
		mapMaxX = levelData[0];
		mapMaxY = levelData[1];
		startRed = toUnsigned(levelData[3]);
		startGreen = toUnsigned(levelData[4]);
		startBlue = toUnsigned(levelData[5]);
		endRed = toUnsigned(levelData[6]);
		endGreen = toUnsigned(levelData[7]);
		endBlue = toUnsigned(levelData[8]);
		try {
			bgRed = (startRed + endRed) / 2;
			bgGreen = (startGreen + endGreen) / 2;
			bgBlue = (startBlue + endBlue) / 2;
		} catch (Exception e) {}
		mapOriginX = 0;
		mapOriginY = 4;
		mapWidth = (mapMaxX + 1) * tileWidth;
		mapHeight = (mapMaxY + 1) * tileHeight;
		// A map 50 columns wide is 1000 pixels, so on a 176-pixel screen cameraX ranges from 0 to
		// 824.
		maxCameraX = mapWidth - screenWidth;
		maxCameraY = mapHeight - viewHeight;
		groundMap = new byte[mapMaxX + 1][mapMaxY + 1];
		map = new byte[mapMaxX + 1][mapMaxY + 1];
		lowDetail = detailLevel < 1;
		// Tiles are discarded on a level change when not cached, and in low detail always, because
		// they were prerendered over the previous level's average colour.
		if (GameData.currentLevel != loadedLevel && (!keepImages || lowDetail)) {
			tiles = null;
		}
		if (tiles == null && !keepImages) {
			unitImages = null;
		}
		loadTileClips();
		loadUnitClips();
		startLoading();
		// The map must exist before spawning, finding pads and marking used tiles, since all of
		// them read it.
		buildGroundMap();
		if (prepareUnits()) {
			spawnUnits();
		}
		cameraX = units[1][0];
		cameraY = units[2][0];
		objectTiles = null;
		teleportCount = 0;
		findTeleports();
		if (hasFooter && footerImage == null) {
			try {
				footerImage = Image.createImage("/f.png");
			} catch (Exception e) {}
		}
		markUsedTiles();
		loadTiles();
		usedTiles = null;
		markUsedUnits();
		loadUnitImages(unitTypes);
		usedUnits = null;
		// When nothing needed loading, the bar still runs screenWidth steps; the loop below uses
		// up the steps the loaders left, so the bar ends full.
		if (loadTotal <= 0) {
			loadTotal = screenWidth;
		}
		while (loadProgress < loadTotal) {
			advanceProgress();
		}
		loadBackground();
		loadedLevel = GameData.currentLevel;
		if (arrowImage == null) {
			try {
				arrowImage = Image.createImage("/ar.png");
			} catch (Exception e) {}
		}
		if (decorImage == null) {
			try {
				decorImage = Image.createImage("/d.png");
			} catch (Exception e) {}
		}
		// Delays the first end check: with checkTime 999 ms ahead and a 777 ms interval,
		// checkLevelEnd first acts about 1.8 s after loading.
		checkTime = System.currentTimeMillis() + 999L;
		firstLoad = false;
		redraw = true;
	}

	/**
	 * Hands control to the separate menu screen. It drops uncached images, resets the view to the
	 * full screen, saves settings unless a save just happened, and creates or resets the screen.
	 * While menuActive stays set, paint and keys go to it, and run reloads the level when it turns
	 * false.
	 */
	private final void showMenuScreen()
	{
		menuOpen = false;
		firstRun = false;
		particles = null;
		if (!keepImages) {
			tiles = null;
			unitImages = null;
			arrowImage = null;
			decorImage = null;
			footerImage = null;
		}
		if (!MenuScreen.backgroundReady) {
			requestClear();
		}
		viewTop = 0;
		viewHeight = screenHeight;
		if (saveOnMenu) {
			saveSettings();
		}
		if (menuScreen == null) {
			menuScreen = new MenuScreen(this);
		} else {
			menuScreen.reset();
		}
		menuActive = true;
		menuScreen.show();
	}

	/**
	 * Toggles after 233 ms. Since it is checked once per tick of at least 99 ms, that is every
	 * third tick at that rate; fastBlink at 133 ms flips every second tick.
	 */
	private final void updateSlowBlink()
	{
		long now = System.currentTimeMillis();
		if (now < slowBlinkTime + 233L) {
			return;
		}
		slowBlinkTime = now;
		slowBlink = !slowBlink;
	}

	private final void updateFastBlink()
	{
		long now = System.currentTimeMillis();
		if (now < fastBlinkTime + 133L) {
			return;
		}
		fastBlinkTime = now;
		fastBlink = !fastBlink;
	}

	/**
	 * Cycles the walking states 1, 2, 3, 1. Idle and the fall and jump states 4-6 restart at 1,
	 * and attack and death states are left alone.
	 */
	private final void advanceWalkFrame(int unit)
	{
		int frame;
		switch (units[5][unit]) {
			case 1:
				frame = 2;
				break;
			case 2:
				frame = 3;
				break;
			default:
				frame = 1;
				break;
		}
		if (units[5][unit] < attackState) {
			units[5][unit] = frame;
		}
	}

	/**
	 * Runs after the movement steps. A walking, falling or jumping unit with no jump in progress
	 * that has not moved since last frame becomes idle (state 0). Otherwise its position is stored
	 * in rows 8 and 9 for the next comparison, which moveEnemies and followPlayer also read.
	 */
	private final void settleUnits()
	{
		for (int unit = 0; unit < maxUnits; unit++) {
			if (units[0][unit] > 0 && units[5][unit] > 0 && units[5][unit] < attackState) {
				if (units[3][unit] <= 0 && units[1][unit] == units[8][unit] && units[2][unit] == units[9][unit]) {
					units[5][unit] = 0;
				} else {
					units[8][unit] = units[1][unit];
					units[9][unit] = units[2][unit];
				}
			}
		}
	}

	/**
	 * Moves up to speed pixels, one at a time, each only if canMoveTo accepts the ground 10 pixels
	 * ahead. Because groundAt adds 10 for the centre, that probe reads the column under the
	 * leading edge.
	 */
	private final void moveLeft(int unit)
	{
		int speed = units[13][unit];
		for (int i = 0; i < speed; i++) {
			int step = stepSize;
			// On a slope (ground tile 1000, stored by the previous probe) the probe shrinks to 1
			// pixel and the limit to speed - 2, so speed 6 moves 4 pixels; the reduced value also
			// becomes the drift in row 6.
			if (units[22][unit] == 1000) {
				step = 1;
				speed = units[13][unit] - 2;
			}
			if (canMoveTo(unit, units[1][unit] - step, units[2][unit], -step)) {
				units[1][unit]--;
			}
		}
		units[4][unit] = 1;
		units[6][unit] = -speed;
		advanceWalkFrame(unit);
	}

	/**
	 * Mirror of moveLeft: the facing row becomes 0 and the drift is positive.
	 */
	private final void moveRight(int unit)
	{
		int speed = units[13][unit];
		for (int i = 0; i < speed; i++) {
			int step = stepSize;
			if (units[22][unit] == 1000) {
				step = 1;
				speed = units[13][unit] - 2;
			}
			if (canMoveTo(unit, units[1][unit] + step, units[2][unit], step)) {
				units[1][unit]++;
			}
		}
		units[4][unit] = 0;
		units[6][unit] = speed;
		advanceWalkFrame(unit);
	}

	/**
	 * Walks each live enemy that is not attacking or dying and lies within 277 pixels of the
	 * player on both axes, or every such enemy with updateAll. One still at the spot where the
	 * last frame left it was blocked, so its facing flips. Each walked enemy is then checked
	 * against the player.
	 */
	private final void moveEnemies()
	{
		int playerX = units[1][0];
		int playerY = units[2][0];
		for (int unit = 1; unit < maxUnits; unit++) {
			if (units[0][unit] > 0 && units[5][unit] < attackState && (Math.abs(units[1][unit] - playerX) < activeRangeX && Math.abs(units[2][unit] - playerY) < activeRangeY || updateAll)) {
				if (units[4][unit] > 0) {
					moveLeft(unit);
				} else {
					moveRight(unit);
				}
				if (units[8][unit] == units[1][unit] && units[9][unit] == units[2][unit] && isOnGround(unit)) {
					units[4][unit]++;
					if (units[4][unit] > 1) {
						units[4][unit] = 0;
					}
				}
				checkCollisions(unit, false);
			}
		}
		// Called without a stomp here, so the hurt cooldown expires even when no contact check ran
		// this frame.
		isHurtCooldown(false);
	}

	/**
	 * Moves the unit to the pad after the one it stood on, wrapping to pad 0, and places it one
	 * row above it: a pad at column 5, row 10 gives (100, 180).
	 */
	private final void teleport(int unit)
	{
		if (teleportCount < 2) {
			return;
		}
		int target = units[17][unit];
		target++;
		if (target >= teleportCount) {
			target = 0;
		}
		int column = teleports[0][target];
		int row = teleports[1][target];
		int x = column * tileWidth;
		int y = (row - 1) * tileHeight;
		units[1][unit] = x;
		units[2][unit] = y;
		if (unit == 0) {
			keepPlayerVisible();
		}
	}

	/**
	 * Stamps the 200 object triples (column, row, type) that start at byte 9 + 30 * 3 = 99. Type 0
	 * marks an empty triple, and the other types index the object tile table at type - 1.
	 */
	private final void placeObjects()
	{
		int offset = unitDataOffset + unitSlots * 3;
		try {
			for (int i = 0; i < objectCount; i++) {
				byte x = levelData[offset];
				offset++;
				byte y = levelData[offset];
				offset++;
				byte type = levelData[offset];
				offset++;
				if (type > 0) {
					placeObject(type - 1, x, y);
				}
			}
		} catch (Exception e) {}
	}

	private final boolean isFlipped(int unit)
	{
		return units[4][unit] > 0 && canTurn(unit);
	}

	/**
	 * Returns the same value for the same level, seed and salt. Magnitudes above 100, at most 128,
	 * are stretched by 11/3 of the excess and then capped, so results lie in 0-100.
	 */
	final byte pseudoRandom(int seed, int salt)
	{
		int mask = 1365;
		int value = (byte) ((GameData.currentLevel ^ mask) * GameData.currentLevel + (seed ^ mask) * salt + (salt ^ mask) * seed);
		int count = Math.abs(seed + salt);
		for (int i = 0; i <= count; i++) {
			value ^= i ^ mask;
		}
		int result = Math.abs((byte) value);
		if (result > 100) {
			result = 11 * (result - 100) / 3;
		}
		int clamped = Math.abs(result);
		if (clamped > 100) {
			clamped = 100;
		}
		return (byte) clamped;
	}

	/**
	 * Layers each repaint: a clear when loading or requested, then either the menu screen alone
	 * or, in order, the progress bar, game view, in-game menu, end overlay and prompt arrow, each
	 * behind its flag. An exception skips the remaining layers of that frame.
	 */
	public final void paint(Graphics graphics)
	{
		try {
			if (showLoading || clearRequested) {
				try {
					MenuScreen.clearScreen(graphics, "", !clearRequested);
				} catch (Exception e) {}
				footerDirty = true;
				showLoading = false;
				clearRequested = false;
			}
			if (menuActive) {
				try {
					menuScreen.paint(graphics);
					return;
				} catch (Exception e) {
					return;
				}
			}
			if (quitting) {
				return;
			}
			if (showProgress) {
				drawProgress(graphics);
			}
			if (redraw) {
				drawGame(graphics);
			}
			if (menuOpen) {
				drawMenu(graphics);
			}
			if (levelEnded) {
				drawLevelEnd(graphics);
			}
			if (endTransitionDone) {
				drawEndBackground(graphics);
			}
			if (endPromptShown) {
				drawArrow(graphics);
			}
		} catch (Exception e) {}
	}

	// result: 0 given y, 1 ground y, 2/3 cell, 4 ground tile (1000 for slopes)
	private final int[] groundAt(int x, int y)
	{
		// Searches the cell at y and up to two cells below for ground, lowering shift by 20 per
		// skipped cell so the height stays relative to row. With no ground in those cells the
		// height lands at least 41 pixels below y, so nothing counts as standing.
		int[] result = new int[5];
		result[1] = 1;
		try {
			int column = (x + 10) / tileWidth;
			int row = y / tileHeight;
			result[2] = column;
			result[3] = row;
			int offsetX = x + 10 - column * tileWidth;
			int tile = 0;
			int shift = tileHeight;
			int checkRow = row;
			if (checkRow <= mapMaxY && groundMap[column][checkRow] <= 0) {
				checkRow++;
				shift -= tileHeight;
			}
			if (checkRow <= mapMaxY && groundMap[column][checkRow] <= 0) {
				checkRow++;
				shift -= tileHeight;
			}
			byte ground = 0;
			if (checkRow <= mapMaxY) {
				ground = groundMap[column][checkRow];
				tile = map[column][checkRow];
			}
			int surface = ground - 1;
			if (ground <= 0) {
				surface = 40;
			}
			int slope = 0;
			// Code 64 rises to the right: the surface is 20 pixels down at the cell's left edge
			// and 1 pixel at its right edge. Code 65 is the mirror image.
			if (tile == 64) {
				surface = surface + tileWidth - offsetX;
				slope = 1;
			}
			if (tile == 65) {
				surface += offsetX;
				slope = 1;
			}
			if (slope != 0) {
				tile = 1000;
			}
			result[4] = tile;
			// Example: ground value 5 in the unit's own cell at row 6 gives 120 + 4 - 20 = 104, so
			// the 20-pixel body ends 4 pixels into that cell.
			int groundY = row * tileHeight + surface - shift;
			result[0] = y;
			result[1] = groundY;
		} catch (Exception e) {}
		return result;
	}

	private final int[] groundUnder(int unit)
	{
		return groundAt(units[1][unit], units[2][unit]);
	}

	/**
	 * Sets the expired flag unless it is already set. drawShots adds the flag to the frame, so the
	 * shot shows its next frame once before removeExpiredShots frees it on the following tick.
	 */
	private final void expireShot(int shot)
	{
		if (shots[7][shot] <= 0) {
			shots[7][shot] = 1;
		}
	}

	private final void removeExpiredShots()
	{
		for (int shot = 0; shot < maxShots; shot++) {
			if (shots[0][shot] > 0 && shots[7][shot] > 0) {
				shots[0][shot] = 0;
			}
		}
	}

	/**
	 * Forces an immediate repaint that begins with a screen clear.
	 */
	final void requestClear()
	{
		clearRequested = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * A shot that leaves the map horizontally, or gets more than 40 pixels beyond either side of
	 * the screen, expires; otherwise it is tested against every unit.
	 */
	private final void moveShot(int shot)
	{
		int x = shots[1][shot];
		int y = shots[2][shot];
		int newX = x + shots[3][shot];
		int newY = y + shots[4][shot];
		shots[1][shot] = newX;
		shots[2][shot] = newY;
		int screenX = newX - cameraX;
		if (newX >= -20 && newX <= mapWidth && screenX >= -40 && screenX <= screenWidth + 40) {
			checkShotHits(shot);
		} else {
			expireShot(shot);
		}
	}

	private final void moveShots()
	{
		for (int shot = 0; shot < maxShots; shot++) {
			if (shots[0][shot] > 0) {
				moveShot(shot);
			}
		}
	}

	/**
	 * Each hit costs 30 health. Enemies with 10 or 7 die at once; the player at full health dies
	 * on the fourth hit (100, 70, 40, 10, then -20).
	 */
	private final void hitUnit(int shot, int unit)
	{
		expireShot(shot);
		units[12][unit] -= 30;
		if (units[12][unit] <= 0) {
			kill(unit);
		}
	}

	/**
	 * reload repeats loadLevel for the current level number. Otherwise objects are stamped again,
	 * ground heights rebuilt, units respawned (forceSpawn skips prepareUnits), pads recounted and
	 * the camera put on the player.
	 */
	private final void resetLevel(boolean forceSpawn, boolean reload)
	{
		particles = null;
		noExitTile = true;
		exitReached = false;
		footerDirty = true;
		clampCameraY = true;
		restartLevel = false;
		quitRequested = false;
		saveOnMenu = true;
		levelEnded = false;
		endTransitionDone = false;
		endPromptShown = false;
		levelWon = false;
		gameCompleted = false;
		lastHealth = -1;
		stripeOffset = 0;
		labelY = 0;
		endTime = 0L;
		endMarker = null;
		for (int shot = 0; shot < maxShots; shot++) {
			shots[0][shot] = 0;
		}
		if (reload) {
			showLoading = true;
			usedTiles = null;
			usedUnits = null;
			if (!keepImages || lowDetail) {
				tiles = null;
			}
			if (!keepImages) {
				unitImages = null;
			}
			redraw = false;
			playing = false;
			loadLevel();
			return;
		}
		buildGroundMap();
		objectTiles = null;
		if (forceSpawn) {
			spawnUnits();
		} else if (prepareUnits()) {
			spawnUnits();
		}
		teleportCount = 0;
		findTeleports();
		cameraX = units[1][0];
		cameraY = units[2][0];
		checkTime = System.currentTimeMillis() + 999L;
	}

	/**
	 * Draws the playfield in layers: background, map, units, shots, particles, and finally the
	 * health display.
	 */
	private final void drawGame(Graphics graphics)
	{
		// After the end transition the last frame stays on screen, except on completion, where the
		// view keeps redrawing under the falling tiles.
		if (endTransitionDone && !gameCompleted) {
			return;
		}
		menuDirty = true;
		if (menuOpen) {
			redraw = false;
		}
		Graphics target = graphics;
		if (doubleBuffered) {
			if (bufferPending) {
				bufferImage = Image.createImage(screenWidth, viewHeight);
				bufferGraphics = bufferImage.getGraphics();
				bufferPending = false;
			}
			target = bufferGraphics;
		}
		if (hasFooter && footerDirty) {
			drawFooter(graphics);
			footerDirty = false;
		}
		target.setClip(0, viewTop, screenWidth, viewHeight);
		drawBackground(target);
		target.setColor(0);
		drawMap(target, false);
		drawUnits(target);
		drawShots(target);
		target.setClip(0, viewTop, screenWidth, screenHeight - viewTop);
		drawParticles(target, levelData[2]);
		if (freeCamera) {
			target.setColor(255, 255, 10);
			target.drawRect(0, viewTop, screenWidth - 1, viewHeight - 1);
		}
		drawHealth(target);
		if (doubleBuffered) {
			graphics.setClip(0, 0, screenWidth, viewHeight);
			graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Covers one cell before the first visible column and row and one after the last, so tiles
	 * whose image or offset reaches past their cell still appear at the view's edges.
	 */
	private final void drawMap(Graphics graphics, boolean useGrid)
	{
		int color = graphics.getColor();
		int startColumn = -1;
		int startRow = -1;
		int columns = visibleColumns;
		int rows = visibleRows;
		int firstColumn = cameraX / tileWidth;
		int firstRow = cameraY / tileHeight;
		int offsetX = cameraX - firstColumn * tileWidth;
		int offsetY = cameraY - firstRow * tileHeight;
		if (useGrid) {
			columns = gridColumns;
			rows = gridRows;
		}
		int left = startColumn * tileWidth - offsetX;
		int y = startRow * tileHeight - offsetY + viewTop;
		for (int row = startRow; row <= rows; row++) {
			int x = left;
			for (int column = startColumn; column <= columns; column++) {
				int mapX = column + firstColumn;
				int mapY = row + firstRow;
				if (mapX >= 0 && mapX <= mapMaxX && mapY >= 0 && mapY <= mapMaxY) {
					int tile = map[mapX][mapY];
					// Map bytes are signed, so codes above 127 are read back as 128-255.
					if (tile < 0) {
						tile += 256;
					}
					// Overlay codes are drawn over the back tile, code 50.
					if (tile >= overlayStart && tile <= overlayEnd || tile == overlayTile) {
						drawTile(graphics, backTile, x, y);
					}
					if (slowBlink) {
						if (tile == animTileA) {
							tile = animTileAAlt;
						}
						if (tile == animTileB) {
							tile = animTileBAlt;
						}
					}
					// Code 90 also draws code 117 one cell higher, 2 pixels lower on slow-blink
					// frames, and shows as code 118 itself on fast-blink frames.
					if (tile == 90) {
						int lift = -tileHeight;
						if (slowBlink) {
							lift += 2;
						}
						drawTile(graphics, 117, x, y + lift);
						if (fastBlink) {
							tile = 118;
						}
					}
					if (tile != 0) {
						drawTile(graphics, tile, x, y);
					}
					// On slow-blink frames, code 98 gets code 119 drawn over it with a 33% chance
					// per frame.
					if (tile == 98 && slowBlink && randomPercent() < 33) {
						drawTile(graphics, 119, x, y);
					}
				}
				x += tileWidth;
			}
			y += tileHeight;
		}
		graphics.setColor(color);
	}

	/**
	 * Every 777 ms, unless the menu is open, the level has ended or quitting is set, decides the
	 * outcome. The level is lost once the player slot is empty. It is won once no enemies remain
	 * and either the exit was reached or the map has no exit code.
	 */
	private final void checkLevelEnd()
	{
		long now = System.currentTimeMillis();
		if (now - checkTime >= 777L && !menuOpen && !levelEnded && !quitting) {
			checkTime = now;
			int players = 0;
			int enemies = 0;
			for (int unit = 0; unit < maxUnits; unit++) {
				if (units[0][unit] > 0) {
					if (unit == 0) {
						players++;
					} else {
						enemies++;
					}
				}
			}
			if (players > 0 && enemies > 0) {
				return;
			}
			if (players > 0 && !exitReached && (enemies > 0 || !noExitTile)) {
				return;
			}
			menuOpen = false;
			levelEnded = true;
			levelWon = players > 0;
			if (levelWon) {
				int killed = 0;
				// Adds kills of types 2-5 to the running total; kills of the player's own type are
				// not counted.
				for (int type = 1; type < unitTypes; type++) {
					if (kills[type] > 0) {
						killed += kills[type];
					}
				}
				totalKills += killed;
				playEffect(3);
				GameData.currentLevel++;
				if (GameData.currentLevel > GameData.highestLevel) {
					GameData.highestLevel = GameData.currentLevel;
				}
				// Passing level 9 raises the number to 10, so the game wraps to level 1 and clears
				// progress. The first two wraps continue play; the third marks the game completed
				// and resets replayCount.
				if (GameData.highestLevel > lastLevel) {
					GameData.highestLevel = lastLevel;
					GameData.savedState = 0;
					GameData.currentLevel = 1;
					GameData.progress = 0;
					replayCount++;
					if (replayCount <= 2) {
						gameCompleted = false;
						restartLevel = true;
					} else {
						replayCount = 0;
						gameCompleted = true;
						restartLevel = false;
					}
					GameData.saveAll = true;
				} else {
					gameCompleted = false;
					restartLevel = true;
				}
			} else {
				playEffect(4);
				restartLevel = true;
			}
			saveOnMenu = true;
			saveSettings();
		}
	}

	/**
	 * Shows 1 + health / 40 points, of 3 slots, leftward from the right edge: 100 gives 3, 60
	 * gives 2, 20 gives 1, and 0 none. With a footer they sit on frame images and redraw only on
	 * change. Without one they overlay the view for 3 s after a change, sliding up 1 pixel per 50
	 * ms after the first 2 s.
	 */
	private final void drawHealth(Graphics graphics)
	{
		int health = units[12][0];
		if (health < 0) {
			health = 0;
		}
		if (health > 100) {
			health = 100;
		}
		if (units[0][0] <= 0) {
			health = 0;
		}
		long now = System.currentTimeMillis();
		if (health == lastHealth) {
			if (hasFooter) {
				return;
			}
			if (now > healthChangeTime + 3000L) {
				return;
			}
		} else {
			healthChangeTime = now;
		}
		int elapsed = (int) (now - healthChangeTime);
		lastHealth = health;
		int frameTile = 83;
		byte frameHeight = tileClips[3][frameTile];
		int pointTile = 84;
		byte pointWidth = tileClips[2][pointTile];
		byte pointHeight = tileClips[3][pointTile];
		int top;
		if (hasFooter) {
			top = footerY;
			graphics.setClip(0, footerY, screenWidth, footerHeight);
		} else {
			top = viewTop;
			graphics.setClip(0, viewTop, screenWidth, viewHeight);
		}
		int y;
		if (hasFooter) {
			y = top + (footerHeight - frameHeight) / 2;
		} else {
			y = top + 3;
			if (elapsed > 2000) {
				y -= (elapsed - 2000) / 50;
			}
		}
		int filled = 1 + health / hitDamage;
		int slots = 1 + 100 / hitDamage;
		if (health <= 0) {
			filled = 0;
		}
		try {
			int spacing = pointWidth + 3;
			int x = screenWidth - spacing;
			int pointY = y + (frameHeight - pointHeight) / 2;
			graphics.setColor(0, 85, 0);
			for (int slot = 0; slot < slots; slot++) {
				if (hasFooter) {
					graphics.drawImage(tiles[frameTile], x, pointY, Graphics.TOP | Graphics.LEFT);
				}
				if (slot < filled) {
					graphics.drawImage(tiles[pointTile], x, pointY, Graphics.TOP | Graphics.LEFT);
				}
				x -= spacing;
			}
		} catch (Exception e) {}
	}

	/**
	 * Paints the bar from the geometry advanceProgress stored: black track, blue fill and yellow
	 * outline, with the progress image riding the fill edge but never left of the bar's start.
	 */
	private final void drawProgress(Graphics graphics)
	{
		try {
			if (MenuScreen.loadingImage != null) {
				MenuScreen.drawLoadingImage(graphics);
			}
		} catch (Exception e) {}
		try {
			graphics.setColor(0);
			graphics.fillRect(barX, barY, barWidth, barHeight);
			graphics.setColor(74, 174, 247);
			graphics.fillRect(barX, barY, barFill, barHeight);
			graphics.setColor(0xffff00);
			graphics.drawRect(barOutlineX, barOutlineY, barWidth, barOutlineHeight);
			if (progressImage != null) {
				int x = barX + barFill - (progressImage.getWidth() >> 1);
				if (x < barX) {
					x = barX;
				}
				graphics.drawImage(progressImage, x, barY + progressImageOffset, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {}
	}

	/**
	 * Counts one loading step. On a 176-pixel screen the margin is 12 and the bar 152 wide, and
	 * the fill is loadProgress * 152 / (loadTotal - 1). It repaints only after 4 pixels of growth
	 * or near the end.
	 */
	private final void advanceProgress()
	{
		try {
			int margin = screenWidth / 14;
			int width = screenWidth - margin - margin;
			int height = 7;
			if (progressImage != null) {
				if (MenuScreen.loadingImage != null) {
					progressImageOffset = -(progressImage.getHeight() - height >> 1);
				} else {
					height = progressImage.getHeight();
				}
			}
			barX = margin;
			// The bar sits a sixth of the height above the bottom edge, but at least its own
			// height plus 2 pixels above it.
			barY = screenHeight - screenHeight / 6;
			if (barY > screenHeight - height - 2) {
				barY = screenHeight - height - 2;
			}
			if (loadTotal <= 0) {
				barFill = width;
			} else {
				barFill = loadProgress * width / (loadTotal - 1);
			}
			barHeight = height;
			barOutlineX = margin;
			barOutlineY = barY;
			barWidth = width;
			barOutlineHeight = barHeight - 1;
		} catch (Exception e) {}
		showProgress = true;
		if (barFill >= lastProgress + 4 || loadProgress >= loadTotal - 2) {
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(1L);
			} catch (Exception e) {}
			lastProgress = barFill;
		}
		showProgress = false;
		loadProgress++;
	}

	/**
	 * Takes a map code (32 or more, converted to an index) or a raw index below 32. Missing tiles
	 * throw and are skipped.
	 */
	private final void drawTile(Graphics graphics, int tile, int x, int y)
	{
		int index = tile;
		if (tile >= tileCharOffset) {
			index = tile - tileCharOffset;
		}
		try {
			int drawX = x + tileClips[4][index];
			int drawY = y + tileClips[5][index];
			graphics.drawImage(tiles[index], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {}
	}

	/**
	 * Resets lastHealth, so drawHealth draws its points over the fresh footer.
	 */
	private final void drawFooter(Graphics graphics)
	{
		graphics.setClip(0, footerY, screenWidth, footerHeight);
		graphics.setColor(30, 200, 200);
		graphics.fillRect(0, footerY, screenWidth, footerHeight);
		try {
			if (footerImage != null) {
				graphics.drawImage(footerImage, 0, footerY, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {}
		lastHealth = -1;
	}

	/**
	 * Detail 0 fills the view with the level's average colour; higher levels tile the background
	 * images.
	 */
	private final void drawBackground(Graphics graphics)
	{
		if (detailLevel == 0) {
			graphics.setColor(bgRed, bgGreen, bgBlue);
			graphics.fillRect(0, viewTop, screenWidth, viewHeight);
			return;
		}
		int row = 0;
		if (detailLevel >= 1) {
			// Both background kinds scroll vertically at 1/parallax of the camera; only the
			// four-slice image also scrolls horizontally.
			int top = -cameraY / parallax;
			int left = 0;
			if (backgrounds.length > 1) {
				left = -cameraX / parallax;
			}
			// A positive offset, possible only with a negative camera, is moved up by whole images
			// while row counts down, so the rows above get the start colour.
			while (top > 0) {
				top -= backgrounds[0][0].getHeight();
				row--;
			}
			for (int y = top; y < screenHeight; y += backgrounds[0][0].getHeight()) {
				int part = 0;
				while (left > 0) {
					left -= backgrounds[0][0].getWidth();
					part--;
				}
				// part wraps into range. Slices wholly left of the screen are skipped but still
				// advance part, so the four slices repeat the full image across the level.
				for (; part < 0; part += backgrounds.length) {}
				for (int x = left; x < screenWidth; x += backgrounds[0][0].getWidth()) {
					if (row >= 0 && row < backgrounds[0].length) {
						if (x >= -backgrounds[0][0].getWidth() && y >= -backgrounds[0][0].getHeight()) {
							graphics.drawImage(backgrounds[part][row], x, y, Graphics.TOP | Graphics.LEFT);
						}
						part++;
						if (part >= backgrounds.length) {
							part = 0;
						}
					} else {
						// Outside the stored rows, the start colour fills above and the end colour
						// below, continuing the gradient's ends.
						if (row < 0) {
							graphics.setColor(startRed, startGreen, startBlue);
						} else {
							graphics.setColor(endRed, endGreen, endBlue);
						}
						graphics.fillRect(x, y, backgrounds[0][0].getWidth(), backgrounds[0][0].getHeight());
					}
				}
				row++;
			}
		}
	}

	/**
	 * (x, y) is the frame's bottom centre before the clip offsets. Only the frame's rectangle is
	 * clipped, and the whole sheet is drawn shifted behind it. Flipped frames use the mirrored
	 * sheet and a mirrored source x: a 20-pixel frame at x 10 in a 100-pixel sheet is read at x
	 * 70.
	 */
	final void drawUnitFrame(Graphics graphics, int type, int frame, int x, int y, boolean flipped)
	{
		int index = (type - 1) * framesPerUnit + frame;
		try {
			int offsetX = unitClips[4][index] + spriteOffsetX;
			int imageOffset = 0;
			if (flipped) {
				offsetX = -offsetX;
				imageOffset = unitTypes;
			}
			int drawX = x + offsetX;
			int bottom = y + unitClips[5][index];
			int halfClip = unitClips[2][index] >> 1;
			if (unitClips[2][index] != 0 && unitClips[3][index] != 0) {
				int top = bottom - unitClips[3][index];
				int left = drawX - halfClip;
				int clipTop = top;
				int clipHeight = unitClips[3][index];
				// Anything above viewTop is clipped off, so sprites never cover a footer at the
				// top.
				if (clipTop < viewTop) {
					clipTop = viewTop;
					clipHeight -= clipTop - top;
				}
				if (left < screenWidth && top < screenHeight) {
					graphics.setClip(left, clipTop, unitClips[2][index], clipHeight);
					int sourceX = toUnsigned(unitClips[0][index]);
					if (flipped) {
						sourceX = unitImages[type - 1].getWidth() - toUnsigned(unitClips[0][index]) - unitClips[2][index];
					}
					graphics.drawImage(unitImages[type - 1 + imageOffset], left - sourceX, top - toUnsigned(unitClips[1][index]), Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Anchors the frame at the unit's bottom centre, (x + 10, y + 20). The player is hidden while
	 * the menu screen is active, on alternate ticks during the hurt cooldown unless attacking or
	 * dying, and while blinking, except when showBlinkFrame is set; that flag is cleared once
	 * used.
	 */
	private final void drawUnit(Graphics graphics, int unit, int x, int y)
	{
		if (unit == 0 && menuActive) {
			return;
		}
		try {
			int type = units[0][unit];
			if (type <= 0) {
				return;
			}
			int frame = units[5][unit];
			if (forcedFrame >= 0) {
				frame = forcedFrame;
			}
			int index = (type - 1) * framesPerUnit + frame;
			// A frame below the death states with no size falls back to frame 1. While
			// fallbackFrames is set, frames with a nonzero source position are kept, and draw
			// nothing.
			if (frame < deathState && (unitClips[2][index] == 0 && unitClips[3][index] == 0 && (unitClips[0][index] == 0 && unitClips[1][index] == 0 || !fallbackFrames))) {
				frame = 1;
			}
			if (unit == 0 && playerBlinking) {
				if (!showBlinkFrame) {
					return;
				}
				showBlinkFrame = false;
			}
			int drawX = x + 10;
			int drawY = y + 20;
			boolean flipped = isFlipped(unit);
			if (unit == 0 && hurt && frameToggle && units[5][unit] < attackState) {
				return;
			}
			drawUnitFrame(graphics, type, frame, drawX, drawY, flipped);
		} catch (Exception e) {}
	}

	final int randomPercent()
	{
		return Math.abs(random.nextInt() % 100);
	}

	/**
	 * Splits 0-65535 into high and low bytes: 1000 gives 3 and 232, stored as 3 and -24.
	 */
	static final byte[] toBytes(int value)
	{
		byte[] bytes = new byte[2];
		int high = value / 256;
		int low = value - 256 * high;
		bytes[0] = toSignedByte(high);
		bytes[1] = toSignedByte(low);
		return bytes;
	}

	/**
	 * Reverses toBytes: 3 * 256 + 232 = 1000.
	 */
	static final int toUnsignedShort(byte high, byte low)
	{
		return 256 * toUnsigned(high) + toUnsigned(low);
	}

	/**
	 * Signed variant: a negative value is first wrapped by 65536, so -2 becomes 65534, giving the
	 * bytes -1 and -2.
	 */
	static final byte[] toShortBytes(int value)
	{
		if (value < 0) {
			value = 65536 + value;
		}
		byte[] bytes = new byte[2];
		int high = value / 256;
		int low = value - 256 * high;
		bytes[0] = toSignedByte(high);
		bytes[1] = toSignedByte(low);
		return bytes;
	}

	/**
	 * Reverses toShortBytes: 65534 exceeds 32767 and becomes -2.
	 */
	static final int toShort(byte high, byte low)
	{
		int value = 256 * toUnsigned(high) + toUnsigned(low);
		if (value > 32767) {
			value -= 65536;
		}
		return value;
	}

	/**
	 * Game thread. After loading the texts and progress images, the outer loop loads a level and
	 * the inner loop runs one pass per frame until the menu screen closes, which leads to a
	 * reload, or play is quit.
	 */
	public final void run()
	{
		texts = GameData.resources.readStrings("st");
		GameData.refresh();
		try {
			progressImage2 = GameData.loadImage("/il2.png");
		} catch (Exception e) {}
		try {
			progressImage = GameData.loadImage("/il1.png");
		} catch (Exception e) {}
		if (menuActive) {
			saveOnMenu = false;
			showMenuScreen();
			saveOnMenu = true;
			menuScreen.update();
		}
		boolean wasMenuActive = menuActive;
		while (running) {
			loadLevel();
			while (running) {
				// While the menu screen is active, the loop only services it, without the sleep or
				// key handling below.
				if (menuActive) {
					wasMenuActive = menuActive;
					menuScreen.update();
					continue;
				}
				if (menuActive != wasMenuActive) {
					wasMenuActive = menuActive;
					break;
				}
				try {
					Thread.sleep(7L);
				} catch (Exception e) {}
				// singlePress is cleared after one handling. repeatPress stays set, so a held key
				// acts on every pass until keyReleased clears currentKey.
				if (currentKey != 0 && (singlePress || repeatPress)) {
					processKey();
					singlePress = false;
				}
				checkLevelEnd();
				// tick skips all movement while playing is false but still paints.
				playing = !(menuOpen || freeCamera || quitting || levelEnded || endTransitionDone || endPromptShown);
				if (endTransitionDone) {
					playing = false;
					// The prompt arrow and the confirmation keys become active 777 ms after the
					// end transition finishes.
					if (!endPromptShown && System.currentTimeMillis() > endTime + 777L) {
						endPromptShown = true;
					}
				}
				if (quitting) {
					break;
				}
				tick();
				afterTick();
			}
			if (quitting) {
				break;
			}
		}
		// With quitting set, paint stops right after the clear. Everything is then saved, sound
		// closed and the MIDlet quit.
		showLoading = false;
		quitting = true;
		requestClear();
		GameData.saveAll = true;
		GameData.save();
		closeSound();
		MainMidlet.quit();
	}

	/**
	 * Stores the resumable marker and the current level in save bytes 8 and 9. Clearing saveOnMenu
	 * keeps showMenuScreen from saving again.
	 */
	final void saveProgress()
	{
		saveOnMenu = false;
		GameData.savedState = 1;
		GameData.saveData[8] = (byte) GameData.savedState;
		GameData.saveData[9] = (byte) GameData.currentLevel;
		GameData.save();
	}

	final void saveSettings()
	{
		saveOnMenu = false;
		GameData.save();
	}

	/**
	 * Stamps the objects onto the map, then gives each cell holding code 48 + i the height at
	 * entry i of the height resource, scanning the map once per entry.
	 */
	private final void buildGroundMap()
	{
		placeObjects();
		byte[] heights = GameData.resources.readBytes("pl", -1);
		int count = heights.length;
		int firstTile = 48;
		for (int i = 0; i < count; i++) {
			for (int row = 0; row <= mapMaxY; row++) {
				for (int column = 0; column <= mapMaxX; column++) {
					if (map[column][row] == firstTile + i) {
						groundMap[column][row] = heights[i];
					}
				}
			}
		}
	}

	/**
	 * Empties every slot and kill count, then spawns the 30 unit triples, read unsigned from byte
	 * 9, at column * 20 and row * 20. Type 0 marks an unused triple.
	 */
	private final void spawnUnits()
	{
		int offset = unitDataOffset;
		for (int type = 0; type < unitTypes; type++) {
			kills[type] = 0;
		}
		for (int unit = 0; unit < maxUnits; unit++) {
			units[0][unit] = 0;
		}
		for (int slot = 0; slot < unitSlots; slot++) {
			try {
				int column = toUnsigned(levelData[offset]);
				offset++;
				int row = toUnsigned(levelData[offset]);
				offset++;
				int type = toUnsigned(levelData[offset]);
				offset++;
				if (type > 0) {
					spawnUnit(type, column * tileWidth, row * tileHeight);
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Copies a 5x3 block, 15 bytes per type stored row by row, with its top-left at (column, row).
	 * Zero bytes keep the existing map code, and cells outside the map are skipped.
	 */
	private final void placeObject(int type, int column, int row)
	{
		int size = objectWidth * objectHeight;
		try {
			if (objectTiles == null) {
				objectTiles = GameData.resources.readBytes("obg", -1);
			}
			int index = type * size;
			for (int y = row; y < row + objectHeight; y++) {
				for (int x = column; x < column + objectWidth; x++) {
					byte tile = objectTiles[index];
					try {
						if (tile != 0) {
							map[x][y] = tile;
						}
					} catch (Exception e) {}
					index++;
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * When the canvas shows again, the footer, and with the menu open also the game view, are
	 * marked for redraw and painted at once.
	 */
	public void showNotify()
	{
		super.showNotify();
		try {
			footerDirty = true;
			if (menuOpen) {
				redraw = true;
			}
			repaint();
			serviceRepaints();
		} catch (Exception e) {}
	}

	/**
	 * Sounds numbered 7 (musicSound) and up are music and play only through the music flag, which
	 * always plays musicSound. Effects are skipped before level 1.
	 */
	public static final void playSound(int sound, boolean music)
	{
		if (GameData.currentLevel < 1 && sound < musicSound) {
			return;
		}
		if (!music && sound >= musicSound) {
			return;
		}
		if (GameData.soundOn) {
			// The first sound sets up the player. The screen is cleared just before, with
			// menuActive lowered for that repaint and restored afterwards.
			if (Sound.player == null) {
				boolean wasMenuActive = menuActive;
				menuActive = false;
				MainMidlet.canvas.requestClear();
				menuActive = wasMenuActive;
				Sound.init(MainMidlet.canvas);
			}
			if (music) {
				sound = musicSound;
			}
			Sound.play(sound);
		}
	}

	public static final void playEffect(int sound)
	{
		playSound(sound, false);
	}

	public static void closeSound()
	{
		Sound.close();
	}

	public static void stopSound()
	{
		Sound.stop();
	}

	/**
	 * Tests the shot's rectangle against every live unit's box, the player included; each box is
	 * centred horizontally and bottom-aligned in its 20-pixel cell.
	 */
	private final void checkShotHits(int shot)
	{
		int left = shots[1][shot];
		int top = shots[2][shot];
		int right = left + shots[5][shot];
		int bottom = top + shots[6][shot];
		for (int unit = 0; unit < maxUnits; unit++) {
			if (units[0][unit] > 0) {
				int unitLeft = units[1][unit] + (20 - units[10][unit]) / 2;
				int unitTop = units[2][unit] + 20 - units[11][unit];
				int unitRight = unitLeft + units[10][unit];
				int unitBottom = unitTop + units[11][unit];
				if (left < unitRight && right > unitLeft && top < unitBottom && bottom > unitTop) {
					hitUnit(shot, unit);
				}
			}
		}
	}

	/**
	 * Boxes are bottom-aligned at the unit's x. For an enemy the loop checks slot 0 and returns at
	 * the first other enemy, so enemies only test the player. A stomp kills what it touches and
	 * ignores the cooldown; other contact damages the player and restarts the cooldown.
	 */
	private final void checkCollisions(int unit, boolean stomp)
	{
		if (isHurtCooldown(stomp)) {
			return;
		}
		boolean isEnemy = unit > 0;
		int left = units[1][unit];
		int top = units[2][unit] + 20 - units[11][unit];
		int right = left + units[10][unit];
		int bottom = top + units[11][unit];
		for (int other = 0; other < maxUnits; other++) {
			if (other != unit) {
				if (isEnemy && other > 0) {
					return;
				}
				if (units[0][other] > 0 && units[5][other] < deathState) {
					int otherLeft = units[1][other];
					int otherTop = units[2][other] + 20 - units[11][other];
					int otherRight = otherLeft + units[10][other];
					int otherBottom = otherTop + units[11][other];
					if (left < otherRight && right > otherLeft && top < otherBottom && bottom > otherTop) {
						if (stomp) {
							kill(other);
						} else {
							playEffect(2);
							collide(unit, other);
							hurtTime = System.currentTimeMillis();
							hurt = true;
						}
					}
				}
			}
		}
	}

	private final void drawArrow(Graphics graphics)
	{
		if (arrowImage != null) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * A cell with ground blocks only if its drawn tile reaches down to the point 2 pixels below
	 * the top of the body. Cells outside the map count as blocked.
	 */
	private final boolean isBlockedAbove(int unit)
	{
		boolean blocked = true;
		int headY = units[2][unit] + 20 - units[11][unit] + 2;
		int column = (units[1][unit] + 10) / tileWidth;
		int row = headY / tileHeight;
		try {
			blocked = groundMap[column][row] > 0;
			if (blocked) {
				int tile = map[column][row] - tileCharOffset;
				if (row * tileHeight + tileClips[3][tile] + tileClips[5][tile] < headY) {
					blocked = false;
				}
			}
		} catch (Exception e) {}
		return blocked;
	}

	/**
	 * Acts only once per unit: a unit already at the death state or beyond is left alone, so each
	 * kill is counted once.
	 */
	private final void kill(int unit)
	{
		if (units[5][unit] < deathState) {
			units[5][unit] = deathState;
			try {
				kills[units[0][unit] - 1]++;
			} catch (Exception e) {}
			if (unit == 0) {
				playEffect(5);
				vibrate();
			} else {
				playEffect(6);
			}
		}
	}

	/**
	 * Attack states 7-9 step every tick, so fire yields a shot and state 0 on the third tick.
	 * Death states step every third tick, and past 12 the unit is removed. After a teleport death
	 * it moves to the next pad and plays the states back from 12 to 9, which returns it to state
	 * 0.
	 */
	private final void updateStates()
	{
		for (int unit = 0; unit < maxUnits; unit++) {
			if (units[0][unit] > 0) {
				if (units[5][unit] >= attackState && units[5][unit] <= deathState + 2) {
					units[15][unit]++;
					if (units[5][unit] < deathState) {
						units[15][unit] += 2;
					}
					if (units[15][unit] <= 2) {
						continue;
					}
					units[15][unit] = 0;
					// In reverse, the player waits until it has been on screen for more than 2
					// frames, so it reappears once the camera has caught up. An enemy jumps on
					// arrival.
					if (units[16][unit] != 3) {
						units[5][unit]++;
					} else if (units[18][unit] > 2 || unit > 0) {
						units[5][unit]--;
						if (units[5][unit] < deathState) {
							units[5][unit] = 0;
							units[16][unit] = 0;
							if (unit > 0) {
								jump(unit);
								units[16][unit] = 0;
							}
						}
					}
				}
				// Reaching state 10 from an attack fires the shot; the special-move check keeps
				// the reverse teleport pass from firing as it passes state 10.
				if (units[5][unit] == attackState + 3 && units[16][unit] != 3) {
					units[5][unit] = 0;
					shoot(unit);
				}
				if (units[5][unit] > deathState + 2) {
					if (units[16][unit] < 2) {
						units[0][unit] = 0;
					} else {
						teleport(unit);
						units[5][unit] = deathState + 2;
						units[16][unit] = 3;
					}
				}
			}
		}
	}

	/**
	 * The player gets 100 - 40 * replayCount health (100, 60 or 20) and speeds of 6. Other types
	 * get 10 health and speeds of 5, and type 3 gets 7 health and speeds of 2. The box size comes
	 * from the type's frame 1, defaulting to 20x20.
	 */
	private final void spawnUnit(int type, int x, int y)
	{
		int index = (type - 1) * framesPerUnit + 1;
		byte width = 20;
		byte height = 20;
		int health = 100 - hitDamage * replayCount;
		int speed = 6;
		int jumpSpeed = 6;
		if (type > 1) {
			health = 10;
			speed = 5;
			jumpSpeed = 5;
		}
		if (type == 3) {
			health = 7;
			speed /= 2;
			jumpSpeed /= 2;
		}
		try {
			width = unitClips[2][index];
			height = unitClips[3][index];
		} catch (Exception e) {}
		int firstSlot = 0;
		if (type > 1) {
			firstSlot = 1;
		}
		// Non-player types search from slot 1, so slot 0 stays the player's. When every slot is
		// taken the unit is dropped, and enemies face left half the time.
		for (int slot = firstSlot; slot < maxUnits; slot++) {
			if (units[0][slot] <= 0) {
				for (int field = 0; field < units.length; field++) {
					units[field][slot] = 0;
				}
				units[0][slot] = type;
				units[1][slot] = x;
				units[2][slot] = y;
				if (slot > 0 && randomPercent() < 50 && !levelEnded) {
					units[4][slot] = 1;
				}
				units[10][slot] = width;
				units[11][slot] = height;
				units[12][slot] = health;
				units[13][slot] = speed;
				units[14][slot] = jumpSpeed;
				return;
			}
		}
	}

	/**
	 * Only the player loses health, 40 per contact: 100, 60, 20, then -20 kills it on the third
	 * contact. invincible skips all of this, and vibrate runs when both units survive.
	 */
	private final void collide(int unit, int other)
	{
		if (invincible) {
			return;
		}
		if (unit == 0) {
			units[12][unit] -= hitDamage;
		}
		if (other == 0) {
			units[12][other] -= hitDamage;
		}
		if (units[12][unit] <= 0) {
			kill(unit);
		}
		if (units[12][other] <= 0) {
			kill(other);
		}
		if (units[12][unit] > 0 && units[12][other] > 0) {
			vibrate();
		}
	}

	/**
	 * Row 3 indexes the jump table: index 0 starts a jump, and leaving the table resets it to 0,
	 * after which falling takes over. A full jump rises 18, 12, 12, 12, 6, 3 and 1 pixels, 64 in
	 * all, and moves 6 pixels sideways per step. Bouncing doubles each rise, to 128, and cancels
	 * the sideways move.
	 */
	private final void jump(int unit)
	{
		if (jumpTable == null) {
			// triples of horizontal step, vertical step and animation state
			int speed = 6;
			int rise = -6;
			jumpTable = new int[]{0, 0, fallState, speed, 3 * rise, fallState + 1, speed, 2 * rise, fallState + 1, speed, 2 * rise, fallState + 1, speed, 2 * rise,
					fallState + 1, speed, rise, fallState + 1, speed, rise / 2, fallState + 1, speed, rise / 4, fallState + 2};
			jumpLength = jumpTable.length;
		}
		int step = units[3][unit];
		boolean bouncing = units[16][unit] > 0;
		// With every key released between the first two steps and the last, the jump skips to its
		// final step, so a tap rises 18 + 1 = 19 pixels.
		if (unit == 0 && currentKey == 0 && (step > 5 && step < jumpLength - 3 && !bouncing)) {
			step = jumpLength - 3;
		}
		try {
			int dx = jumpTable[step];
			if (units[4][unit] > 0) {
				dx = -dx;
			}
			if (bouncing || units[13][unit] == 0) {
				dx = 0;
			}
			if (dx != 0 && canMove(unit, units[1][unit] + dx, units[2][unit])) {
				units[1][unit] += dx;
			}
			units[6][unit] = dx;
			step++;
			int dy = jumpTable[step];
			if (bouncing) {
				dy *= 2;
			}
			int distance = dy;
			if (distance < 0) {
				distance = -distance;
			}
			int risen = 0;
			int i = 0;
			// Rises pixel by pixel; a ceiling moves the index forward so the next frame runs the
			// final step.
			while (i < distance) {
				if (!isBlockedAbove(unit)) {
					if (units[2][unit] > 0) {
						units[2][unit]--;
						risen++;
					}
					i++;
					continue;
				}
				if (step < jumpLength - 5) {
					step = jumpLength - 5;
				}
				break;
			}
			units[7][unit] = -risen;
			if (units[2][unit] < 1) {
				units[2][unit] = 1;
			}
			step++;
			if (units[5][unit] < attackState) {
				units[5][unit] = jumpTable[step];
			}
			step++;
		} catch (Exception e) {}
		if (step >= jumpLength) {
			step = 0;
			units[16][unit] = 0;
		}
		units[3][unit] = step;
	}

	/**
	 * Continues jumps in progress: row 3 stays above 0 until a jump ends.
	 */
	private final void updateJumps()
	{
		for (int unit = 0; unit < maxUnits; unit++) {
			if (units[0][unit] > 0 && units[3][unit] > 0) {
				jump(unit);
			}
		}
	}

	/**
	 * Gravity. Speed grows by 2 per frame from the last vertical speed, which standing on ground
	 * resets, moving at most 20 px per frame and stopping pixel by pixel on ground. The horizontal
	 * drift of the last walk step is kept.
	 */
	private final void fall(int unit)
	{
		// Example from rest: row 7 starts at 0, so the unit drops 1, 3, 5, 7 pixels and so on per
		// frame, up to 20. After a jump, row 7 holds minus the last rise, which sets the first
		// fall speed.
		if (checkGround(unit)) {
			units[7][unit] = 0;
			return;
		}
		int speed = Math.abs(units[7][unit]);
		if (speed <= 0) {
			speed = 1;
		}
		units[7][unit] = speed + 2;
		if (speed > 20) {
			speed = 20;
		}
		for (int i = 0; i < speed; i++) {
			if (!checkGround(unit)) {
				units[2][unit]++;
			}
		}
		int dx = units[6][unit];
		if (dx != 0 && canMove(unit, units[1][unit] + dx, units[2][unit])) {
			units[1][unit] += dx;
		}
		// Only the player's fall stomps, killing what it lands on.
		if (unit == 0) {
			checkCollisions(unit, true);
		}
		// Falling below the map kills the unit. For the player, the camera's lower clamp is also
		// lifted so the view follows.
		if (units[2][unit] > mapHeight) {
			kill(unit);
			if (unit == 0) {
				clampCameraY = false;
			}
		}
	}

	/**
	 * Applies gravity and special tiles to units not mid-jump that are near the player, or to all
	 * units with updateAll, or to units already airborne even far away. freeMove leaves the player
	 * out.
	 */
	private final void updateFalling()
	{
		int playerX = units[1][0];
		int playerY = units[2][0];
		int first = 0;
		if (freeMove) {
			first = 1;
		}
		for (int unit = first; unit < maxUnits; unit++) {
			if (units[0][unit] > 0 && units[3][unit] <= 0
					&& (Math.abs(units[1][unit] - playerX) < activeRangeX && Math.abs(units[2][unit] - playerY) < activeRangeY || updateAll || !isOnGround(unit))) {
				fall(unit);
				checkSpecialTiles(unit);
			}
		}
	}

	/**
	 * Uses the cell recorded by the last checkGround, or the one below when that cell is empty. A
	 * spring bounces the unit. A teleport takes enemies at once, and the player only while key 8
	 * is held; it starts the death states with special move 2 and notes the pad's index.
	 */
	private final void checkSpecialTiles(int unit)
	{
		// A spring sets special move 1, so the jump it starts rises at double height with no
		// sideways move.
		int column = units[20][unit];
		int row = units[21][unit];
		try {
			byte tile = map[column][row];
			byte ground = groundMap[column][row];
			if (ground <= 0 && row <= mapMaxY) {
				row++;
				tile = map[column][row];
				ground = groundMap[column][row];
			}
			if (ground > 0) {
				if (tile == springTile && isOnGround(unit)) {
					units[16][unit] = 1;
					jump(unit);
				}
				if (tile == teleportTile && teleportCount > 0 && isOnGround(unit) && (unit > 0 || currentKey == KEY_NUM8) && units[5][unit] < deathState) {
					units[16][unit] = 2;
					units[5][unit] = deathState;
					int found = 0;
					int i = 0;
					while (i < teleportCount) {
						if (teleports[0][i] != column || teleports[1][i] != row) {
							i++;
							continue;
						}
						found = i;
						if (unit == 0) {
							playEffect(1);
						}
						break;
					}
					units[17][unit] = found;
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Sets exitReached when any of the 9 cells around the player's cell holds exit code 71 or 72;
	 * cells off the map throw and are skipped.
	 */
	private final void checkExit()
	{
		int column = (units[1][0] + 10) / tileWidth;
		int row = units[2][0] / tileHeight;
		for (int y = row - 1; y <= row + 1; y++) {
			for (int x = column - 1; x <= column + 1; x++) {
				try {
					byte tile = map[x][y];
					if (tile == 71 || tile == 72) {
						exitReached = true;
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Standing means y equals the ground height or is 1 pixel off it, in which case the unit snaps
	 * on. It also stores the cell and ground tile in rows 20-22 and the standing flag in row 19,
	 * which isOnGround reads without recomputing.
	 */
	private final boolean checkGround(int unit)
	{
		int[] ground = groundUnder(unit);
		boolean onGround = ground[0] == ground[1];
		if (!onGround && Math.abs(ground[0] - ground[1]) < 2) {
			units[2][unit] = ground[1];
			onGround = true;
		}
		units[20][unit] = ground[2];
		units[21][unit] = ground[3];
		units[22][unit] = ground[4];
		if (onGround) {
			units[19][unit] = 1;
		} else {
			units[19][unit] = 0;
		}
		return onGround;
	}

	private final boolean isOnGround(int unit)
	{
		return units[19][unit] > 0;
	}

	/**
	 * x is accepted only when the 20-pixel body stays inside the map. Rises up to 10 pixels lift
	 * the unit at once, and higher ground blocks. Enemies are also blocked by drops over 10
	 * pixels, so they turn at ledges, while the player walks off and falls.
	 */
	private final boolean canMoveTo(int unit, int x, int y, int dx)
	{
		boolean allowed = false;
		boolean isEnemy = unit > 0;
		if (x >= 0 && x + 20 <= mapWidth) {
			allowed = true;
			int currentY = units[2][unit];
			int[] ground = groundAt(x, y);
			units[22][unit] = ground[4];
			if (ground[1] < currentY || isEnemy && ground[1] > currentY) {
				if (Math.abs(currentY - ground[1]) <= 10) {
					if (ground[1] < currentY) {
						units[2][unit] = ground[1];
					}
				} else {
					allowed = false;
				}
			}
		}
		return allowed;
	}

	private final boolean canMove(int unit, int x, int y)
	{
		return canMoveTo(unit, x, y, 0);
	}

	final void vibrate()
	{
		if (GameData.vibrationOn) {
			try {
				Sound.vibrate();
			} catch (Exception e) {}
		}
	}

	/**
	 * Spawns a shot from frame 13 of the unit's sheet, stored in row 0 as frame index plus one so
	 * 0 can mean free. It starts 20 pixels ahead of the centre and 10 up, or 20 plus its width
	 * behind when facing left, and moves 10 pixels per tick. With all 7 slots busy, no shot is
	 * made.
	 */
	private final void shoot(int unit)
	{
		int frame = (units[0][unit] - 1) * framesPerUnit + shotFrame + 1;
		int startX = units[1][unit] + 10;
		int startY = units[2][unit] + 10;
		int offsetX = 20;
		int offsetY = -10;
		int speedX = 10;
		int speedY = 0;
		byte width = 10;
		byte height = 10;
		try {
			width = unitClips[2][frame - 1];
			height = unitClips[3][frame - 1];
		} catch (Exception e) {}
		if (units[4][unit] > 0) {
			offsetX = -offsetX - width;
			speedX = -speedX;
		}
		int shot = 0;
		while (shot < maxShots) {
			if (shots[0][shot] > 0) {
				shot++;
				continue;
			}
			shots[0][shot] = frame;
			shots[1][shot] = startX + offsetX;
			shots[2][shot] = startY + offsetY;
			shots[3][shot] = speedX;
			shots[4][shot] = speedY;
			shots[5][shot] = width;
			shots[6][shot] = height;
			shots[7][shot] = 0;
			shots[10][shot] = units[0][unit];
			break;
		}
	}

	/**
	 * Passes the shot's bottom edge, its top plus the frame height, because drawUnitFrame anchors
	 * at the bottom; the sign of the x velocity picks the facing.
	 */
	private final void drawShots(Graphics graphics)
	{
		for (int shot = 0; shot < maxShots; shot++) {
			int frame = shots[0][shot];
			if (frame > 0) {
				int x = shots[1][shot] - cameraX;
				int y = shots[2][shot] - cameraY + viewTop;
				if (x >= -20 && x <= screenWidth && y >= -20 && y <= viewHeight + viewTop) {
					try {
						int index = frame - 1;
						boolean flipped = shots[3][shot] < 0;
						drawUnitFrame(graphics, shots[10][shot], shotFrame + shots[7][shot], x, y + unitClips[3][index], flipped);
					} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Creates density * width * height / 16384 particles on first use: density 2 on 176x188 gives
	 * 4. Each is 1-2 pixels and drifts -5 to 4 sideways and 2-11 down per frame in screen
	 * coordinates, wrapping around the view; loading clears the table.
	 */
	final void drawParticles(Graphics graphics, int density)
	{
		if (particles == null) {
			particles = new int[5][density * screenWidth * viewHeight / 16384];
			for (int i = 0; i < particles[0].length; i++) {
				particles[0][i] = 1 + Math.abs(random.nextInt() % 2);
				particles[1][i] = Math.abs(random.nextInt() % screenWidth);
				particles[2][i] = Math.abs(random.nextInt() % viewHeight);
				particles[3][i] = random.nextInt() % 10 >> 1;
				particles[4][i] = 2 + Math.abs(random.nextInt() % 10);
			}
		}
		int count = particles[0].length;
		graphics.setColor(0xffffff);
		for (int i = 0; i < count; i++) {
			if (particles[3][i] != 0 || particles[4][i] != 0) {
				graphics.fillRect(particles[1][i], particles[2][i] + viewTop, particles[0][i], particles[0][i]);
				particles[1][i] += particles[3][i];
				particles[2][i] += particles[4][i];
				if (particles[2][i] < 0) {
					particles[2][i] += viewHeight;
				}
				if (particles[2][i] > viewHeight) {
					particles[2][i] -= viewHeight;
				}
				if (particles[1][i] < 0) {
					particles[1][i] += screenWidth;
				}
				if (particles[1][i] > screenWidth) {
					particles[1][i] -= screenWidth;
				}
			}
		}
	}

	/**
	 * Draws from the last slot down, so the player in slot 0 ends up on top. Row 18 counts
	 * on-screen frames up to 100 and drops to 0 off screen.
	 */
	private final void drawUnits(Graphics graphics)
	{
		for (int unit = maxUnits - 1; unit >= 0; unit--) {
			if (units[0][unit] > 0) {
				int x = units[1][unit] - cameraX;
				int y = units[2][unit] - cameraY + viewTop;
				if (x >= -20 && x <= screenWidth && y >= -20 && y <= viewHeight + viewTop) {
					drawUnit(graphics, unit, x, y);
					if (units[18][unit] < 100) {
						units[18][unit]++;
					}
				} else {
					units[18][unit] = 0;
				}
			}
		}
	}

	/**
	 * The four scroll helpers move the camera by scrollSpeed, 2 pixels, and tick clamps the
	 * result.
	 */
	private final void scrollDown()
	{
		cameraY += scrollSpeed;
	}

	private final void scrollLeft()
	{
		cameraX -= scrollSpeed;
	}

	private final void scrollRight()
	{
		cameraX += scrollSpeed;
	}

	private final void scrollUp()
	{
		cameraY -= scrollSpeed;
	}

	/**
	 * True for 2300 ms after a contact hit unless the check is for a stomp. Once the time has
	 * passed, the flag is cleared.
	 */
	private final boolean isHurtCooldown(boolean stomp)
	{
		if (hurt && !stomp) {
			if (System.currentTimeMillis() < hurtTime + 2300L) {
				return true;
			}
			hurt = false;
		}
		return false;
	}
}
