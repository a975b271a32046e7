/*
 * Holds the working directory with a trailing separator, so a file name can be appended directly.
 */
package app.telvivel.sqlite;

import java.io.File;

/**
 * 程序所在目录（工作目录）
 */
public class Program {

    public static String Directory = System.getProperty("user.dir") + File.separator;
}
