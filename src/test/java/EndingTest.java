/*
 * Drives the last level to its ending in two ways. Played plainly, the ship flies up to the
 * message and then the menu follows; after the "6620" cheat, a rammer destroys the ship before the
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: after the last boss the ship flies off, the message shows, and the menu follows. */
public class EndingTest
{
	private void beatLastBoss(Phone phone)
	{
		phone.step("the last boss", 60000, () -> { phone.set("shipHealth", 100); return phone.screen() == 0; });
		phone.pace = 60;
		phone.step("the ending", 90000, () -> { phone.set("shipHealth", 100); return phone.screen() == 7; });
	}

	@Test
	public void lastBossLeadsToTheMessageThenTheMenu()
	{
		Phone phone = Phone.atMenu();
		phone.playLevel(0, 4);
		beatLastBoss(phone);
		phone.step("the message", 30000, () -> phone.i("stateTimer") == 6);
		assertTrue("the ship flew up the screen", phone.i("controller.centerY") < 160);
		phone.step("the menu", 10000, () -> phone.screen() == 15);
	}

	@Test
	public void withCheatsARammerDestroysTheShipInstead()
	{
		Phone phone = Phone.atMenu();
		// The digits are tapped at the menu before its first entry is chosen, which then opens
		// screen 18.
		for (char c : "6620".toCharArray()) phone.tap(c);
		phone.choose(0);
		assertEquals("all levels open", 18, phone.screen());
		phone.choose(4);
		phone.step("the level", 3000, () -> phone.screen() == 1);
		beatLastBoss(phone);
		phone.step("the rammer", 30000, () -> phone.i("stateTimer") == 7);
		phone.step("the ship destroyed", 10000, () -> phone.i("controller.state") == 3);
		// The rammer dies with the ship, because Enemies.update calls die(true) right after
		// ship.explode once damageShip reports the hit.
		assertFalse("the rammer went up with it", (Boolean) Phone.get(((Object[]) phone.get("enemies"))[0], "active"));
		phone.step("the menu", 10000, () -> phone.screen() == 15);
	}
}
