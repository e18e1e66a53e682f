/*
 * Reads length-prefixed data from application resources. open wraps a resource stream and returns
 * null if an exception occurs. readBytes reads a big-endian int length, then that many bytes, and
 * readImage decodes such a block. readStrings reads an int count, then that many modified-UTF-8
 * strings.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader extends DataInputStream
{
	public boolean opened = false;
	public ResourceReader(InputStream is) { super(is); }

	public static ResourceReader open(String name)
    {
        ResourceReader ds = null;
        try {
            InputStream is = name.getClass().getResourceAsStream(name);
            System.gc();
            ds = new ResourceReader(is);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return ds;
    }

	public byte[] readBytes() throws IOException
	{
		byte[] arr = null;
		int len = readInt();
		arr = new byte[len];
		// readFully throws EOFException if the stream ends before len bytes arrive, and a negative
		// len makes the allocation above throw.
		readFully(arr);
		return arr;
	}

	public Image readImage() throws IOException
	{
		byte[] data = readBytes();
		return Image.createImage(data, 0, data.length);
	}
	
	public String[] readStrings() throws IOException
	{
		int count = readInt();
		String[] strings = new String[count];
		for (int i = 0; i < count; i++) strings[i] = readUTF();
		return strings;
	}

	public static String[] readStringsFrom(String name) throws IOException
	{
		ResourceReader reader = open(name);
		String[] strings = reader.readStrings();
		reader.close();
		return strings;
	}


}
