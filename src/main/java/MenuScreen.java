import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu screen. While GameCanvas.menuActive is set it draws on the game canvas and takes its
 * keys. Page 0 is the main menu (new game, continue, exit), page 1 the game-completed page. Its
 * statics serve the game's text and its loading and clear screens.
 */
public class MenuScreen
{
	static int screenWidth;
	static int screenHeight;
	static GameFont font;
	static Font systemFont;
	static int textColor;
	static boolean backgroundReady;
	/** Drawn behind the menu and the loading bar. */
	static Image loadingImage;
	GameCanvas canvas;
	int page;
	/** The main menu's entries as indices into text row 0: 0 new game, 1 continue, 2 exit. */
	int[] items;
	int selection;

	static void init()
	{
		systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		font = new GameFont(systemFont);
		textColor = 0xffffff;
		try {
			loadingImage = GameData.loadImage("/bg.png");
		} catch (Exception e) {}
	}

	static void drawLoadingImage(Graphics graphics)
	{
		graphics.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Fills the screen and centres the text on it, with the loading image behind it when asked.
	 */
	static void clearScreen(Graphics graphics, String text, boolean withImage)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (withImage && loadingImage != null) {
			drawLoadingImage(graphics);
		}
		graphics.setColor(textColor);
		font.drawString(graphics, text, (screenWidth - font.stringWidth(text)) / 2, (screenHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	MenuScreen(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Back to the main menu, for a menu screen that opens again.
	 */
	void reset()
	{
		page = 0;
	}

	/**
	 * Opening the menu screen starts the music.
	 */
	void show()
	{
		GameCanvas.playSound(GameCanvas.musicSound, true);
		openPage();
	}

	/**
	 * Selects the page's first entry. Continue is listed only while a game is saved.
	 */
	void openPage()
	{
		selection = 0;
		if (GameData.savedState == 1) {
			items = new int[]{0, 1, 2};
		} else {
			items = new int[]{0, 2};
		}
		canvas.repaint();
	}

	/**
	 * The game loop calls this with no pause of its own, so it paces itself to about one frame.
	 */
	void update()
	{
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			Thread.sleep(99L);
		} catch (Exception e) {}
	}

	/**
	 * Up (-1, '2') and down (-2, '8') move the selection, select (-5, -6, '5') picks. On page 1
	 * any key goes back to the main menu.
	 */
	void keyPressed(int key)
	{
		if (page != 0) {
			page = 0;
			openPage();
			return;
		}
		if (key == -1 || key == '2') {
			selection = (selection + items.length - 1) % items.length;
		}
		if (key == -2 || key == '8') {
			selection = (selection + 1) % items.length;
		}
		if (key == -5 || key == -6 || key == '5') {
			int item = items[selection];
			if (item == 2) {
				canvas.running = false;
				return;
			}
			// The game loop loads the level once the menu screen is left.
			GameData.currentLevel = 1;
			if (item == 1) {
				GameData.currentLevel = GameData.saveData[9];
			}
			canvas.releaseResources();
			return;
		}
		canvas.repaint();
	}

	void keyReleased(int key)
	{
	}

	void paint(Graphics graphics)
	{
		clearScreen(graphics, "", true);
		backgroundReady = true;
		String[] lines = GameCanvas.texts[page];
		int count = lines.length;
		if (page == 0) {
			count = items.length;
		}
		int lineHeight = font.getHeight() + 4;
		int y = (screenHeight - lineHeight * count) / 2;
		for (int i = 0; i < count; i++) {
			String text = lines[i];
			if (page == 0) {
				text = lines[items[i]];
				if (i == selection) {
					graphics.setColor(29, 193, 0);
					graphics.fillRect(screenWidth / 6, y - 2, screenWidth - screenWidth / 3, lineHeight);
				}
			}
			graphics.setColor(textColor);
			font.drawString(graphics, text, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
	}
}
