/*
 * Plays a level from its label to the boss screen. Every frame it checks that the ground and
 * flying counts match the active slots, and it notes enemies of both kinds at once, aimed shots, a
 * checkpoint, the warning deadline and damage to the ship. Afterward the terrain must have
 * scrolled by over 1000 and the score must have risen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: a level scrolls, its enemies come, fly, shoot and die, the ship fires and takes hits. */
public class LevelTest
{
	@Test
	public void levelPlaysFromLabelToBoss()
	{
		Phone phone = Phone.atMenu();
		// Three choices from the menu lead to a level's label on screen 8.
		phone.choose(0);
		phone.choose(0);
		phone.choose(0);
		assertEquals("the level's label", 8, phone.screen());
		phone.step("the level", 3000, () -> phone.screen() == 1);
		int startScroll = phone.i("scrollPos");
		Object[] enemies = (Object[]) phone.get("enemies");
		boolean sawEnemy = false, sawShot = false, sawCheckpoint = false, sawWarning = false, hurt = false;
		for (int frame = 0; phone.screen() != 0; frame++)
		{
			assertTrue("the boss comes at the level's end", frame < 4000);
			phone.frame();
			int ground = 0, air = 0;
			for (Object enemy : enemies)
				if ((Boolean) Phone.get(enemy, "active"))
				{
					if ((Boolean) Phone.get(enemy, "ground")) ground++;
					else air++;
				}
			// The counts are compared only while the level screen holds, not on the frame the boss
			// screen appears.
			if (phone.screen() != 0)
			{
				assertEquals("ground enemies counted", ground, phone.i("enemyCount"));
				assertEquals("flying enemies counted", air, phone.i("playerCount"));
			}
			sawEnemy |= air > 0 && ground > 0;
			for (int slot = 0; slot < 30; slot++)
				if (((boolean[]) phone.get("shotActive"))[slot] && ((byte[]) phone.get("shotTypes"))[slot] >= 9) sawShot = true;
			sawCheckpoint |= phone.screen() == 6;
			sawWarning |= phone.i("bonusDeadline") != -1;
			hurt |= phone.i("shipHealth") < 100;
			if (phone.i("lives") < 2) phone.set("lives", 3); // keeps the test in the level
		}
		assertTrue("terrain scrolled", phone.i("scrollPos") < startScroll - 1000);
		assertTrue("flying and ground enemies came", sawEnemy);
		assertTrue("enemies fired aimed shots", sawShot);
		assertTrue("shots killed enemies for score", phone.i("score") > 0);
		assertTrue("a checkpoint showed", sawCheckpoint);
		assertTrue("the warning sign came before the big enemy", sawWarning);
		assertTrue("the ship took damage", hurt);
	}
}
