// Stand-in for the amp firmware's image check: reads a firmware image as the cloud stand-in
// serves it and tells which version it installs on which product.
package standin.amp;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

final class FirmwareImage {

    private static final byte[] MAGIC = "AMPFW".getBytes(SimulatedAmp.UTF8);

    private FirmwareImage() {
    }

    /**
     * Image: "AMPFW", product id, version and payload length N (big-endian ints), N payload bytes,
     * then the CRC32 of all the bytes before it (big-endian). Returns the version, or -1 when the
     * image is not for this product or is damaged.
     */
    static int versionOf(byte[] image, long productId) {
        if (image == null || image.length < MAGIC.length + 16) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.wrap(image);
        for (byte b : MAGIC) {
            if (buffer.get() != b) {
                return -1;
            }
        }
        long product = buffer.getInt() & 0xffffffffL;
        int version = buffer.getInt();
        int payloadLength = buffer.getInt();
        int crcOffset = MAGIC.length + 12 + payloadLength;
        if (payloadLength < 0 || crcOffset + 4 != image.length) {
            return -1;
        }
        CRC32 crc = new CRC32();
        crc.update(image, 0, crcOffset);
        buffer.position(crcOffset);
        boolean intact = (buffer.getInt() & 0xffffffffL) == crc.getValue();
        return intact && product == productId ? version : -1;
    }
}
