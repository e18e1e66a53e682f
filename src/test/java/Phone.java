import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does (MicroEmulator's headless phone and its own MIDlet class
 * loader, so the game reads the files it ships), then reaches it by reflection: the game's
 * classes live in that loader, not in the tests'.
 */
public class Phone
{
	public final MIDlet midlet;
	public final Object canvas;
	public final Image screen = Image.createImage(176, 220);
	private final Graphics graphics = screen.getGraphics();
	private int frames;
	/** Milliseconds a frame takes: 0 runs frames back to back, 60 at the game's own rate. */
	public int pace;

	private Phone(MIDlet midlet)
	{
		this.midlet = midlet;
		canvas = get(midlet.getClass(), "canvas");
	}

	/** A new phone with an empty record store, running the MIDlet on its own thread. */
	public static Phone start()
	{
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "EverythingExplodes" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || midlet == before) throw new AssertionError("the MIDlet did not start");
		return new Phone(midlet);
	}

	/** The same phone, record store and all, starting the MIDlet again after it stopped. */
	public Phone restart()
	{
		stopThread();
		org.microemu.RecordStoreManager records = MIDletBridge.getRecordStoreManager();
		org.microemu.app.Common emulator = (org.microemu.app.Common) get(new Headless(), "emulator");
		List<String> args = new ArrayList<String>();
		args.add("EverythingExplodes");
		emulator.initParams(args, new org.microemu.app.util.DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
		emulator.setRecordStoreManager(records);
		emulator.initMIDlet(true);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Started and at the main menu, then stepped by the test (see frame) instead of its thread. */
	public static Phone atMenu()
	{
		Phone phone = start();
		phone.waitFor("the title", 20000, () -> phone.screen() == 12);
		phone.set("firstLaunch", false); // as on any start after the first: no tutorial
		phone.waitFor("the menu", 10000, () -> phone.screen() == 15);
		phone.stopThread();
		return phone;
	}

	public void stopThread()
	{
		Thread thread = (Thread) get("thread");
		call("stopThread");
		try {
			if (thread != null) thread.join(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** One pass of GameScreen.run: paint, logic, and the animation tick every other frame. */
	public void frame()
	{
		call("paint", graphics);
		call("updateLogic");
		if (++frames % 2 == 0) call("updateFrame");
		if (pace > 0) sleep(pace);
	}

	public void frames(int count)
	{
		for (int i = 0; i < count; i++) frame();
	}

	/** Steps frames (waiting out the game's own deadlines) until the condition holds. */
	public void step(String what, int millis, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			frame();
			sleep(1);
		}
	}

	/** Waits, without stepping, for the game's own thread. */
	public void waitFor(String what, int millis, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	public static void sleep(int millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public void press(int key)
	{
		call("keyPressed", key);
	}

	public void release(int key)
	{
		call("keyReleased", key);
	}

	/** A key pressed and released, a few frames apart. */
	public void tap(int key)
	{
		press(key);
		frames(2);
		release(key);
		frames(1);
	}

	/**
	 * Chooses a menu icon as a player does: the ship flies under it and fires until a shot
	 * reaches it (the menu then forgets the last key: lastKey 666). A held key fires once in
	 * the menus, so it fires a shot a press.
	 */
	public void choose(int item)
	{
		int from = i("controller.targetIndex");
		for (int k = from; k < item; k++) tap(-4);
		for (int k = from; k > item; k--) tap(-3);
		frames(2);
		for (int shot = 0; shot == 0 || i("lastKey") != 666; shot++)
		{
			if (shot == 20) throw new AssertionError("item " + item + " not chosen");
			press(-5);
			frame();
			release(-5);
			for (int k = 0; k < 15 && i("lastKey") != 666; k++) frame();
		}
	}

	/** Plays a level of a profile from the main menu; the profile has it open. */
	public void playLevel(int profile, int level)
	{
		choose(0);
		choose(profile);
		((byte[]) get("levelReached"))[profile] = (byte) Math.max(level, ((byte[]) get("levelReached"))[profile]);
		call("setupLayout", 18, level);
		choose(level);
		step("the level", 3000, () -> screen() == 1);
		frame();
	}

	public int screen()
	{
		return i("screenState");
	}

	// reflection

	public Object get(String path)
	{
		return get(canvas, path);
	}

	public int i(String path)
	{
		return ((Number) get(path)).intValue();
	}

	public boolean b(String path)
	{
		return (Boolean) get(path);
	}

	public void set(String path, Object value)
	{
		int dot = path.lastIndexOf('.');
		set(dot < 0 ? canvas : get(path.substring(0, dot)), path.substring(dot + 1), value);
	}

	/** A field of an object, or a static one of a Class. */
	public static void set(Object owner, String name, Object value)
	{
		try {
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public Object call(String method, Object... args)
	{
		return call(canvas, method, args);
	}

	/** A class of the game, as its MIDlet class loader holds it. */
	public Class<?> type(String name)
	{
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Dotted path of fields from an object, or from a Class for its static fields. */
	public static Object get(Object from, String path)
	{
		Object value = from;
		for (String name : path.split("\\."))
		{
			try {
				value = field(value, name).get(value instanceof Class ? null : value);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return value;
	}

	private static Field field(Object owner, String name)
	{
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (; c != null; c = c.getSuperclass())
		{
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException("no field " + name);
	}

	/** Calls a method by name and argument count, on an object or, for a Class, statically. */
	public static Object call(Object target, String name, Object... args)
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		List<Method> found = new ArrayList<Method>();
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) found.add(m);
		if (found.isEmpty()) throw new IllegalArgumentException("no method " + name);
		Method m = found.get(0);
		m.setAccessible(true);
		try {
			return m.invoke(target instanceof Class ? null : target, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
