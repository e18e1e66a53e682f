/*
 * Checks the ship's firing in each control mode, its acceleration and screen clamps, and what each
 * pickup type changes. The ship is driven by calling its update and updateShots directly, so the
 * level neither scrolls nor spawns. reset puts the ship, shots and pickups back before each case.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ship's rules: firing by control mode, its speed ladder and clamps, pickups by type. */
public class ShipRulesTest
{
	/**
	 * Shared by every test in the class and set up once by playing; each test calls reset first to
	 * undo what earlier tests changed.
	 */
	private static Phone phone;
	private static Object ship;

	@BeforeClass
	public static void playing()
	{
		phone = Phone.atMenu();
		phone.playLevel(0, 0);
		ship = phone.get("controller");
		phone.set("blinkPhase", 0);
	}

	/** Frames of the ship alone, with the level held still. */
	private static void update(int frames)
	{
		for (int k = 0; k < frames; k++)
		{
			Phone.call(ship, "update");
			phone.call("updateShots", false);
		}
	}

	/**
	 * Counts the active slots among the 30 shot slots whose type is 8 or less, the types these
	 * tests take as the player's shots.
	 */
	private static int playerShots()
	{
		int count = 0;
		for (int slot = 0; slot < 30; slot++)
			if (((boolean[]) phone.get("shotActive"))[slot] && ((byte[]) phone.get("shotTypes"))[slot] <= 8) count++;
		return count;
	}

	private static void reset()
	{
		phone.call("clearShots");
		java.util.Arrays.fill((byte[]) phone.get("pickupTypes"), (byte) -1);
		phone.set("pickupCount", 0);
		Phone.call(ship, "resetInput");
		Phone.call(ship, "centerOnScreen");
		phone.set("controller.velocityX", 0);
		phone.set("controller.velocityY", 0);
		phone.set("controller.mode", -1);
		phone.set("shipHealth", 100);
		Phone.call(ship, "setState", 0);
		Phone.call(ship, "setMode", 3);
	}

	@Test
	public void firingFollowsTheControlMode()
	{
		reset();
		phone.set("controlMode", 0);
		update(4);
		assertTrue("mode 0 fires by itself", playerShots() > 0);

		reset();
		phone.set("controlMode", 1);
		update(4);
		assertEquals("mode 1 still", 0, playerShots());
		phone.press(-4);
		update(4);
		phone.release(-4);
		assertTrue("mode 1 moving", playerShots() > 0);

		reset();
		phone.set("controlMode", 2);
		phone.press(-4);
		update(4);
		phone.release(-4);
		assertEquals("mode 2 moving", 0, playerShots());
		phone.press('#');
		update(4);
		phone.release('#');
		assertTrue("mode 2 with # held", playerShots() > 0);
	}

	@Test
	public void speedClimbsTheLadderAndTheShipStaysOnScreen()
	{
		reset();
		phone.press(-4);
		// velocityX after each update while right is held: 3, then 9 and 12, then 14 as the top
		// speed it keeps.
		int[] ladder = { 3, 9, 12, 14, 14 };
		for (int speed : ladder)
		{
			update(1);
			assertEquals(speed, phone.i("controller.velocityX"));
		}
		update(20);
		// After 20 more updates the ship rests with left at 176 + 2 - 25 = 153 and velocity
		// zeroed; the other edges are -2 left, 0 top and 220 - 18 = 202 bottom.
		assertEquals("right edge", 176 + 2 - 25, phone.i("controller.left"));
		assertEquals("stopped by it", 0, phone.i("controller.velocityX"));
		phone.release(-4);
		phone.press(-3);
		update(30);
		phone.release(-3);
		assertEquals("left edge", -2, phone.i("controller.left"));
		phone.press(-1);
		update(30);
		phone.release(-1);
		assertEquals("top", 0, phone.i("controller.top"));
		phone.press(-2);
		update(30);
		phone.release(-2);
		assertEquals("bottom", 220 - 18, phone.i("controller.bottom"));

		// Three updates of right bring velocity to 12; one update after release takes off 7, half
		// of 14, leaving 5, and the next update stops at 0.
		phone.press(-4);
		update(3);
		phone.release(-4);
		update(1);
		assertEquals("it slows by half the top speed", 12 - 7, phone.i("controller.velocityX"));
		update(1);
		assertEquals(0, phone.i("controller.velocityX"));
	}

	@Test
	public void pickupsApplyByType()
	{
		String[] fields = { "weapon", "mode", "mode", "weapon", "", "weapon" };
		int[] values = { 3, 2, 4, 0, 0, 1 };
		for (int type = 0; type < 6; type++)
		{
			reset();
			Phone.call(ship, "setMode", type == 3 ? 1 : 0); // another weapon than the one expected
			phone.set("shipHealth", 50);
			// The pickup drops 12 pixels above the ship's top at its centre and is updated along
			// with the ship, up to 12 times, until it is taken; type 4 raises health from 50 to
			// 90.
			phone.call("dropPickup", type, phone.i("controller.centerX"), phone.i("controller.top") - 12);
			for (int k = 0; k < 12 && phone.i("pickupCount") > 0; k++)
			{
				phone.call("updatePickups"); // it falls onto the ship
				update(1);
			}
			assertEquals("type " + type + " picked up", 0, phone.i("pickupCount"));
			if (type == 4) assertEquals("health", 90, phone.i("shipHealth"));
			else assertEquals("type " + type, values[type], phone.i("controller." + fields[type]));
		}
	}
}
