package app.bean;

import java.io.Serializable;

/**
 * Reply of the update check: code "10" means up to date, "1" means an update at data.url.
 */
public class UpdateInfo implements Serializable {
    public String code;
    public DataBean data;

    public static class DataBean implements Serializable {
        public String url;
    }
}
