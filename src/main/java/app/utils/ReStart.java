package app.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * 单实例检查：在工作目录下的锁文件上加文件锁
 */
public class ReStart {

    private static final String LOCK_FILE = "app.lock";

    /**
     * Kept for the life of the process; if the lock (and with it its channel) were collected, the
     * lock would be released.
     */
    private static FileLock lock;

    /**
     * @return true 已经有一个程序在运行；false 本程序取得了锁
     */
    public boolean isAppActive() throws IOException {
        // This process holds the lock already; opening the file again and letting that handle be
        // closed would drop the lock.
        if (lock != null) {
            return true;
        }
        FileChannel channel = new RandomAccessFile(new File(LOCK_FILE), "rw").getChannel();
        FileLock fileLock;
        try {
            fileLock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            fileLock = null;
        }
        if (fileLock == null) {
            channel.close();
            return true;
        }
        lock = fileLock;
        return false;
    }
}
