/*
 * Static helpers for tone sounds and persistent records. loadSounds decodes text-encoded sequences
 * into Nokia tone Sound objects, and playSound plays them one at a time through currentSound.
 * readRecord and writeRecord open the store named by recordStoreName and treat a zero-based offset
 * as record ID offset + 1. Both close the store afterwards and return null or false on failure.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

public final class SoundManager
{
    public static Sound[] sounds = null;
    public static Sound currentSound = null;
    public static boolean soundEnabled = true;
    public static int volume = 256;
    
    public static String recordStoreName = "RS";

///////////////////////////////////////////////////////////////////////////

	public static void loadSounds(String[] sequences)
	{
		int count = sequences.length;
		sounds = new Sound[count];
		for (int i = 0; i < count; i++)
			sounds[i] = decodeSound(sequences[i]);
	}

	private static Sound decodeSound(String sequence)
	{
		// Each pair of characters forms one byte, and each character minus 'A' is one nibble, so
		// "BC" gives (1 << 4) + 2 = 18. A trailing odd character is ignored.
		int length = sequence.length() / 2;
		byte[] data = new byte[length];
		for (int i = 0, src = 0; i < length; i++)
			data[i] = (byte)(((sequence.charAt(src++) - 'A') << 4) + sequence.charAt(src++) - 'A');
		return new Sound(data, Sound.FORMAT_TONE);
	}

	public static void playSound(int index, int loop)
	{
		// A zero volume makes this a no-op, and stopping the previous sound first keeps at most
		// one playing. Exceptions from play are swallowed.
		if (volume == 0) return;
		stopSound();

		currentSound = sounds[index];
		try {
			currentSound.play(loop);
		} catch (Exception e) {
		}
	}

	public static void stopSound()
	{
		if (currentSound != null)
		{
			currentSound.stop();
			currentSound = null;
		}
	}

	public static byte[] readRecord(int offset)
	{
		byte[] record = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			// Record IDs start at 1, so offset 0 is ID 1; offsets beyond the record count yield
			// null.
			if (rs.getNumRecords() > offset)
				record = rs.getRecord(offset + 1);
		} catch (Exception e) {
			System.out.println(e);
		}

		try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}

		System.gc();

		return record;
	}

	public static boolean writeRecord(int offset, byte[] array)
	{
		boolean result = false;
		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			// An existing position is overwritten; otherwise the data is appended and takes the
			// store's next ID. In a store with one record and no deletions, offset 3 is therefore
			// written as ID 2.
			if (rs.getNumRecords() > offset)
			{
				// rewrite
				rs.setRecord(offset + 1, array, 0, array.length);
				result = true;
			}
			else
			{
				// Without enough free space nothing is written and false is returned.
				if (rs.getSizeAvailable() >= array.length)
				{
					rs.addRecord(array, 0, array.length);
					result = true;
				}
			}
		} catch (Exception e) {
    		e.printStackTrace();
		}

		try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}

		System.gc();
		
		return result;
	}

///////////////////////////////////////////////////////////////////////////

    private static final int[] keyCodes = new int[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        -1, -2, -3, -4,
        -5, -6, -7
    };

    /**
     * Row i lists keyStates indexes for keyCodes[i], so '2' maps to indexes 2 and 10.
     */
    private static final int[][] keyMaps = new int[][] {
        { 0 }, { 1 }, { 2, 10 }, { 3 }, { 4, 12 }, { 5, 14 }, { 6, 13 }, { 7 }, { 8, 11 }, { 9 },
        { 10 }, { 11 }, { 12 }, { 13 }, { 14 }, { 15 }, { 16 }
    };
        
    private static int[] keyStates = new int[17];
    private static int keyIndex = 0;
    private static int keyCount = 0;
    private static int[] keyQueue = new int[20];
}
