import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the game's data files from the jar.
 */
public class ResourceReader
{
	/**
	 * Reads the resource "/name". A length of -1 reads all of it; otherwise the result has
	 * exactly length bytes, zero past the end of the data. A missing resource reads as zeros.
	 */
	byte[] readBytes(String name, int length)
	{
		byte[] data = new byte[1024];
		int size = 0;
		try {
			InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
			try {
				for (int count = 0; count >= 0; count = in.read(data, size, data.length - size)) {
					size += count;
					if (size == data.length) {
						byte[] larger = new byte[size * 2];
						System.arraycopy(data, 0, larger, 0, size);
						data = larger;
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {}
		if (length < 0) {
			length = size;
		}
		byte[] result = new byte[length];
		System.arraycopy(data, 0, result, 0, Math.min(size, length));
		return result;
	}

	/**
	 * Reads a UTF-8 text resource as rows of strings: one row per line, its entries separated by
	 * '|'. An empty line is a row with no entries.
	 */
	String[][] readStrings(String name)
	{
		String text = "";
		try {
			text = new String(readBytes(name, -1), "UTF-8");
		} catch (Exception e) {}
		Vector rows = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			Vector row = new Vector();
			for (int from = start; from < end; ) {
				int bar = text.indexOf('|', from);
				if (bar < 0 || bar > end) {
					bar = end;
				}
				row.addElement(text.substring(from, bar));
				from = bar + 1;
			}
			String[] entries = new String[row.size()];
			row.copyInto(entries);
			rows.addElement(entries);
			start = end + 1;
		}
		String[][] result = new String[rows.size()][];
		rows.copyInto(result);
		return result;
	}
}
