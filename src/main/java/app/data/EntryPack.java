package app.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A pack of raw entries read from the UTF-8 text file "/<name>". A line starting with "==" begins
 * the next entry (entries are numbered from 0 in file order; lines before the first are ignored).
 * If the word after "==" is "hex", the entry's lines hold hex byte pairs separated by white space,
 * with "#" starting a comment to the end of the line; otherwise the entry is its lines as UTF-8
 * text joined by '\n', without trailing empty lines.
 */
public class EntryPack {
    private final String name;
    private byte[][] entries;

    public EntryPack(String name, int entryCount, int imageCount) {
        this.name = name;
    }

    /** A stream over the whole of entry i. */
    public DataInputStream openStream(int i) throws IOException {
        if (entries == null) {
            entries = parse(new String(readAll(EntryPack.class.getResourceAsStream("/" + name)), "UTF-8"));
        }
        return new DataInputStream(new ByteArrayInputStream(entries[i]));
    }

    /** Frees the entries read; the next openStream reads the file again. */
    public void reset() {
        entries = null;
    }

    /** All bytes of a resource stream. */
    public static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("missing resource");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[][] parse(String text) throws IOException {
        byte[][] found = new byte[16][];
        int count = 0;
        ByteArrayOutputStream hex = null;
        StringBuffer lines = null;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.startsWith("==")) {
                if (hex != null || lines != null) {
                    found = add(found, count++, finish(hex, lines));
                }
                String label = line.substring(2).trim();
                boolean binary = label.equals("hex") || label.startsWith("hex ");
                hex = binary ? new ByteArrayOutputStream() : null;
                lines = binary ? null : new StringBuffer();
            } else if (hex != null) {
                int comment = line.indexOf('#');
                String pairs = comment < 0 ? line : line.substring(0, comment);
                for (int i = 0; i < pairs.length(); i++) {
                    if (pairs.charAt(i) > ' ') {
                        hex.write(Integer.parseInt(pairs.substring(i, i + 2), 16));
                        i++;
                    }
                }
            } else if (lines != null) {
                lines.append(line).append('\n');
            }
        }
        if (hex != null || lines != null) {
            found = add(found, count++, finish(hex, lines));
        }
        byte[][] all = new byte[count][];
        System.arraycopy(found, 0, all, 0, count);
        return all;
    }

    private static byte[] finish(ByteArrayOutputStream hex, StringBuffer lines) throws IOException {
        if (hex != null) {
            return hex.toByteArray();
        }
        int length = lines.length();
        while (length > 0 && lines.charAt(length - 1) == '\n') {
            length--;
        }
        return lines.toString().substring(0, length).getBytes("UTF-8");
    }

    private static byte[][] add(byte[][] list, int at, byte[] entry) {
        if (at == list.length) {
            byte[][] bigger = new byte[at * 2][];
            System.arraycopy(list, 0, bigger, 0, at);
            list = bigger;
        }
        list[at] = entry;
        return list;
    }
}
