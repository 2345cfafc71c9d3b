import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ResourcePoolTest {
	// Writes pack aN.bin beside the test resources: an entry count, then 20-byte entries (a name of
	// up to 12 bytes, the data's offset and its length), then the data.
	private static File pack(int number, String[] names, String[] contents) throws Exception {
		// Written beside 005_por.txt so that the pool finds it with the test resources.
		File file = new File(new File(ResourcePoolTest.class.getResource("/005_por.txt").toURI()).getParentFile(),
				"a" + number + ".bin");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(names.length);
		// Data starts after the 4-byte count and 20 bytes per entry: with 3 names, at 64.
		int offset = 4 + names.length * 20;
		for (int i = 0; i < names.length; i++) {
			byte[] name = new byte[12];
			// The name is zero-padded to 12 bytes. ISO-8859-1 gives one byte per char, so length()
			// is the byte count; a longer name would overflow the array.
			System.arraycopy(names[i].getBytes("ISO-8859-1"), 0, name, 0, names[i].length());
			out.write(name);
			out.writeInt(offset);
			out.writeInt(contents[i].length());
			offset += contents[i].length();
		}
		for (int i = 0; i < contents.length; i++) {
			out.write(contents[i].getBytes("ISO-8859-1"));
		}
		out.close();
		return file;
	}

	private static String read(ResourcePool pool, int number, String name) {
		// Called with no buffer and true, readEntry returns the entry's size; the second call
		// fills the buffer.
		byte[] data = new byte[pool.readEntry(number, name, null, true, 0, 0, false)];
		pool.readEntry(number, name, data, false, 0, 0, false);
		return new String(data);
	}

	// An entry is found by its whole name, not by a name that begins the same way, and a name asked
	// of another pack is looked up in that pack.
	@Test
	public void entriesAreFoundByWholeNameInTheirOwnPack() throws Exception {
		// "ab" comes after "abc", and "abcd" after both, so a lookup by prefix would return the
		// wrong entry.
		File seven = pack(7, new String[] { "abc", "ab", "abcd" }, new String[] { "three", "two", "four" });
		File eight = pack(8, new String[] { "ab" }, new String[] { "eight's" });
		try {
			ResourcePool pool = new ResourcePool();
			assertEquals("four", read(pool, 7, "abcd"));
			assertEquals("two", read(pool, 7, "ab"));
			assertEquals("eight's", read(pool, 8, "ab"));
		} finally {
			// Deleted in finally so the packs never outlast the test.
			seven.delete();
			eight.delete();
		}
	}
}
