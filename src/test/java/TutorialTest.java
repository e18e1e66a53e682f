/*
 * Runs the tutorial from the main menu, waiting on stateTimer for each guided step and tapping the
 * keys it asks for, then checks that the player's control mode is restored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the tutorial's guided steps, from the main menu and back to it. */
public class TutorialTest
{
	@Test
	public void tutorialGuidesThroughMovesAndControlModes()
	{
		Phone phone = Phone.atMenu();
		// Set to 2 beforehand, so the return to the menu shows whether the tutorial restores it
		// after using modes 0 and 1.
		phone.set("controlMode", 2);
		phone.choose(2);
		assertEquals(11, phone.screen());
		// A 20 ms pace lets the tutorial's own timers advance while frames are stepped.
		phone.pace = 20;
		phone.step("the arrows", 15000, () -> phone.i("stateTimer") == 5);
		for (int key : new int[] { -1, -3, -4, -2 })
		{
			assertEquals(5, phone.i("stateTimer"));
			phone.tap(key);
		}
		phone.step("control mode 0", 10000, () -> phone.i("stateTimer") == 9);
		assertEquals("it fires by itself", 0, phone.i("controlMode"));
		phone.step("control mode 1", 10000, () -> phone.i("stateTimer") == 11);
		assertEquals(1, phone.i("controlMode"));
		phone.tap(-3);
		phone.tap(-4);
		phone.step("control mode 2", 10000, () -> phone.i("stateTimer") == 13);
		assertEquals(2, phone.i("controlMode"));
		for (int key : new int[] { '5', '*', '#' })
			phone.tap(key);
		phone.step("the menu", 10000, () -> phone.screen() == 15);
		assertEquals("the player's control mode is back", 2, phone.i("controlMode"));
	}
}
