import static org.junit.Assert.*;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Job 13: the save-failure and out-of-memory screens with their text page. */
public class ErrorScreensTest
{
	@Test
	public void saveFailureShowsThePageUntilAKeyReturns()
	{
		Phone phone = Phone.atMenu();
		phone.choose(1);
		phone.set("hasError", true); // as when saving fails
		phone.frames(5);
		assertEquals(13, phone.screen());
		Object page = phone.get("loadingBar");
		assertTrue("several lines", ((String[]) Phone.get(page, "lines")).length > 3);
		assertTrue("within the screen", Phone.get(page, "pageBreakCount").equals(0) && (Integer) Phone.get(page, "totalHeight") <= 220);
		phone.tap(-5);
		assertEquals("back where it was", 19, phone.screen());
	}

	@Test
	public void outOfMemoryScreenQuitsOnAKey()
	{
		Phone phone = Phone.atMenu();
		phone.set("screenState", 14); // as when loading runs out of memory
		phone.set("stateTimer", 0);
		phone.frames(5);
		assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		phone.tap(-7);
		assertNotSame("the MIDlet ended", phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
