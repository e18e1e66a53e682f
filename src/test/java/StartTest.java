import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: loading screen, title with its tune, the tutorial on the first start, saved progress. */
public class StartTest
{
	@Test
	public void firstStartLoadsShowsTitleThenTutorialAndSaves()
	{
		Phone phone = Phone.start();
		phone.waitFor("the title", 15000, () -> phone.screen() == 12);
		assertEquals("every load step ran", 6, phone.i("loadStep"));
		phone.waitFor("the title tune", 5000, () -> phone.i("lastMusicId") == 0);
		phone.waitFor("the tutorial", 10000, () -> phone.screen() == 11);
		byte[] saved = (byte[]) Phone.call(phone.type("SoundManager"), "readRecord", 0);
		assertNotNull("progress written on the first start", saved);
		saved[12 + 3] = 77; // the high score's low byte
		Phone.call(phone.type("SoundManager"), "writeRecord", 0, saved);

		Phone again = phone.restart();
		again.waitFor("the menu", 20000, () -> again.screen() == 15);
		assertEquals("progress read at start", 77, again.i("highScore"));
	}
}
