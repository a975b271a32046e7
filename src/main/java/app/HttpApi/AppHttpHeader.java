/*
 * Builds a new map of fixed request headers for a PC client: version, source flags, local IP under
 * "imei", and User-Agent "Windows" on Windows, otherwise "Mac".
 */
package app.HttpApi;

import app.utils.Constant;
import app.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class AppHttpHeader {
    public static Map<String, String> getHeads() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("version", Constant.version); //当前版本
        map.put("from", "pc"); //pc
        map.put("oa_Flag", "1");
        map.put("notEncode", "notEncode");
        map.put("isoa", "isoa");
        map.put("imei", Utils.getIpConfig());//本系统ip
        String userAgent = Utils.isOSWindows() ? "Windows" : "Mac";
        map.put("User-Agent", userAgent);
        return map;
    }
}
