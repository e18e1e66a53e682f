/*
 * Entry point that builds one GameScreen, hands it to Enemies and Sprite through their static
 * canvas fields, shows it and starts its thread in startApp, and stops that thread on pause or
 * destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EverythingExplodes extends MIDlet
{
	public static boolean running = true;
	public static GameScreen canvas;
	
	public EverythingExplodes()
	{
		canvas = new GameScreen(60, this);
        
		canvas.init(canvas.getWidth(), canvas.getHeight(), 0);
		
		Enemies.canvas = canvas;
		Sprite.canvas = canvas;
	}
	
	public void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}
	
	public void pauseApp()
	{
		canvas.stopThread();
	}
	
	public void destroyApp(boolean unconditional)
	{
		canvas.stopThread();
	}
}
