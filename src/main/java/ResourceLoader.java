/*
 * Copies a whole pack from the jar into one byte array and parses its table into three parallel
 * arrays. It also records where the data begins, so every lookup adds that start to the entry's
 * offset. findEntry scans names for an exact match; loadBytes, loadImage, readText and openStream
 * all go through it and differ only in what they build from the same slice. All state is set once
 * in the constructor and only read afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a .pak pack of the suite's jar whole into memory. The pack holds an entry count, then
 * the name (UTF), offset and length of each entry, then the data; offsets count from the end of
 * that table. Entries are found by their path, such as "/mo.png".
 */
public class ResourceLoader {

	String names[];

	int offsets[];

	int lengths[];

	byte data[];

	int dataStart;

	public ResourceLoader(String pak, boolean inMemory) {
		try {
			InputStream in = getClass().getResourceAsStream(pak);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buffer[] = new byte[4096];
			int n;
			// Copies in 4096-byte chunks until read returns -1, since the resource's length is not
			// known beforehand.
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			data = out.toByteArray();
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream table = new DataInputStream(bytes);
			int count = table.readInt();
			names = new String[count];
			offsets = new int[count];
			lengths = new int[count];
			for (int i = 0; i < count; i++) {
				names[i] = table.readUTF();
				offsets[i] = table.readInt();
				lengths[i] = table.readInt();
			}
			// The table has been read past, so the unread bytes are exactly the data section: for
			// 100 bytes with 70 left, data starts at 30.
			dataStart = data.length - bytes.available();
			table.close();
		} catch (Exception e) {
			// A missing or broken pack holds no entries.
			names = new String[0];
		}
	}

	/**
	 * Returns the entry's index, or -1 when the pack has no such entry.
	 */
	public int findEntry(String name) {
		// After a failed load names is empty, so this returns -1 and the other arrays, left null,
		// are never read.
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return i;
		return -1;
	}

	/**
	 * Returns a copy of the entry's bytes, or null when it is missing.
	 */
	public byte[] loadBytes(String name) {
		int i = findEntry(name);
		if (i < 0)
			return null;
		byte bytes[] = new byte[lengths[i]];
		System.arraycopy(data, dataStart + offsets[i], bytes, 0, lengths[i]);
		return bytes;
	}

	/**
	 * Returns null when the entry is missing.
	 */
	public Image loadImage(String name) {
		int i = findEntry(name);
		if (i < 0)
			return null;
		// Decodes straight from the shared array, without copying the entry first.
		return Image.createImage(data, dataStart + offsets[i], lengths[i]);
	}

	/**
	 * Decodes the entry as UTF-8; a missing entry gives "".
	 */
	public String readText(String name) {
		byte bytes[] = loadBytes(name);
		if (bytes == null)
			return "";
		try {
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			// Falls back to the platform's default encoding only when UTF-8 is reported
			// unsupported.
			return new String(bytes);
		}
	}

	public InputStream openStream(String name) throws IOException {
		int i = findEntry(name);
		if (i < 0)
			throw new IOException(name);
		return new ByteArrayInputStream(data, dataStart + offsets[i], lengths[i]);
	}
}
