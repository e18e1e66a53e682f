import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from a glyph sheet. The font file holds the characters of the sheet (one
 * string), one advance width per character, and the sheet: one row of equal cells, glyph i
 * left-aligned in cell i.
 */
public class Font
{
	public int height;
	public int lineHeight;

	private String chars;
	private byte[] advances;
	private Image sheet;
	private int cellWidth;
	private int spaceWidth;

	public Font(String resourceName)
	{
		try {
			ResourceReader reader = ResourceReader.open(resourceName);
			chars = reader.readStrings()[0];
			advances = reader.readBytes();
			sheet = reader.readImage();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		cellWidth = sheet.getWidth() / chars.length();
		height = sheet.getHeight();
		lineHeight = height + 2;
		int space = chars.indexOf(' ');
		spaceWidth = space < 0 ? cellWidth >> 1 : advances[space] & 0xFF;
	}

	private int advance(char c)
	{
		int index = chars.indexOf(c);
		return index < 0 ? spaceWidth : advances[index] & 0xFF;
	}

	public int stringWidth(String s)
	{
		int w = 0;
		for (int i = 0; i < s.length(); i++) w += advance(s.charAt(i));
		return w;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0) x -= stringWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0) x -= stringWidth(s);
		// BOTTOM and BASELINE both put y at the bottom edge of the glyph cells
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= height;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int index = chars.indexOf(c);
			if (index < 0)
			{
				x += spaceWidth;
				continue;
			}
			if (c != ' ')
			{
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(x, y, cellWidth, height);
				g.drawImage(sheet, x - index * cellWidth, y, Graphics.TOP | Graphics.LEFT);
			}
			x += advances[index] & 0xFF;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Splits text into the lines TextLayout lays out: breaks at '\n' and where a line would pass
	 * width, and puts each command (\c, \l, \r, \p, \iNN) on a line of its own.
	 */
	public String[] wrap(String text, int width)
	{
		Vector lines = new Vector();
		int n = text.length();
		int start = 0;
		// true while nothing was added since the last '\n', so an empty line stays a line
		boolean empty = true;

		for (int i = 0; i <= n; i++)
		{
			boolean newline = i < n && text.charAt(i) == '\n';
			int command = i < n ? commandLength(text, i) : 0;
			if (i < n && !newline && command == 0) continue;

			if (i > start || (newline && empty)) wrapLine(text.substring(start, i), width, lines);
			if (command > 0)
			{
				lines.addElement(text.substring(i, i + command));
				i += command - 1;
			}
			empty = newline;
			start = i + 1;
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static int commandLength(String text, int i)
	{
		if (text.charAt(i) != '\\' || i + 1 >= text.length()) return 0;
		char c = text.charAt(i + 1);
		if (c == 'c' || c == 'l' || c == 'r' || c == 'p') return 2;
		if (c == 'i' && i + 3 < text.length() && Character.isDigit(text.charAt(i + 2))
				&& Character.isDigit(text.charAt(i + 3))) return 4;
		return 0;
	}

	/**
	 * Adds s as lines no wider than width, breaking at spaces; a word wider than width is cut
	 * by characters. Spaces at the start of a continued line are dropped.
	 */
	private void wrapLine(String s, int width, Vector lines)
	{
		int n = s.length();
		int pos = 0;
		do
		{
			int end = pos;
			int w = 0;
			int space = -1;
			while (end < n && (w += advance(s.charAt(end))) <= width)
			{
				if (s.charAt(end) == ' ') space = end;
				end++;
			}
			if (end == n)
			{
				lines.addElement(s.substring(pos));
				return;
			}
			if (s.charAt(end) == ' ') space = end;

			if (space > pos)
			{
				lines.addElement(s.substring(pos, space));
				pos = space + 1;
			}
			else
			{
				if (end == pos) end++;
				lines.addElement(s.substring(pos, end));
				pos = end;
			}
			while (pos < n && s.charAt(pos) == ' ') pos++;
		}
		while (pos < n);
	}
}
