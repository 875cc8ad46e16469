/*
 * Run with the packs root as args[0] and the output folder as args[1]. Every subfolder becomes one
 * .pak in a single pass: its files are sorted by name, the table is built in one buffer while
 * their bytes gather in another, and then the table and the data are written in that order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build-time tool (Java SE, not part of the MIDlet): turns each folder under the packs root into
 * a pack named after it, e.g. co/rect.png becomes entry "/rect.png" of /co.pak. The format is the
 * one ResourceLoader reads: an entry count, then name (UTF), offset and length per entry, then
 * the data.
 */
public class Packer {
	public static void main(String[] args) throws IOException {
		File out = new File(args[1]);
		out.mkdirs();
		for (File dir : new File(args[0]).listFiles()) {
			if (!dir.isDirectory())
				continue;
			File[] files = dir.listFiles();
			// listFiles gives no fixed order, so sorting keeps entry order and offsets the same on
			// every build.
			Arrays.sort(files);
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream table = new DataOutputStream(head);
			table.writeInt(files.length);
			for (File f : files) {
				byte[] bytes = Files.readAllBytes(f.toPath());
				table.writeUTF("/" + f.getName());
				// The offset is the data size before this file is added, so it counts from the
				// table's end: 0 for the first file, then the running total of earlier lengths.
				table.writeInt(body.size());
				table.writeInt(bytes.length);
				body.write(bytes);
			}
			try (OutputStream o = new FileOutputStream(new File(out, dir.getName() + ".pak"))) {
				head.writeTo(o);
				body.writeTo(o);
			}
		}
	}
}
