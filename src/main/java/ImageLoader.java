/*
 * Assembles PNG images from two resources: the constructor reads a shared resource into the static
 * pngData, and loadImage writes the signature, copies a per-image resource and inserts pngData
 * right after that resource's first 25 bytes. The constructor must run before loadImage, because
 * the insert reads pngData.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public ImageLoader(String res) {
        try {
            buffer = new ByteArrayOutputStream();
            // Passing true skips both the signature and the insert, so pngData holds only the raw
            // resource bytes.
            copyResource(res, true);
            pngData = buffer.toByteArray();
            buffer.close();
        } catch (Exception e) {
        }
    }

    public final Image loadImage(String res) {
        buffer = new ByteArrayOutputStream();
        try {
            copyResource(res, false);
            Image image = Image.createImage(buffer.toByteArray(), 0, buffer.size());
            buffer.close();
            return image;
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }

    private void copyResource(String res, boolean spliced) {
        // Counts down one per byte read; it equals 0 only just after the 25th byte and then goes
        // negative, so the insert happens at most once and never for a resource under 25 bytes.
        int i = 25;
        try {
            InputStream inputstream = getClass().getResourceAsStream(res);
            // PNG signature
            if (!spliced)
                buffer.write(new byte[] {
                    -119, 80, 78, 71, 13, 10, 26, 10
                });
            int j;
            while ((j = inputstream.read()) >= 0) {
                buffer.write(j);
                if (i >= 0)
                    i--;
                // after the first 25 bytes, splice in the shared data once
                if (i == 0 && !spliced) {
                    buffer.write(pngData, 0, pngData.length);
                    spliced = true;
                }
            }
            inputstream.close();
        } catch (IOException ioexception) {
            System.out.println(ioexception);
        }
    }

    static byte[] pngData;
    ByteArrayOutputStream buffer;
}
