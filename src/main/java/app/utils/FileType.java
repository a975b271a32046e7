/*
 * Tells image files from other files by their first bytes, not by their names. getType reads up to
 * four bytes and compares them with the JPEG, BMP, PNG and GIF signatures.
 */
package app.utils;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 根据文件头判断文件类型
 */
public enum FileType {
    image;

    /**
     * @return image for a JPEG, PNG, GIF or BMP file, otherwise null
     */
    public static FileType getType(String path) throws IOException {
        byte[] head = new byte[4];
        FileInputStream in = new FileInputStream(path);
        int len;
        try {
            len = in.read(head);
        } finally {
            in.close();
        }
        // An empty file (read returns -1) or a one-byte file cannot match any signature.
        if (len < 2) {
            return null;
        }
        // The & 0xFF turns each signed byte into 0-255, so 0xFF and 0x89 compare as written.
        int b0 = head[0] & 0xFF;
        int b1 = head[1] & 0xFF;
        if (b0 == 0xFF && b1 == 0xD8) {
            return image; // JPEG
        }
        if (b0 == 'B' && b1 == 'M') {
            return image; // BMP
        }
        // JPEG and BMP need only two bytes; PNG and GIF are checked only when all four bytes were
        // read.
        if (len < 4) {
            return null;
        }
        int b2 = head[2] & 0xFF;
        int b3 = head[3] & 0xFF;
        if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G') {
            return image; // PNG
        }
        if (b0 == 'G' && b1 == 'I' && b2 == 'F' && b3 == '8') {
            return image; // GIF
        }
        return null;
    }
}
