// Stand-in for the bank's image service: draws a small avatar (a coloured disc) and encodes it as PNG by hand.
package ru.rennezo.beat24.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

    private Png() {
    }

    /** A w x h RGB picture: light background, a disc whose colour depends on key. */
    static byte[] avatar(int w, int h, String key) throws IOException {
        w = Math.max(1, Math.min(w, 1024));
        h = Math.max(1, Math.min(h, 1024));
        int hash = key.hashCode();
        int r = 64 + (hash & 0x7f);
        int g = 64 + ((hash >> 7) & 0x7f);
        int b = 64 + ((hash >> 14) & 0x7f);
        double cx = (w - 1) / 2.0;
        double cy = (h - 1) / 2.0;
        double radius = Math.min(w, h) * 0.45;

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < w; x++) {
                boolean inside = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius;
                raw.write(inside ? r : 0xee);
                raw.write(inside ? g : 0xee);
                raw.write(inside ? b : 0xee);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
        raw.writeTo(deflater);
        deflater.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(header);
        data.writeInt(w);
        data.writeInt(h);
        data.writeByte(8); // bit depth
        data.writeByte(2); // colour type: RGB
        data.writeByte(0);
        data.writeByte(0);
        data.writeByte(0);
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(body.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        data.write(typeBytes);
        data.write(body);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        data.writeInt((int) crc.getValue());
    }
}
