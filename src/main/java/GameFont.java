import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font: the phone's system font, drawn in the current colour.
 */
public class GameFont
{
	Font font;

	GameFont(Font font)
	{
		this.font = font;
	}

	int stringWidth(String text)
	{
		return font.stringWidth(text);
	}

	int getHeight()
	{
		return font.getHeight();
	}

	void drawString(Graphics graphics, String text, int x, int y, int anchor)
	{
		graphics.setFont(font);
		graphics.drawString(text, x, y, anchor);
	}
}
