/*
 * Plays a level from playLevel(0, 0) to its boss, then runs the boss screen frame by frame with
 * shipHealth held at 100. Along the way it notes the boss's speech, its launched parts, enemy
 * shots and its explosion, and checks that the boss's health never rises. At the end it checks the
 * bonus, the next level's label, the ship index and the saved profile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the boss at a level's end enters, talks, attacks with its parts, dies; the next level opens. */
public class BossTest
{
	@Test
	public void bossFightOpensTheNextLevel()
	{
		Phone phone = Phone.atMenu();
		phone.playLevel(0, 0);
		phone.step("the boss", 60000, () -> { phone.set("shipHealth", 100); return phone.screen() == 0; });
		int score = phone.i("score");
		phone.pace = 60; // its moves and words run on the clock
		boolean talked = false, launched = false, fired = false, exploded = false;
		int health = 1000;
		for (int frame = 0; phone.screen() == 0; frame++)
		{
			assertTrue("the boss dies", frame < 20000);
			phone.set("shipHealth", 100); // a player who dodges everything
			phone.frame();
			int mode = phone.i("gameMode");
			talked |= mode == 3 && phone.i("patternIndex") > 0;
			// Parts are looked at only in modes 0 and 1, and one enemyDone entry reading false
			// there counts as a launched part.
			if (mode < 2) for (boolean done : (boolean[]) phone.get("enemyDone")) launched |= !done;
			for (int slot = 0; slot < 30; slot++)
				fired |= ((boolean[]) phone.get("shotActive"))[slot] && ((byte[]) phone.get("shotTypes"))[slot] >= 9;
			exploded |= mode == 8;
			assertTrue("its health only falls", phone.i("bossHealth") <= health);
			health = phone.i("bossHealth");
		}
		assertTrue("it spoke", talked);
		assertTrue("it launched its parts", launched);
		assertTrue("it fired", fired);
		assertTrue("it exploded", exploded);
		assertTrue("the bonus was added", phone.i("score") >= score + 1000);
		phone.pace = 0;
		phone.step("the next level", 60000, () -> { phone.set("shipHealth", 100); return phone.screen() == 8; });
		assertEquals(1, phone.i("shipIndex"));
		assertEquals("level 2 open in profile A", 1, ((byte[]) phone.get("levelReached"))[0]);
		// Record 0 must carry the same first byte as levelReached, so the opened level was written
		// out.
		byte[] saved = (byte[]) Phone.call(phone.type("SoundManager"), "readRecord", 0);
		assertEquals("and saved", 1, saved[0]);
	}
}
