import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: out of lives, a continue is spent or the game is over. */
public class OutOfLivesTest
{
	private void loseLastLife(Phone phone)
	{
		phone.set("lives", 0);
		phone.set("shipHealth", 5);
		assertTrue("a lethal hit", (Boolean) phone.call("damageShip", 10));
		Phone.call(phone.get("controller"), "explode");
		phone.pace = 60; // the ship's wreck waits two seconds of the game's frames
		phone.step("out of lives", 20000, () -> phone.screen() == 21 || phone.screen() == 10);
		phone.pace = 0;
	}

	@Test
	public void continueSpendsOneThenGameOverReturnsToTheMenu()
	{
		Phone phone = Phone.atMenu();
		phone.playLevel(0, 0);
		loseLastLife(phone);
		assertEquals("continue?", 21, phone.screen());
		phone.choose(0);
		assertEquals("back in the level", 1, phone.screen());
		assertEquals(1, phone.i("continues"));
		assertEquals(3, phone.i("lives"));
		loseLastLife(phone);
		int score = phone.i("highScore") + 1234;
		phone.set("score", score); // no level logic runs on the continue screen
		phone.choose(1);
		assertEquals("quit", 15, phone.screen());
		assertEquals("high score kept", score, phone.i("highScore"));
		byte[] saved = (byte[]) Phone.call(phone.type("SoundManager"), "readRecord", 0);
		assertEquals("and saved", score, java.nio.ByteBuffer.wrap(saved, 12, 4).getInt());

		phone.playLevel(0, 0);
		phone.set("continues", 0);
		loseLastLife(phone);
		assertEquals("game over", 10, phone.screen());
		phone.step("the menu", 8000, () -> phone.screen() == 15);
	}
}
