/*
 * Process-wide cache access for the chat client: four OsCacheBase regions, each keyed under its
 * own prefix, store chat groups, chat contacts, base-data strings, and login info or other
 * objects, and the typed getters cast on the way out. A second, static part resolves and creates
 * local directories under an oscache folder for chat images, voice, video, files, other data and
 * system use, and can empty them. Data getters return null when an entry is missing or stale;
 * directory getters create the folder on first call and reuse the stored path afterwards.
 */
package app.ixvoVo;

import app.bean.LoginUserInfo;
import app.utils.StringUtils;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImContact;

import java.io.File;
import java.io.IOException;

public class OSCache {

	private OsCacheBase chatGroupCache = new OsCacheBase("chatGroup");//群聊缓存
	private OsCacheBase chatContactCache = new OsCacheBase("chatContact");//单聊群组缓存
	private OsCacheBase baseData = new OsCacheBase("baseDate");//基础数据
	private OsCacheBase userInfo = new OsCacheBase("userInfo");//用户信息及其他对象
	
	
	
	/**
	 * Created eagerly when the class loads, so the null branch in getOSCacheInstance is not
	 * reached in normal use and every caller shares the same four regions.
	 */
	private static OSCache osCache = new OSCache();

	public static OSCache getOSCacheInstance() {
		if (OSCache.osCache == null)
			return OSCache.osCache = new OSCache();
		else
			return OSCache.osCache;
	}

	/**
	 * 设置聊天群组信息缓存
	 * @param key
	 * @param value
	 */
	public void setChatGroupCache(String key,ImChatGroup value){
		chatGroupCache.put(key, value);
	}
	/**
	 * 根据key获取群组缓存实体
	 * @param key
	 * @return
	 */
	public ImChatGroup getChatGroupCache(String key){
		return (ImChatGroup)chatGroupCache.get(key);
	}

	
	/**
	 * 设置聊天对象信息缓存
	 * @param key
	 * @param value
	 */
	public void setChatContactCache(String key,ImContact value){
		chatContactCache.put(key, value);
	}
	/**
	 * 根据key获取聊天对象缓存实体
	 * @param key
	 * @return
	 */
	public ImContact getChatContactCache(String key){
		return (ImContact)chatContactCache.get(key);
	}
	
	/**
	 * 基础数据
	 * @param key
	 * @param value
	 */
	public void setbaseDataCache(String key,String value){
		baseData.put(key, value);
	}
	/**
	 * 获取基础缓存数据
	 * @param key
	 * @return
	 */
	public String getbaseDataCache(String key){
		return (String)baseData.get(key);
	}
	
	/**
	 * 登录用户信息
	 * @param key
	 * @param value
	 */
	public void setUserInfoCache(String key,LoginUserInfo value){
		userInfo.put(key, value);
	}
	/**
	 * 获取登录用户信息
	 * @param key
	 * @return
	 */
	public LoginUserInfo getUserInfoCache(String key){
		// Reads the same region that setObjectCache writes, so storing another object under a key
		// used here makes this cast throw ClassCastException.
		return (LoginUserInfo) userInfo.get(key);
	}

	/**
	 * 其他对象缓存
	 * @param key
	 * @param value
	 */
	public void setObjectCache(String key,Object value){
		// Shares the userInfo region with setUserInfoCache, so keys must not overlap between the
		// two.
		userInfo.put(key, value);
	}
	/**
	 * 其他对象缓存
	 * @param key
	 * @return
	 */
	public Object getObjectCache(String key){
		return userInfo.get(key);
	}
	
	//聊天图片缓存目录
	private static String chat_image_cache_path;
	//聊天语音缓存目录
	private static String chat_voice_cache_path;
	//聊天视频缓存目录
	private static String chat_video_cache_path;
	//聊天文件缓存目录
	private static String chat_file_cache_path;	
	//聊天其他缓存目录
	private static String chat_other_cache_path;
	//系统缓存目录
	private static String sys_dir_path;
	
	
	
	
	public static String getChat_image_cache_path() {
		// A null or empty path means not yet resolved; the result of mkdirs is kept, so the
		// directory is created on the first call only.
		if(StringUtils.isNullOrEmpty(chat_image_cache_path)){
			return (chat_image_cache_path = mkdirs("msg/image/"));
		}
		return chat_image_cache_path;
	}

	/**
	 * Takes the path from its getter, so it is set even before anything else has asked for it.
	 */
	public static  void clearChat_image_cache_path() {
		clearCacheDirectory(getChat_image_cache_path());
	}

	public static String getChat_voice_cache_path() {
		if(StringUtils.isNullOrEmpty(chat_voice_cache_path)){
			return (chat_voice_cache_path = mkdirs("msg/voice/"));
		}
		return chat_voice_cache_path;
	}

	public static void clearChat_voice_cache_path( ) {
		
		clearCacheDirectory(getChat_voice_cache_path());
	}

	public static String getChat_video_cache_path() {
		if(StringUtils.isNullOrEmpty(chat_video_cache_path)){
			return (chat_video_cache_path = mkdirs("msg/video/"));
		}
		return chat_video_cache_path;
	}

	public static void clearChat_video_cache_path( ) {
		clearCacheDirectory(getChat_video_cache_path());
	}

	public static String getChat_file_cache_path() {
		if(StringUtils.isNullOrEmpty(chat_file_cache_path)){
			return (chat_file_cache_path = mkdirs("msg/file/"));
		}
		return chat_file_cache_path;
	}

	public static void clearChat_file_cache_path( ) {
		clearCacheDirectory(getChat_file_cache_path());
	}
	
	public static String getChat_other_cache_path() {
		if(StringUtils.isNullOrEmpty(chat_other_cache_path)){
			return (chat_other_cache_path = mkdirs("msg/other/"));
		}
		return chat_other_cache_path;
	}

	public static void clearChat_other_cache_path() {
		
		clearCacheDirectory(getChat_other_cache_path());
	}

	public static  String getSys_dir_path() {
		if(StringUtils.isNullOrEmpty(sys_dir_path)){
			return (sys_dir_path = mkdirs("sys/"));
		}
		return sys_dir_path;
	}

	public static void clearSys_dir_path( ) {
		clearCacheDirectory(getSys_dir_path());
	}
	
	
	
	public static  String mkdirs(String directory){
		String basepath = null;
		try {
			// Relative to the working directory: with a working directory of /work and
			// "msg/image/", the canonical path is /work/oscache/msg/image, which is created with
			// any missing parents and returned.
			basepath = "./oscache/"+directory;
	        File dir = new File(basepath);
	        try{
	        	basepath = dir.getCanonicalPath();
				dir = new File(basepath);
				dir.mkdirs();
				return dir.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only if getCanonicalPath throws IOException; it rebuilds the location from
			// the user.dir property instead.
			basepath = System.getProperty("user.dir")+"/oscache/"+directory;
    		File cat = new File(basepath);
			cat.mkdirs();
    		return cat.getAbsolutePath();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return basepath;
	}
	
	/**
	 * Recursively deletes every file below the directory but leaves all directories, including the
	 * top one, in place; a missing path does nothing, and an exception, such as listFiles
	 * returning null, is printed and ends only that level's pass.
	 */
	public static void clearCacheDirectory(String cacheDirectory) {
		try {
			File dir =  new File(cacheDirectory);
			if(dir != null && dir.exists()){
				 if(dir.isDirectory()){
					File[] files = dir.listFiles();
					for(File file:files){
						clearCacheDirectory(file.getAbsolutePath());
					}
				}else if(dir.isFile()){
					// The boolean result of delete is ignored, so a file that cannot be removed
					// stays without notice.
					dir.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	


}
