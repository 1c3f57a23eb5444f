package app.core.res;

import app.data.EntryPack;
import game.ui.GameScreen2;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * A named pack. Its images are plain colour blocks, each with a darker one-pixel edge, listed in
 * the text file "/<name>", one entry a line: "width height RRGGBB". Its raw entries (text packs)
 * are read through EntryPack from the same file name. Images are made on first use and kept until
 * unload().
 */
public class ResourceSet {
    private final String name;
    private final int imageCount;
    /** Width, height and RRGGBB colour of each image, three numbers an image. */
    private int[] blockSpecs;
    private Image[] images;
    private final Hashtable tinted = new Hashtable();
    private EntryPack entries;
    /** The image the last getImage or getTintedImage call returned. */
    public Image image;

    public ResourceSet(String name, int entryCount, int imageCount) {
        this.name = name;
        this.imageCount = imageCount;
    }

    public Image getImage(int i) {
        if (images == null) {
            readList();
            images = new Image[blockSpecs.length / 3];
        }
        if (images[i] == null) {
            int w = blockSpecs[3 * i];
            int h = blockSpecs[3 * i + 1];
            int[] pixels = new int[w * h];
            for (int p = 0; p < pixels.length; p++) {
                // a darker edge shows where the block ends over a block of the same colour
                boolean edge = p < w || p >= w * (h - 1) || p % w == 0 || p % w == w - 1;
                pixels[p] = 0xFF000000 | (edge ? blockSpecs[3 * i + 2] >> 1 & 0x7F7F7F : blockSpecs[3 * i + 2]);
            }
            images[i] = Image.createRGBImage(pixels, w, h, false);
        }
        return image = images[i];
    }

    /**
     * Image i recoloured by GameScreen2.palettes[tint]; -1 gives the plain image and a value past
     * the table (127) a grey one.
     */
    public Image getTintedImage(int i, int tint) {
        if (tint < 0) {
            return getImage(i);
        }
        Integer key = new Integer(i << 8 | tint & 0xFF);
        Image done = (Image) tinted.get(key);
        if (done == null) {
            Image plain = getImage(i);
            int w = plain.getWidth();
            int h = plain.getHeight();
            int[] pixels = new int[w * h];
            plain.getRGB(pixels, 0, w, 0, 0, w, h);
            PaletteSet palette = tint < GameScreen2.palettes.length ? GameScreen2.palettes[tint] : null;
            for (int p = 0; p < pixels.length; p++) {
                int rgb = pixels[p] & 0xFFFFFF;
                if (palette != null) {
                    rgb = palette.map(rgb);
                } else {
                    rgb = ((rgb >> 16) * 30 + (rgb >> 8 & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100 * 0x010101;
                }
                pixels[p] = pixels[p] & 0xFF000000 | rgb;
            }
            done = Image.createRGBImage(pixels, w, h, true);
            tinted.put(key, done);
        }
        return image = done;
    }

    /** The bytes of raw entry i. */
    public byte[] getData(int i) throws IOException {
        if (entries == null) {
            entries = new EntryPack(name, 0, imageCount);
        }
        DataInputStream in = entries.openStream(i);
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }

    /** Reads the image list now and frees the raw entries read so far. */
    public void load() {
        if (imageCount > 0) {
            readList();
        }
        if (entries != null) {
            entries.reset();
        }
    }

    /** Frees the images; the next getImage makes them again. */
    public void unload() {
        images = null;
        tinted.clear();
    }

    private void readList() {
        int[] list = new int[48];
        int n = 0;
        try {
            InputStream in = ResourceSet.class.getResourceAsStream("/" + name);
            String text = new String(EntryPack.readAll(in), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                if (n + 3 > list.length) {
                    int[] bigger = new int[list.length * 2];
                    System.arraycopy(list, 0, bigger, 0, n);
                    list = bigger;
                }
                for (int field = 0, from = 0; field < 3; field++) {
                    while (line.charAt(from) <= ' ') {
                        from++;
                    }
                    int to = from;
                    while (to < line.length() && line.charAt(to) > ' ') {
                        to++;
                    }
                    list[n++] = Integer.parseInt(line.substring(from, to), field == 2 ? 16 : 10);
                    from = to;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("pack " + name + ": " + e);
        }
        blockSpecs = new int[n];
        System.arraycopy(list, 0, blockSpecs, 0, n);
    }
}
