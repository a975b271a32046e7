/*
 * Loads an image for an ImageJpanelNew off the Swing event thread, showing an optional bundled
 * placeholder first. Callers configure it fluently with setDefaultImage, setImageSize and
 * setScale, then call display, which stores the view and URL in fields, queues the placeholder and
 * starts the worker. doInBackground tries the cache before downloading, and done puts the result
 * on the panel. As a SwingWorker it runs once, so each load needs a new instance.
 */
package app.dalbeTor;

import app.ui.widget.ImageJpanelNew;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.utils.Utils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

public class ImageLoaderForPanelNew extends SwingWorker<Image, Void> {
    private ImageJpanelNew view;
    private Image defaultImage;
    private URL url;
    /**
     * When false, doInBackground always downloads, which also overwrites the cached file.
     */
    private boolean isUseCache;
    private boolean scale;
    /**
     * Passed to the cache and download calls and used as the target size when scale is set; null
     * means natural size.
     */
    private Dimension size;

    @Override
    protected Image doInBackground() throws Exception {
        // Any exception on the cache path falls back to a download; a download failure is not
        // caught here and reaches done through get().
        if (!isUseCache) {
            return IconUtils.downloadImage(url, size, true);
        }
        try {
            Image image = IconUtils.getImageByCache(url.toString(), size);
            if (image != null) {
                return image;
            } else {
                return IconUtils.downloadImage(url, size, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManagerControl.ShowLog("ImageLoaderForPanel-work", e.getMessage());
            return IconUtils.downloadImage(url, size, true);
        }
    }

    @Override
    protected void done() {
        try {
            // get() rethrows a background failure, which is logged below; a null image leaves the
            // placeholder showing.
            Image img = get();
            if (img == null || view == null) {
                return;
            }
            showBitmap(view, img);

        } catch (Exception e) {
            e.printStackTrace();
            LogManagerControl.ShowLog("ImageLoaderForPanel-done", e.getMessage());
        }
    }

    private void showDefaultBitmap() {
        try {
            // Waits until the placeholder has fully loaded before handing it to the panel, using
            // its hash code as the tracker id.
            MediaTracker tracker = new MediaTracker(view);
            tracker.addImage(defaultImage, defaultImage.hashCode());
            tracker.waitForID(defaultImage.hashCode());
            tracker.removeImage(defaultImage);
            if (size == null) {
                view.setImg(defaultImage);
            } else {
                view.setImg(defaultImage, size.width, size.height);
            }
        } catch (Exception ignored) {
        }
    }

    private void showBitmap(ImageJpanelNew view, Image image) {
        try {
            MediaTracker tracker = new MediaTracker(view);
            tracker.addImage(image, image.hashCode());
            tracker.waitForID(image.hashCode());
            tracker.removeImage(image);
            // Without scaling or a size the image keeps its natural size; otherwise it is resized
            // to exactly size, ignoring aspect ratio, unless it already matches. Example: a
            // 200x100 image with size 100x100 becomes 100x100.
            if (!scale || size == null) {
                ImageIcon imageIcon = new ImageIcon(image);
                view.setImg(imageIcon.getImage());
            } else {
                int imageWidth = image.getWidth(null);
                int imageHeight = image.getHeight(null);
                ImageIcon imageIcon = null;
                if (size != null) {
                    if (imageWidth == size.width && imageHeight == size.height) {
                        imageIcon = new ImageIcon(image);
                    } else {
                        imageIcon = new ImageIcon(image.getScaledInstance(size.width, size.height, Image.SCALE_DEFAULT));
                    }
                    view.setImg(imageIcon.getImage(), size.width, size.height);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty name keeps any earlier placeholder; its display size comes from setImageSize.
     */
    public ImageLoaderForPanelNew setDefaultImage(String defaultImage, int w, int h) {
        if (!StringUtils.isNullOrEmpty(defaultImage)) {
            this.defaultImage = IconUtils.getImageResource(defaultImage);
        }
        return this;
    }

    public ImageLoaderForPanelNew setImageSize(int w, int h) {
        return setImageSize(new Dimension(w, h));
    }

    public ImageLoaderForPanelNew setImageSize(Dimension size) {
        this.size = size;
        return this;
    }

    /**
     * An empty url shows only the placeholder and never starts the worker; a malformed url is
     * printed and nothing is shown.
     */
    public void display(ImageJpanelNew view, String url) {
        this.view = view;
        if (!StringUtils.isNullOrEmpty(url)) {
            try {
                display(view, new URL(url), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (defaultImage != null) {
                Utils.runInEDTThread(new Runnable() {
                    @Override
                    public void run() {
                        showDefaultBitmap();
                    }
                });
            }
        }
    }

    /**
     * Fields are assigned before the null check, so a null view or url still overwrites them but
     * starts nothing. The placeholder is queued before execute so it shows while the load runs.
     */
    public void display(ImageJpanelNew view, URL url, boolean isUseCache) {
        this.view = view;
        this.url = url;
        this.isUseCache = isUseCache;
        if (view == null || url == null) {
            return;
        }
        if (defaultImage != null) {
            Utils.runInEDTThread(new Runnable() {
                @Override
                public void run() {
                    showDefaultBitmap();
                }
            });
        }
        execute();
    }

    public void setScale(boolean scale) {
        this.scale = scale;
    }

}
