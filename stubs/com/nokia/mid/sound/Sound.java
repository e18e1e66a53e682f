/*
 * Stand-in for the Nokia UI API's tone player, which no package registry serves. It plays
 * nothing: it keeps the tone data and its state, with the phone's meaning of getState (0 while
 * playing, 1 once stopped). Only what the game uses is here.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	private static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	private final byte[] data;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public void play(int loop)
	{
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = SOUND_STOPPED;
	}

	public int getState()
	{
		return state;
	}
}
