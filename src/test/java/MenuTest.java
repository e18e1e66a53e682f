/*
 * Drives the main menu, profiles, level choice, profile reset, options and cheat codes by choosing
 * icons and tapping keys through Phone, then checks the game's fields and its saved record by
 * reflection. JUnit makes a new instance for each test, so each test starts from its own fresh
 * phone at the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Jobs 2 to 5 and 12: the main menu, profiles and levels, resetting a profile, options, cheats. */
public class MenuTest
{
	private final Phone phone = Phone.atMenu();

	/**
	 * Reads record 0 of the game's record store through its SoundManager class in the MIDlet's
	 * class loader; these tests read bytes 12 to 15 of it as the high score.
	 */
	private byte[] saved()
	{
		return (byte[]) Phone.call(phone.type("SoundManager"), "readRecord", 0);
	}

	@Test
	public void mainMenuShowsHighScoreAndItsIconsLeadOnOrQuit()
	{
		assertTrue("the high score is shown", phone.b("showTitle"));
		phone.choose(1);
		assertEquals("options", 19, phone.screen());
		phone.choose(2);
		assertEquals(15, phone.screen());
		phone.choose(3);
		assertNotSame("quit ends the MIDlet", phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void profilesOpenOnlyTheirUnlockedLevels()
	{
		phone.choose(0);
		assertEquals("profiles", 17, phone.screen());
		phone.choose(3);
		assertEquals("back", 15, phone.screen());
		phone.choose(0);
		((byte[]) phone.get("levelReached"))[1] = 2;
		// With levelReached[1] set to 2, profile B opens on its level screen with the cursor on
		// index 2, and index 3 is locked, so choosing it stays on the screen.
		phone.choose(1);
		assertEquals("levels of profile B", 18, phone.screen());
		assertEquals("on its last open level", 2, phone.i("controller.targetIndex"));
		phone.choose(3);
		assertEquals("level 4 is locked", 18, phone.screen());
		phone.choose(5);
		assertEquals("back to the profiles", 17, phone.screen());
		phone.choose(1);
		phone.choose(2);
		assertEquals("level 3 starts", 8, phone.screen());
		assertEquals(2, phone.i("shipIndex"));
	}

	@Test
	public void resetClearsAPlayedProfileAndSavesIt()
	{
		((byte[]) phone.get("levelReached"))[2] = 3;
		// Stored now so the record holds profile C's level before the reset has to clear it.
		phone.call("saveProgress", false);
		phone.choose(0);
		phone.choose(4);
		assertEquals("reset", 23, phone.screen());
		// Profile A has reached no level, so choosing it leaves the reset screen unchanged.
		phone.choose(0);
		assertEquals("profile A was never played", 23, phone.screen());
		phone.choose(2);
		assertEquals("message", 24, phone.screen());
		assertEquals(0, ((byte[]) phone.get("levelReached"))[2]);
		assertEquals("saved", 0, saved()[2]);
		phone.step("the menu", 6000, () -> phone.screen() == 15);
	}

	@Test
	public void optionsToggleSoundAndCycleControlModeAndSave()
	{
		phone.choose(1);
		// The first option turns sound off from its starting on state; each choice of the second
		// steps control mode 0, 1, 2, 0, so four choices end on 1.
		phone.choose(0);
		assertFalse(phone.b("soundOn"));
		phone.choose(1);
		assertEquals(1, phone.i("controlMode"));
		phone.choose(1);
		phone.choose(1);
		assertEquals("it cycles 0, 1, 2", 0, phone.i("controlMode"));
		phone.choose(1);
		phone.choose(2);
		assertEquals(15, phone.screen());
		byte[] saved = saved();
		assertEquals("control mode saved", 1, saved[saved.length - 1]);
		assertEquals("sound off saved", 0, saved[saved.length - 3]);
	}

	private void type(String digits)
	{
		for (char c : digits.toCharArray()) phone.tap(c);
	}

	@Test
	public void eachCheatCodeTurnsOnItsCheatAloneAndStopsSaving()
	{
		// Digits near the codes but with none complete, so every cheat stays off.
		type("0123670236");
		assertFalse("other digits", phone.b("cheatMode") || phone.b("fastScroll") || phone.b("allLevelsOpen") || phone.b("funnyFaces"));
		String[] codes = { "cheatMode", "fastScroll", "allLevelsOpen", "funnyFaces" };
		String[] typed = { "20367", "7302", "6620", "3077" };
		int[] sounds = { 2, 3, 1, 1 };
		for (int k = 0; k < 4; k++)
		{
			// Reset so that the music id read after typing comes from this code's sound.
			phone.set("lastMusicId", -1);
			type(typed[k]);
			for (int other = 0; other < 4; other++)
				assertEquals(codes[other] + " after " + typed[k], other <= k, phone.b(codes[other]));
			assertEquals("its sound", sounds[k], phone.i("lastMusicId"));
		}
		phone.set("highScore", 999);
		phone.call("saveProgress", false);
		assertNotEquals("no saving with cheats", 999, java.nio.ByteBuffer.wrap(saved(), 12, 4).getInt());
	}
}
