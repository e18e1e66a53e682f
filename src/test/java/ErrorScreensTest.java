/*
 * Covers the two error screens. A save failure shows a one-page text on screen 13 until a key
 * returns to screen 19, and the out-of-memory screen ends the MIDlet on a key. Text pages are also
 * checked: they split by height, and each page keeps its own alignment.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/** Job 13: the save-failure and out-of-memory screens with their text page. */
public class ErrorScreensTest
{
	@Test
	public void saveFailureShowsThePageUntilAKeyReturns()
	{
		Phone phone = Phone.atMenu();
		phone.choose(1);
		phone.set("hasError", true); // as when saving fails
		phone.frames(5);
		assertEquals(13, phone.screen());
		Object page = phone.get("errorText");
		assertTrue("several lines", ((String[]) Phone.get(page, "lines")).length > 3);
		// No page breaks and a totalHeight of at most 220 mean the whole text fits one page no
		// taller than 220 pixels.
		assertTrue("within the screen", Phone.get(page, "pageBreakCount").equals(0) && (Integer) Phone.get(page, "totalHeight") <= 220);
		phone.tap(-5);
		assertEquals("back where it was", 19, phone.screen());
	}

	@Test
	public void pagesHoldTheirLinesAndKeepTheirOwnAlignment() throws Exception
	{
		Phone phone = Phone.atMenu();
		Object font = phone.get("fontTitle");
		int line = (Integer) Phone.get(font, "lineHeight");
		java.lang.reflect.Constructor<?> layout = phone.type("TextLayout").getConstructors()[0];
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60; i++) text.append("A\n");
		// Sixty "A" lines at a page height of 2 * line + 1 leave room for two lines a page but not
		// three, so the tallest page is exactly two line heights.
		Object pages = layout.newInstance(text.toString(), null, 176, 2 * line + 1, font);
		assertEquals("two lines a page", 29, Phone.get(pages, "pageBreakCount"));
		assertEquals("the tallest page", 2 * line, Phone.get(pages, "totalHeight"));

		// The lines here are "A", "\p", "\r" and "A": right alignment begins on page 1, and page 0
		// drawn again after it must match its first drawing pixel for pixel.
		pages = layout.newInstance("A\n\\p\\rA", null, 176, 220, font);
		int[] first = drawn(pages, 0);
		drawn(pages, 1);
		assertArrayEquals("page 0 stays left-aligned", first, drawn(pages, 0));
	}

	private static int[] drawn(Object pages, int page)
	{
		Image image = Image.createImage(176, 220);
		Graphics g = image.getGraphics();
		g.fillRect(0, 0, 176, 220); // black, as the font is white
		Phone.set(pages, "page", page);
		Phone.call(pages, "drawPage", g, 0, 0);
		int[] pixels = new int[176 * 220];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
		return pixels;
	}

	@Test
	public void outOfMemoryScreenQuitsOnAKey()
	{
		Phone phone = Phone.atMenu();
		phone.set("screenState", 14); // as when loading runs out of memory
		phone.set("stateTimer", 0);
		phone.frames(5);
		assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		phone.tap(-7);
		assertNotSame("the MIDlet ended", phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
