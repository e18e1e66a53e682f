/*
 * Plays level 0, pauses it by key -6 and by hideNotify, and checks that the level stands still
 * while paused, that options return to the pause menu, and that quitting saves the score as the
 * high score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the pause menu from the soft keys or from hiding the MIDlet. */
public class PauseTest
{
	@Test
	public void pauseMenuResumesOpensOptionsAndQuitsSavingTheHighScore()
	{
		Phone phone = Phone.atMenu();
		phone.playLevel(0, 0);
		phone.frames(200);
		int scroll = phone.i("scrollPos");
		phone.tap(-6);
		assertEquals("paused", 20, phone.screen());
		phone.frames(20);
		assertEquals("the level waits", scroll, phone.i("scrollPos"));
		assertTrue("the progress bar", phone.b("drawFooter") && phone.i("progressPercent") > 0);
		phone.choose(1);
		assertEquals("options", 19, phone.screen());
		phone.choose(2);
		assertEquals("back to the pause menu", 20, phone.screen());
		phone.choose(0);
		// Resuming is not immediate, so frames are stepped until the level screen returns;
		// scrollPos then falls as the level moves on.
		phone.step("the level", 3000, () -> phone.screen() == 1);
		phone.frames(5);
		assertTrue("it goes on", phone.i("scrollPos") < scroll);

		phone.call("hideNotify");
		phone.frame();
		assertEquals("hiding pauses", 20, phone.screen());
		phone.set("score", 4321);
		phone.choose(2);
		assertEquals("quit to the menu", 15, phone.screen());
		byte[] saved = (byte[]) Phone.call(phone.type("SoundManager"), "readRecord", 0);
		assertEquals("high score saved", 4321, java.nio.ByteBuffer.wrap(saved, 12, 4).getInt());
	}
}
