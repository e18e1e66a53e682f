/*
 * Starts the game on its own thread to catch the title tune, then calls playMusic directly to
 * check that tones replace one another and obey soundOn. It also checks that pauseApp and startApp
 * end and renew the game thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: the title tune, tones, silence, and the MIDlet hidden, paused and resumed. */
public class SoundTest
{
	@Test
	public void tuneAndTonesPlayStopWhenHiddenAndObeyTheSoundOption() throws Exception
	{
		Phone phone = Phone.start();
		Class<?> game = phone.type("GameScreen");
		phone.waitFor("the title tune", 15000, () -> Phone.get(game, "currentPlayer") != null);
		phone.stopThread();
		Object tune = Phone.get(game, "currentPlayer");
		// 400 is the MMAPI Player's STARTED state, so the tune is playing until hideNotify stops
		// it.
		assertEquals("a MIDI tune playing", 400, Phone.call(tune, "getState"));
		phone.call("hideNotify");
		assertNotEquals("hidden, it stops", 400, Phone.call(tune, "getState"));

		Class<?> sound = phone.type("SoundManager");
		phone.call("playMusic", 2);
		Object tone = Phone.get(sound, "currentSound");
		assertSame(((Object[]) Phone.get(sound, "sounds"))[2], tone);
		// A Nokia Sound reports 0 while playing and 1 once stopped, so starting tone 1 has stopped
		// tone 2.
		assertEquals("a tone playing", 0, Phone.call(tone, "getState"));
		phone.call("playMusic", 1);
		assertEquals("one tone at a time", 1, Phone.call(tone, "getState"));

		phone.set("soundOn", false);
		phone.call("playMusic", 3);
		assertNotSame("silent with the sound off", ((Object[]) Phone.get(sound, "sounds"))[3], Phone.get(sound, "currentSound"));
	}

	@Test
	public void pausingTheMidletStopsTheGameThreadAndResumingRestartsIt()
	{
		Phone phone = Phone.start();
		// A loadStep above 0 means loading has begun on the game thread, so pauseApp is tested
		// against a running thread.
		phone.waitFor("the loading", 10000, () -> phone.i("loadStep") > 0);
		Thread thread = (Thread) phone.get("thread");
		Phone.call(phone.midlet, "pauseApp");
		phone.waitFor("the thread's end", 3000, () -> !thread.isAlive());
		assertNull(phone.get("thread"));
		Phone.call(phone.midlet, "startApp");
		assertTrue("a new thread", ((Thread) phone.get("thread")).isAlive());
		phone.waitFor("the title", 15000, () -> phone.screen() == 12);
	}
}
