/*
 * Maps image URLs and resource names to files in a local image cache directory, fills that cache
 * from HTTP downloads or bundled resources, and loads images from it or from the classpath. Every
 * cache path comes from getImageCacheFileStr, so writers (downloadImage, setResImageCache) and
 * readers (getImageByCache, getImageCache) agree on the file for a key. downloadImage writes to
 * disk first and, when asked for an image, decodes it back from that file. Most failures are
 * printed and turned into null; downloadImage lets network errors propagate.
 */
package app.dalbeTor;

import app.App;
import app.ixvoVo.OSCache;
import app.ui.ViewConstant;
import app.ui.widget.ChatImagePanel;
import app.ui.widget.ImageJpanelNew;
import app.utils.StringUtils;
import app.utils.Utils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * function for image to deal.
 *
 */
public class IconUtils {

    static {
        // Runs once when the class loads and copies the bundled sys_msg.png into the cache under
        // the key "sys_msg.png", so that key then resolves through getImageByCache like a
        // downloaded image.
        setResImageCache("sys_msg.png");
    }

    public static ImageIcon getImageIconResource(String name) {
        try {
            if (StringUtils.isNullOrEmpty(name)) {
                return null;
            }
            URL imgUrl = IconUtils.class.getResource(ViewConstant.PIC_RESOURCE_PATH + name);
            return new ImageIcon(Toolkit.getDefaultToolkit().getImage(imgUrl));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes synchronously with ImageIO; a missing resource or read error is printed and yields
     * null. Unlike getImageIconResource, there is no empty-name check.
     */
    public static Image getImageResource(String name) {
        try {
            return ImageIO.read(IconUtils.class.getResourceAsStream(ViewConstant.PIC_RESOURCE_PATH + name));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the cached image for url if present, otherwise the bundled resource defaul scaled to w
     * by h. Nothing is downloaded here.
     */
    public static void setImageResourceByName(ImageJpanelNew jLabel, String defaul, String url, int w, int h) {
        //first try get image from cache
        Image image = getImageByCache(url, new Dimension(w, h));
        if (image == null) {
            URL imgUrl = IconUtils.class.getResource(ViewConstant.PIC_RESOURCE_PATH + defaul);
            ImageIcon imageIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(imgUrl).getScaledInstance(w, h, Image.SCALE_DEFAULT));
            jLabel.setImg(imageIcon.getImage(), w, h);
        } else {
            ImageIcon imageIcon = new ImageIcon(image);
            jLabel.setImg(imageIcon.getImage(), w, h);
        }
    }

    public static void setImageCache(final String key) {
        if (StringUtils.isNullOrEmpty(key)) {
            return;
        }
        // Runs on the application thread pool so the caller is not blocked; it only fills the
        // cache (isCreateImg false), and errors, including a malformed key, are printed inside the
        // task.
        App.getInstance().gettPools().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(key);
                    downloadImage(url, null, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public static void setResImageCache(String key) {
        try {
            // The path is taken without an existence check because this call creates or overwrites
            // the file with a PNG encoding of the resource.
            File file = getImageCacheFileNotCheckValid(key);
            ImageIcon imageIcon = getImageIconResource(key);
            BufferedImage image = ImageUtils.convertToBufferedImage(imageIcon.getImage());
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null without connecting unless the URL text starts with "http" (http and https both
     * pass). The body is buffered in memory in 1000-byte reads and then written over any cache
     * file for the same URL. With isCreateImg false the result is always null; otherwise the image
     * is decoded back from that cache file at size.
     */
    public static Image downloadImage(URL url, Dimension size, boolean isCreateImg) throws Exception {
        Image image = null;
        if (!url.toString().startsWith("http")) {
            return image;
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        InputStream inputStream = connection.getInputStream();
        BufferedInputStream bs = new BufferedInputStream(inputStream);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int len = -1;
        try {
            while ((len = bs.read(buf)) != -1) {
                bo.write(buf, 0, len);
            }
        } finally {
            bs.close();
            inputStream.close();
        }
        setImageCache(url.toString(), bo.toByteArray());

        bo.close();
        if (!isCreateImg) {
            return null;
        }
        image = getImageByCache(url.toString(), size);
        return image;
    }

    /**
     * Overwrites the cache file for key, creating it if absent; errors are printed, so callers
     * cannot tell whether the write succeeded.
     */
    private static void setImageCache(String key, byte[] bytes) {
        FileOutputStream fos = null;
        try {
            String filename = getImageCacheFileStr(key);
            File img = new File(filename);
            if (img == null) {
                return;
            }
            if (!img.exists()) {
                img.createNewFile();
            }
            fos = new FileOutputStream(img, false);
            fos.write(bytes);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A zero-length file counts as a miss here and yields null.
     */
    public static File getImageCache(String key) {
        try {
            String filename = getImageCacheFileStr(key);
            File f = new File(filename);
            if (f == null || !f.exists() || f.length() <= 0) {
                return null;
            }
            return f;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static BufferedImage getChatImagePaneImageByCache(String key) {
        return getImageByCache(key, new Dimension(ChatImagePanel.MAX_W, ChatImagePanel.MAX_H));
    }

    /**
     * Only existence is checked; decoding an empty or bad file is left to
     * ImageUtils.getImageByFileSafe, and dimension may be null when coming from downloadImage.
     */
    public static BufferedImage getImageByCache(String key, Dimension dimension) {
        if (StringUtils.isNullOrEmpty(key)) {
            return null;
        }
        String filename = getImageCacheFileStr(key);
        File f = new File(filename);
        if (f != null && f.exists()) {
            return ImageUtils.getImageByFileSafe(f, dimension);
        }
        return null;
    }

    public static File getImageCacheFileNotCheckValid(String key) {
        try {
            String filename = getImageCacheFileStr(key);
            return new File(filename);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    public static String getImageCacheFileStr(String url) {
        String str = "";
        try {
            // The suffix comes from the last path segment, without the query or fragment.
            String name = url.replaceFirst("[?#].*", "");
            int i = name.lastIndexOf('.');
            str = OSCache.getChat_image_cache_path() + File.separator + Utils.getMD5Str(url) + (i > name.lastIndexOf('/') ? name.substring(i) : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
