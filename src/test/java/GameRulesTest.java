/*
 * Checks the rules the jobs rest on, using one phone started in a level with playLevel(0, 0). It
 * covers text wrapping and paging, records and tone decoding, masks against frames, PNG palette
 * tinting with its CRC, entry spawning, aimed shot directions, and enemy counting, damage, score
 * and drops.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: text layout, records and tones, masks, PNG tinting, levels, enemies. */
public class GameRulesTest
{
	private static Phone phone;
	private static Class<?> enemies;
	private static Class<?> game;

	@BeforeClass
	public static void playing()
	{
		phone = Phone.atMenu();
		phone.playLevel(0, 0);
		enemies = phone.type("Enemies");
		game = phone.type("GameScreen");
	}

	@Test
	public void textWrapsWithinItsWidthAndBreaksIntoPages() throws Exception
	{
		Object font = phone.get("fontTitle");
		// wrap gives "\c" and "\p" lines of their own, and "\n\n" leaves an empty line, so the
		// lines end "\p", "Next page", "", "end" after the wrapped sentence.
		String text = "\\cA line long enough to wrap more than once here\\pNext page\n\nend";
		Object layout = phone.type("TextLayout").getConstructors()[0].newInstance(text, null, 100, 40, font);
		String[] lines = (String[]) Phone.get(layout, "lines");
		assertEquals("\\c", lines[0]);
		int pageLine = java.util.Arrays.asList(lines).indexOf("\\p");
		assertTrue("a command keeps its own line", pageLine > 2);
		assertEquals("an empty line stays", "", lines[pageLine + 2]);
		for (String line : lines)
			assertTrue(line, (Integer) Phone.call(font, "stringWidth", line) <= 100);
		int[] breaks = (int[]) Phone.get(layout, "pageBreaks");
		int pages = (Integer) Phone.get(layout, "pageBreakCount");
		assertTrue("two lines of 14 px a page, and \\p starts one", pages >= 3);
		assertTrue(java.util.Arrays.asList(breaks[0], breaks[1], breaks[2]).contains(pageLine));
		assertEquals("the last entry ends the text", lines.length, breaks[pages]);
		// Drawing a page is only checked not to throw.
		Phone.call(layout, "drawPage", phone.screen.getGraphics(), 0, 0);
	}

	@Test
	public void recordsAppendAndRewriteAndTonesDecodeTwoLettersAByte()
	{
		Class<?> sound = phone.type("SoundManager");
		int count = 1;
		while (Phone.call(sound, "readRecord", count) != null) count++;
		assertTrue("past the end appends", (Boolean) Phone.call(sound, "writeRecord", count + 5, new byte[] { 1, 2 }));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) Phone.call(sound, "readRecord", count));
		assertTrue((Boolean) Phone.call(sound, "writeRecord", count, new byte[] { 3 }));
		assertArrayEquals("rewritten", new byte[] { 3 }, (byte[]) Phone.call(sound, "readRecord", count));
		assertNull("absent", Phone.call(sound, "readRecord", count + 1));

		Object sounds = Phone.get(sound, "sounds");
		// Each letter is a nibble from A = 0 to P = 15, two to a byte with the high nibble first:
		// "AB" gives 0x01, "PA" 0xf0 and "AP" 0x0f.
		Phone.call(sound, "loadSounds", (Object) new String[] { "ABPAAP" });
		Object tone = ((Object[]) Phone.get(sound, "sounds"))[0];
		assertArrayEquals(new byte[] { 0x01, (byte) 0xf0, 0x0f }, (byte[]) Phone.get(tone, "data"));
		Phone.set(sound, "sounds", sounds);
	}

	@Test
	public void masksMatchTheFramesTheyBelongTo()
	{
		// One mask per enemy frame, each with width * height cells in the row * width + col order
		// that Enemies.contains indexes.
		boolean[][] enemy = (boolean[][]) Phone.call(game, "readBooleanGrid", "data_enemy.cpd");
		Object[] frames = (Object[]) Phone.get(enemies, "frames");
		assertEquals(frames.length, enemy.length);
		for (int i = 0; i < frames.length; i++)
			assertEquals((Integer) Phone.call(frames[i], "getWidth") * (Integer) Phone.call(frames[i], "getHeight"), enemy[i].length);
		boolean[] ship = ((boolean[][]) Phone.call(game, "readBooleanGrid", "data_player.cpd"))[0];
		assertEquals(25 * 25, ship.length);
		assertTrue("its last bit too", ship[624]);
	}

	@Test
	public void tintingRewritesThePaletteAndItsCrc() throws Exception
	{
		java.awt.image.IndexColorModel palette = new java.awt.image.IndexColorModel(1, 2,
				new byte[] { 0, (byte) 200 }, new byte[] { 0, 100 }, new byte[] { 0, 50 });
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_BYTE_BINARY, palette);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		byte[] png = out.toByteArray();
		// Blending toward red at weight 128 of 256 turns entry 0's red from 0 into (255 * 128) >>
		// 8 = 127 and entry 1's red from 200 into 227. Entry 1's green drops from 100 to 50, since
		// red adds no green.
		Phone.call(game, "tintPalette", png, 0xff0000, 128);
		// 0x504c5445 is the PNG PLTE chunk type; the offset returned points at the chunk's length
		// field, so its data starts 8 bytes on.
		int plte = (Integer) Phone.call(game, "findChunk", png, 0x504c5445);
		assertEquals("red blended half way", (255 * 128) >> 8, png[plte + 8] & 0xff);
		assertEquals((200 * 128 + 255 * 128) >> 8, png[plte + 11] & 0xff);
		assertEquals("green halved", 50, png[plte + 12] & 0xff);
		CRC32 crc = new CRC32();
		// The CRC covers the 4 type bytes and 6 data bytes (two entries of three) and is stored
		// right after them, at plte + 14.
		crc.update(png, plte + 4, 4 + 6);
		assertEquals(crc.getValue(), java.nio.ByteBuffer.wrap(png, plte + 14, 4).getInt() & 0xffffffffL);
		assertNotNull(javax.microedition.lcdui.Image.createImage(png, 0, png.length));
	}

	private static int active()
	{
		int count = 0;
		for (Object enemy : (Object[]) phone.get("enemies"))
			if ((Boolean) Phone.get(enemy, "active")) count++;
		return count;
	}

	@Test
	public void levelEntriesSpawnTheirGroupsWithTheItemsTheyCarry()
	{
		Phone.call(enemies, "resetAll");
		phone.call("loadLevel", 0);
		int last = phone.i("lastIndex");
		short[] y = (short[]) phone.get("spawnY");
		byte[] pattern = (byte[]) phone.get("spawnPatterns");
		// Scrolling to the second-to-last entry's y spawns the last two entries, which are taken
		// from the end downward, so lastIndex falls by 2.
		phone.set("scrollPos", (int) y[last - 1]);
		phone.call("spawnWaves");
		assertEquals("the first two entries", last - 2, phone.i("lastIndex"));
		// Each entry spawns one enemy per path in its pattern's patternPaths row.
		int parts = ((byte[][]) Phone.get(enemies, "patternPaths"))[pattern[last]].length
				+ ((byte[][]) Phone.get(enemies, "patternPaths"))[pattern[last - 1]].length;
		assertEquals("all their parts", parts, active());
		assertEquals("all counted", parts, phone.i("playerCount") + phone.i("enemyCount"));
		int carrying = 0;
		for (Object enemy : (Object[]) phone.get("enemies"))
			if ((Boolean) Phone.get(enemy, "active") && (Integer) Phone.get(enemy, "dropItem") != -1)
			{
				carrying++;
				assertEquals("the item of part 2", 2, Phone.get(enemy, "formation"));
				assertEquals(5, Phone.get(enemy, "dropItem"));
			}
		assertEquals(1, carrying);
	}

	@Test
	public void aimedShotsHeadForTheShip()
	{
		int x = phone.i("controller.centerX"), y = phone.i("controller.centerY");
		// The start points lie above, left, right, at two corners and below-right of the ship, so
		// both signs of each step are tried; from straight above, dx must be 0.
		int[][] from = { { x, 0 }, { 0, y }, { 170, y }, { 0, 0 }, { 170, 10 }, { x + 40, y + 40 } };
		for (int[] p : from)
		{
			phone.call("clearShots");
			phone.call("addShot", 10, p[0], p[1]);
			int slot = 29;
			int dx = ((byte[]) phone.get("shotDx"))[slot], dy = ((byte[]) phone.get("shotDy"))[slot];
			assertEquals("x toward the ship from " + p[0] + "," + p[1], Integer.signum(x - p[0]), Integer.signum(dx));
			assertEquals("y toward the ship from " + p[0] + "," + p[1], Integer.signum(y - p[1]), Integer.signum(dy));
			assertEquals("at its speed", 5, Math.sqrt(dx * dx + dy * dy), 1);
		}
		phone.call("clearShots");
	}

	@Test
	public void enemiesAreCountedInAndOutAndDropTheirItems()
	{
		Phone.call(enemies, "resetAll");
		Object[] slots = (Object[]) phone.get("enemies");
		// Kind 2 is not a ground kind and kind 3 is, so slot 39 counts in playerCount and slot 0
		// in enemyCount; spawning slot 39 again first takes back its earlier count.
		Phone.call(slots[39], "spawn", 2, 88, 9, 0);
		Phone.call(slots[0], "spawn", 3, 40, 11, 0);
		Phone.call(slots[39], "spawn", 2, 88, 9, 0);
		assertEquals("a re-spawn counts once", 1, phone.i("playerCount"));
		assertEquals("ground enemies on the low side", 1, phone.i("enemyCount"));

		phone.set("pickupCount", 0);
		java.util.Arrays.fill((byte[]) phone.get("pickupTypes"), (byte) -1);
		phone.set("score", 0);
		Object enemy = slots[39];
		Phone.call(enemy, "setPosition", 88, 60);
		Phone.set(enemy, "dropItem", 4);
		// Kind 2 starts with 6 health. Type 8 takes 1 (to 5), type 2 takes 3 (to 2), and type 6
		// takes 2 (to 0); the kill adds scoreValues[9] * 10 = 100.
		Phone.call(enemy, "hit", 88, 50, 8);
		assertTrue("it flashes", (Boolean) Phone.get(enemy, "hitFlag"));
		assertEquals("a plain shot takes 1", 5, Phone.get(enemy, "health"));
		Phone.call(enemy, "hit", 88, 50, 2);
		assertEquals("a line shot takes 3", 2, Phone.get(enemy, "health"));
		Phone.call(enemy, "hit", 88, 50, 6);
		assertFalse("dead", (Boolean) Phone.get(enemy, "active"));
		assertEquals("counted out", 0, phone.i("playerCount"));
		assertEquals("its score", 100, phone.i("score"));
		assertEquals("its item dropped", 1, phone.i("pickupCount"));

		// Pattern 11's path has zero steps, so only the scroll shift in update moves this ground
		// enemy until it leaves the screen and dies; the 400 frames bound the loop.
		for (int k = 0; k < 400 && (Boolean) Phone.get(slots[0], "active"); k++)
		{
			phone.call("scrollBy", 1);
			Phone.call(slots[0], "update");
		}
		assertFalse("the ground enemy scrolled off the screen", (Boolean) Phone.get(slots[0], "active"));
		assertEquals(0, phone.i("enemyCount"));
	}
}
