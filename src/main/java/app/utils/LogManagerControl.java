/*
 * Writes tagged log lines to the console and to a per-user text file in a log directory. Plain
 * messages go to Utils.runInNewAsynThread for appending, while Throwable entries and their stack
 * traces are appended on the caller's thread. Both paths lock the same File object, so appends do
 * not interleave. The file is named from the logged-in user's name and id, or a fixed pre-login
 * name when no user is known.
 */
package app.utils;

import app.App;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogManagerControl {

    private static String filepath;

    static {
        // The directory is created relative to the working directory, and filepath is built from
        // user.dir with a trailing separator so file names can be appended directly.
        String path = System.getProperty("user.dir");
        File file = new File("log");
        if (!file.exists()) {
            file.mkdirs();
        }

        filepath = (path + File.separator + "log" + File.separator).intern();
    }

    public static void ShowLog(String tag, String value) {
        ShowLog(tag, value, null);
    }

    /**
     * Only level "e" goes to standard error; null or any other level prints to standard output.
     */
    public static void ShowLog(String tag, String value, String level) {

        wirteLog(filepath, tag + ":" + value);

        showLog(tag + ":" + value, level);

    }

    private static void showLog(String value, String level) {
        if ("e".equals(level))
            System.err.println(value);
        else
            System.out.println(value);
    }

    public static void ShowLog(String tag, Throwable e) {

        wirteLog(filepath, tag, e);
        System.err.println(tag + ":" + e.getMessage());
    }


    /**
     * Shared lock for both writers; nothing is ever written through this File itself.
     */
    private static final File log = new File("log");

    private static void wirteLog(final String logPath, final String logStr) {

        Utils.runInNewAsynThread(new Runnable() {
            @Override
            public void run() {
                synchronized (log) {
                    try {
                        // The user is looked up on every write, so lines go to the user's own file
                        // as soon as user info is present.
                        String fileName = App.getInstance().getUserInfo() == null ? "登录前的日志.txt" : App.getInstance().
                                getUserInfo().getData().getName() + "_" + App.getInstance().getUserInfo().getData().getId() + ".txt";
                        String fileLog = logPath + fileName;
                        File file = new File(fileLog);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                            // Seeking to the current length makes each write an append; opening
                            // with "rw" does not truncate the file.
                            randomAccessFile.seek(file.length());

                            // Each line is a month-day time stamp ending in "=>", then ": " and
                            // the text, ended by CRLF.
                            SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日 HH:mm:ss =>");
                            java.util.Date curDate = new java.util.Date(System.currentTimeMillis());
                            String st = formatter.format(curDate);
                            // getBytes uses the platform default charset.
                            randomAccessFile.write((st + ": " + logStr + "\r\n").getBytes());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    private static void wirteLog(String logPath, String tag, Throwable e) {

        // The same lock as the asynchronous appends, so both never write at the same end.
        synchronized (log) {
            try {

                String fileName = App.getInstance().getUserInfo() == null ? "登录前的日志.txt" : App.getInstance().
                        getUserInfo().getData().getName() + "_" + App.getInstance().getUserInfo().getData().getId() + ".txt";

                String fileLog = logPath + fileName;
                File file = new File(fileLog);
                if (!file.exists()) {
                    file.createNewFile();
                }
                try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                    randomAccessFile.seek(file.length());

                    SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日 HH:mm:ss =>");
                    Date curDate = new Date(System.currentTimeMillis());
                    String st = formatter.format(curDate);

                    // The tag stands on its own line, the stack trace follows it, and an extra
                    // CRLF closes the entry.
                    String log = st + ": " + tag + "\r\n" + getStackTrace(e) + "\r\n";
                    randomAccessFile.write(log.getBytes());
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Prints the trace into an in-memory writer and returns it as text; the PrintWriter is closed
     * only after toString has captured the text.
     */
    private static String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            throwable.printStackTrace(pw);
            return sw.toString();
        } finally {
            pw.close();
        }
    }


}
