package app.dalbeTor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Image helpers: loading, copying, fitting into a box, reading and writing files.
 */
public class ImageUtils {

    /**
     * The box a chat picture is shown in; larger pictures are scaled down into it, smaller ones
     * keep their size.
     */
    private static final Dimension CHAT_IMAGE_BOX = new Dimension(200, 200);

    /**
     * Copies img, once fully loaded, into an ARGB image of the same size. Returns null for an
     * image that has no size (not loadable).
     */
    public static BufferedImage convertToBufferedImage(Image img) {
        if (img == null) {
            return null;
        }
        // ImageIcon waits until the image is loaded.
        Image loaded = new ImageIcon(img).getImage();
        int w = loaded.getWidth(null);
        int h = loaded.getHeight(null);
        if (w <= 0 || h <= 0) {
            return null;
        }
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(loaded, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * A chat picture at its display size: scaled down into the chat picture box, keeping its
     * proportions. The result is fully loaded; for an image that cannot be loaded it is a blank
     * image of the box's size.
     */
    public static Image dealImage(Image img) {
        BufferedImage source = convertToBufferedImage(img);
        if (source == null) {
            return new BufferedImage(CHAT_IMAGE_BOX.width, CHAT_IMAGE_BOX.height, BufferedImage.TYPE_INT_ARGB);
        }
        Dimension size = dealImageSize(new Dimension(source.getWidth(), source.getHeight()), CHAT_IMAGE_BOX);
        return scale(source, size);
    }

    /**
     * The display size of a chat picture whose real size is size: fitted into the chat picture
     * box, keeping its proportions.
     */
    public static Dimension dealChatImagePanelSize(Dimension size) {
        return dealImageSize(size, CHAT_IMAGE_BOX);
    }

    /**
     * src fitted into box, keeping its proportions; a src that already fits is returned
     * unchanged. A src without a size gives the box.
     */
    public static Dimension dealImageSize(Dimension src, Dimension box) {
        if (src.width <= 0 || src.height <= 0) {
            return new Dimension(box);
        }
        if (src.width <= box.width && src.height <= box.height) {
            return new Dimension(src);
        }
        double ratio = Math.min((double) box.width / src.width, (double) box.height / src.height);
        int w = Math.max(1, (int) Math.round(src.width * ratio));
        int h = Math.max(1, (int) Math.round(src.height * ratio));
        return new Dimension(w, h);
    }

    /**
     * Reads the image in file, scaled down to fit size when it is larger (size null: full size).
     * Returns null when the file is missing or empty or is no readable image.
     */
    public static BufferedImage getImageByFileSafe(File file, Dimension size) {
        try {
            if (file == null || !file.exists() || file.length() <= 0) {
                return null;
            }
            BufferedImage image = ImageIO.read(file);
            if (image == null || size == null) {
                return image;
            }
            Dimension fitted = dealImageSize(new Dimension(image.getWidth(), image.getHeight()), size);
            if (fitted.width == image.getWidth() && fitted.height == image.getHeight()) {
                return image;
            }
            return scale(image, fitted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes img as PNG to file.
     */
    public static void writeToFile(Image img, File file) throws IOException {
        BufferedImage image = convertToBufferedImage(img);
        if (image == null) {
            throw new IOException("image has no size");
        }
        ImageIO.write(image, "png", file);
    }

    private static BufferedImage scale(BufferedImage source, Dimension size) {
        BufferedImage result = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(source, 0, 0, size.width, size.height, null);
        g.dispose();
        return result;
    }
}
