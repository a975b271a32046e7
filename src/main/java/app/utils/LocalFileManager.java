/*
 * Keeps a map from file names in the chat file cache directory to the stored chat messages that
 * refer to them. initFileAndChatMap rebuilds the map by loading file chats from the database and
 * pairing each with a cached file. The file's name must contain the chat's JSON filename and its
 * length must equal the JSON size. insertFile copies new files into the directory under a name
 * from generateFilename and records them, and the lookups read the map. Compound updates lock on
 * the map itself.
 */
package app.utils;

import app.ixvoVo.OSCache;
import app.telvivel.bean.Chat;
import app.telvivel.sqlite.dao.BaseDao;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONObject;

public class LocalFileManager {


    /**
     * Created eagerly when the class loads; BasePath is fixed from OSCache at that point.
     */
    private static LocalFileManager ourInstance = new LocalFileManager();
    private final String BasePath = OSCache.getChat_file_cache_path() + File.separator;

    public static LocalFileManager getInstance() {
        return ourInstance;
    }

    /**
     * key : 本地文件名
     * value : 关联的数据表中的消息
     */
    private Map<String, List<Chat>> fileMap = Collections.synchronizedMap(new HashMap<String, List<Chat>>());

    private LocalFileManager() {
    }


    public void initFileAndChatMap() throws Exception {
        // Holds the map lock for the whole rebuild, so locked readers never see it half filled.
        synchronized (fileMap) {
            fileMap.clear();
            List<Chat> chats = scanDBFileChats();
            File[] files = scanLocalFileDirectory();
            for (File file : files) {
                String filename = file.getName();
                if (StringUtils.isNullOrEmpty(filename))
                    continue;

                // Matched chats are removed, so each chat is paired with at most one file, while
                // one file can collect several chats.
                ListIterator<Chat> iterator = chats.listIterator();
                while (iterator.hasNext()) {
                    Chat chat = iterator.next();
                    String name = getFilenameByparseJson(chat);
                    // contains lets the file name "0808_report.pdf" match a chat whose filename is
                    // "report.pdf". A chat without a size field gives 0, so it can match only an
                    // empty file.
                    if (name != null && filename.contains(name) && file.length() == getFileSizeByparseJson(chat)) {
                        putKeyValue(filename, chat);
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * A null key is ignored; values are not checked for duplicates, so a chat added twice appears
     * twice.
     */
    public void putKeyValue(String key, Chat value) {
        if (key == null)
            return;

        synchronized (fileMap) {
            if (fileMap.containsKey(key)) {
                fileMap.get(key).add(value);
            } else {
                ArrayList<Chat> temp = new ArrayList<>(1);
                temp.add(value);
                fileMap.put(key, temp);
            }
        }

    }


    private File[] scanLocalFileDirectory() {
        File dir = new File(BasePath);
        // A missing directory yields an empty array, and initFileAndChatMap then leaves the map
        // empty.
        if (dir == null || !dir.isDirectory())
            return new File[0];
        else {
            //清空fileMap
            fileMap.clear();

            return dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Keeps only names shaped like generateFilename output: four word characters,
                    // an underscore, then anything.
                    if (name.matches("^\\w{4}_.*?$"))
                        return true;
                    else
                        return false;
                }
            });
        }
    }


    private List<Chat> scanDBFileChats() {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("command", "group_file");
        // The map holds one value per column, so each command is queried on its own.
        List<Chat> chats = BaseDao.getChatDao().getChatMessage(map);
        map.put("command", "file");
        map.put(null, "and");
        chats.addAll(BaseDao.getChatDao().getChatMessage(map));
        return chats;
    }


    public boolean insertFile(Chat chat, File f) {
        if (f == null || !f.exists()) {
            return false;
        }
        // A file that is already cached returns true without adding this chat to the map.
        if (isFileInLocalCache(f)) {
            return true;
        }

        try {
            // The target name depends on the file's content hash, so identical content under the
            // same name maps to one cache file.
            File file = new File(BasePath + generateFilename(f));

            Utils.fileCopyforChannel(f, file);
            putKeyValue(file.getName(), chat);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 检查该文件是否已经存在服务器的数据库中
     *
     * @param file
     * @return
     */
    public String isFileHasBeenInServer(File file) {
        try {

            String generatedName = generateFilename(file);
            // Only names recorded in the map are known; the returned URL is the message of the
            // first chat recorded for that name.
            if (!fileMap.containsKey(generatedName))
                return null;

            return fileMap.get(generatedName).get(0).message;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 检测文件是否存在本地
     *
     * @param file
     * @return
     */
    public boolean isFileInLocalCache(File file) {
        try {
            String generatedName = generateFilename(file);
            File f = new File(BasePath + generatedName);

            return f.isFile() && f.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 从文件对应列表中找到该文件的名称
     *
     * @param chat
     * @return
     */
    public String getFilenameFromMap(Chat chat) {

        // Scans every entry under the lock and matches on messagekey, so chat.messagekey must not
        // be null.
        synchronized (fileMap) {
            for (Map.Entry<String, List<Chat>> entry : fileMap.entrySet()) {
                for (Chat chat1 : entry.getValue()) {
                    if (chat.messagekey.equals(chat1.messagekey)) {
                        return entry.getKey();
                    }
                }
            }
        }
        return null;
    }


    /**
     * 生成本地文件名称  md5的第0、8、16、24位和文件的原名组成
     *
     * @param file
     * @return
     */
    public static String generateFilename(File file) {
        // Takes characters 0, 8, 16 and 24 of the file's MD5, then "_" and the original name. For
        // a hash 0123456789abcdef0123456789abcdef and "a.txt", the result is "0808_a.txt".
        String md5 = Utils.getMd5ByFile(file);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(md5.charAt(0))
                    .append(md5.charAt(8))
                    .append(md5.charAt(16))
                    .append(md5.charAt(24));
            return sb.toString() + "_" + file.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when charAt throws, for example on a hash shorter than 25 characters; it uses
        // the first four characters instead.
        return md5.substring(0, 4) + "_" + file.getName();
    }


    public String getFilenameByparseJson(Chat chat) {
        try {
            JSONObject obj = new JSONObject(chat.msgContent);
            return obj.has("filename") ? obj.getString("filename") : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getFileSizeByparseJson(Chat chat) {
        try {
            JSONObject obj = new JSONObject(chat.msgContent);
            // A missing size field gives 0, and any parse error also returns 0.
            return Integer.parseInt(obj.has("size") ? obj.getString("size") : "0");
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Runs one rebuild of the map against the configured directory and database.
     */
    public static void main(String[] args) throws Exception {


        LocalFileManager manager = LocalFileManager.getInstance();
        manager.initFileAndChatMap();

    }
}
