/*
 * Routes all app logging through one shared microlog4android logger that writes both to logcat and
 * to a ring of five log files on external storage. Building the singleton through VLog(Context)
 * sets the level from the debug flag and attaches both appenders, and the static trace-to-fatal
 * methods rely on that having happened. Each static method stamps its tag as the client ID before
 * logging. The file appender rolls to the next slot once the current file passes its share of the
 * size budget, and it saves the slot in shared preferences. getFullLog joins the slots oldest
 * first, and sendToEmail offers that file to a send chooser.
 */
package com.solralio.way2wl.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.AbstractAppender;
import com.google.code.microlog4android.appender.Appender;
import com.google.code.microlog4android.appender.LogCatAppender;
import com.google.code.microlog4android.format.Formatter;
import com.solralio.way2wl.way2.api.WLEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class VLog {
    private Context mContext;

    private static final Logger mLogger;
    /**
     * Total size budget in kilobytes across all log files, replaced by any saved VLOG_MAX_SIZE
     * value; the file appender gives each file a fifth of it.
     */
    private int mMaxLogSize = 1024;

    static {
        // The logger is static so the static log methods can reach it without an instance, but it
        // gets this class's appenders and level only when the constructor runs.
        mLogger = LoggerFactory.getLogger();
    }

    private static VLog refSingleton = null;
    private VFileAppender fileAppender = null;

    VLog(Context context) {
        mContext = context;

        // Release builds record only error and fatal events, while debug builds record debug and
        // above.
        if (!WLEnvironment.isDebug())
            mLogger.setLevel(Level.ERROR);
        else
            mLogger.setLevel(Level.DEBUG);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mMaxLogSize = sharedPrefs.getInt("VLOG_MAX_SIZE", mMaxLogSize);
        fileAppender = new VFileAppender(mMaxLogSize);
        fileAppender.setFormatter(new VFileFormatter());
        // Each construction adds appenders to the one static logger, so a second instance would
        // write every line twice; the factory below keeps it to a single instance.
        mLogger.addAppender(fileAppender);

        Appender appender = new LogCatAppender();
        appender.setFormatter(new VLogCatFormatter());
        mLogger.addAppender(appender);
    }

    /**
     * Lazily creates the single instance; the context passed on any later call is ignored.
     */
    public static VLog VLog(Context context) {
        if (refSingleton == null) {
            refSingleton = new VLog(context);
        }
        return refSingleton;
    }

    /**
     * An unchanged size is ignored; otherwise it is saved for the next construction and handed to
     * the live appender, which divides it again per file.
     */
    public void setMaxLogSize(int size){
        if (size != mMaxLogSize) {
            mMaxLogSize = size;
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("VLOG_MAX_SIZE", mMaxLogSize).commit();
            fileAppender.setMaxLogSeize(mMaxLogSize);
        }
    }

    /**
     * The client ID is a field on the shared logger, so setting it and logging must happen
     * together under the class lock, or another thread's tag could be attached to this message.
     */
    public static synchronized void trace(String tag, Object message) {
        mLogger.setClientID(tag);
        mLogger.trace(message);
    }


    public static synchronized void debug(String tag, Object message) {
        mLogger.setClientID(tag);
        mLogger.debug(message);
    }

    public static synchronized void info(String tag, Object message) {
        mLogger.setClientID(tag);
        mLogger.info(message);
    }

    public static synchronized void warn(String tag, Object message) {
        mLogger.setClientID(tag);
        mLogger.warn(message);
    }

    public static synchronized void error(String tag, Object message) {
        mLogger.setClientID(tag);
        mLogger.error(message);
    }

    public static synchronized void error(String tag, Object message, Throwable t) {
        mLogger.setClientID(tag);
        mLogger.error(message, t);
    }

    public static synchronized void fatal(String tag, Object message) {
        mLogger.setClientID(tag);
        mLogger.fatal(message);
    }

    /**
     * Captured once at class load; the file formatter adds each event's time value to it to build
     * the printed timestamp.
     */
    private static final long mStartTime = System.currentTimeMillis();

    private final class VFileFormatter implements Formatter {
        public static final String DEFAULT_DELIMITER = " ";
        StringBuffer buffer = null;
        private String delimiter = DEFAULT_DELIMITER;
        private static final int INITIAL_BUFFER_SIZE = 256;

        public VFileFormatter() {
            buffer = new StringBuffer(INITIAL_BUFFER_SIZE);
        }

        public String getDelimiter() {
            return delimiter;
        }

        public void setDelimeter(String delimiter) {
            this.delimiter = delimiter;
        }

        /**
         * Builds a line shaped like 'timestamp [LEVEL] tag<TAB> message throwable' and leaves out
         * each part whose value is null. The buffer is cleared and reused on every call, and
         * toString hands back a separate String.
         */
        public String format(String clientID, String name, long time, Level level, Object message, Throwable t) {

            if (buffer.length() > 0) {
                buffer.delete(0, buffer.length());
            }
            // The trailing space in the pattern plus the delimiter puts two spaces before the
            // level.
            buffer.append(new SimpleDateFormat("MM-dd HH:mm:ss:S ").format(mStartTime + time));
            buffer.append(delimiter);
            if (null != level) {
                buffer.append('[');
                buffer.append(level);
                buffer.append("]");
                buffer.append(delimiter);
            }
            if (null != clientID) {
                buffer.append(clientID);
                buffer.append('\t');
            }
            if (null != message) {
                buffer.append(delimiter);
                buffer.append(message);
            }
            if (null != t) {
                buffer.append(delimiter);
                buffer.append(t);
            }

            return buffer.toString();
        }

        @Override
        public void setProperty(String key, String value) {

        }

        @Override
        public String[] getPropertyNames() {
            return null;
        }

    }

    private final class VLogCatFormatter implements Formatter {
        public static final String DEFAULT_DELIMITER = "-";
        StringBuffer buffer = null;
        private String delimiter = DEFAULT_DELIMITER;
        private static final int INITIAL_BUFFER_SIZE = 256;

        public VLogCatFormatter() {
            buffer = new StringBuffer(INITIAL_BUFFER_SIZE);
        }

        public String getDelimiter() {
            return delimiter;
        }

        public void setDelimeter(String delimiter) {
            this.delimiter = delimiter;
        }

        /**
         * Produces just the message, then '-' and the throwable's string when one is given, so a
         * message 'boom' with an exception becomes 'boom-' followed by that exception's toString.
         */
        public String format(String clientID, String name, long time, Level level, Object message, Throwable t) {

            if (buffer.length() > 0) {
                buffer.delete(0, buffer.length());
            }

            if (null != message) {
                buffer.append(message);
            }
            if (null != t) {
                buffer.append(delimiter);
                buffer.append(t);
            }

            return buffer.toString();
        }

        @Override
        public void setProperty(String key, String value) {

        }

        @Override
        public String[] getPropertyNames() {
            return null;
        }

    }

    /**
     * Writes formatted lines to way2wl_N.log in the way2wl folder on external storage, where N
     * cycles from 0 to 4.
     */
    public class VFileAppender extends AbstractAppender {

        /**
         * Default file name.
         */
        public static final String DEFAULT_FILENAME = "way2wl";

        public static final int MAX_LOC_FILES = 5;

        private String fileName = DEFAULT_FILENAME;
        private PrintWriter writer = null;
        private final File fileDirectory = android.os.Environment.getExternalStorageDirectory();
        private int currentFileIndex = 0;
        private int maxFileSize = 0;


        VFileAppender(int maxSize) {

            // Per-file limit in kilobytes: with the default 1024 each file gets 1024 / 5 = 204, so
            // it rolls over once it passes 204 * 1024 = 208896 bytes.
            this.maxFileSize = maxSize / MAX_LOC_FILES;

            File dir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/way2wl");
            // The five empty slot files are created only when the folder is new, so that
            // concatenation finds every slot; a file that cannot be created is printed and
            // skipped.
            if (!dir.exists()) {
                dir.mkdirs();

                for (int i = 0; i < MAX_LOC_FILES; i++) {
                    String logFile = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/way2wl/" + String.format("way2wl_%d.log", i);
                    try {

                        FileOutputStream fileOutputStream = new FileOutputStream(logFile);
                        fileOutputStream.close();

                    } catch (java.io.FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (java.io.IOException f) {
                        f.printStackTrace();
                    }
                }
            }
        }

        public void setMaxLogSeize(int size) {
            maxFileSize = size / MAX_LOC_FILES;
        }

        public void setFileName(String fileName) {
            // Stores a full path, so fileName holds a usable path only after this runs; open()
            // calls it before any write.
            this.fileName = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/way2wl/" + fileName;
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws java.io.IOException {

            if (writer != null)
                writer.close();
            // Clearing logOpen makes doLog skip writes until open() or a reopen sets it again.
            logOpen = false;
        }

        @Override
        public void doLog(String clientID, String name, long millisec, Level level, Object message, Throwable throwable) {
            if (logOpen && formatter != null) {
                if (rotateFiles()) {
                    try {
                        // On rollover the old writer is closed and the next slot is opened without
                        // append, which empties it, so the oldest slot's lines are discarded.
                        close();
                        FileOutputStream fileOutputStream = new FileOutputStream(fileName);
                        writer = new PrintWriter(fileOutputStream);

                        logOpen = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                writer.println(formatter.format(clientID, name, millisec, level, message, throwable));
                // The file gets only the throwable's toString from the formatter, while the full
                // stack trace goes to standard error.
                if (null != throwable) {
                    throwable.printStackTrace();
                }
            } else if (null == formatter) {
                System.err.println("Please set a formatter.");
            }
        }

        private boolean rotateFiles() {
            boolean result = false;
            File logfile = new File(fileName);
            if (logfile.length() > (maxFileSize * 1024)) {
                // Moves the index forward and wraps 4 back to 0, saving it so that a restart
                // resumes on the same slot.
                currentFileIndex++;
                if (currentFileIndex >= MAX_LOC_FILES) {
                    currentFileIndex = 0;
                }

                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("VLOG_INDEX", currentFileIndex).commit();
                setFileName(String.format("way2wl_%d.log", currentFileIndex));
                result = true;
            }
            return result;
        }

        private static final String filePathConcat = "/way2wl/way2wl_log.log";

        @Override
        public void open() throws java.io.IOException {
            // Resumes from the slot saved by rotateFiles. If that file is already over the limit,
            // the next slot is chosen and truncated rather than appended to.
            currentFileIndex = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("VLOG_INDEX", 0);
            setFileName(String.format("way2wl_%d.log", currentFileIndex));
            boolean append = true;
            if (rotateFiles()) {
                append = false;
            }
            FileOutputStream fileOutputStream = new FileOutputStream(fileName, append);
            writer = new PrintWriter(fileOutputStream);
            logOpen = true;
        }

        @Override
        public long getLogSize() {
            return -1;
        }

        // Next index in the rotation, or -1 once it wraps back to the current file.
        private int getNextFile(int index) {
            int indx = index + 1;
            if (indx >= MAX_LOC_FILES) {
                indx = 0;
            }
            if (indx == currentFileIndex) {
                indx = -1;
            }
            return indx;
        }

        // Joins all rotated log files, oldest first, into a single file.
        public File getConcatenatedLog() {
            File fullLogFile = null;
            // The joined file lives at one fixed path and is overwritten on each call.
            String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + VLog.VFileAppender.filePathConcat;

            try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                // Closing flushes the live writer so the current slot is complete on disk before
                // it is copied; it also pauses doLog until the writer is reopened below.
                close();

                boolean last = false;
                // Starts just after the current slot, which holds the oldest lines, and ends on
                // the current one. With currentFileIndex 2 the order is 3, 4, 0, 1, then -1
                // switches back to 2 for the last pass.
                int currentIndex = currentFileIndex;
                while (!last) {
                    currentIndex = getNextFile(currentIndex);
                    if (-1 == currentIndex) {
                        currentIndex = currentFileIndex;
                        last = true;
                    }

                    String file = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/way2wl/" + String.format("way2wl_%d.log", currentIndex);
                    // A slot file that does not exist throws here, and the method then returns
                    // null after reopening the writer.
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        int bufferLength = 1024;
                        byte[] buffer = new byte[bufferLength];
                        int len;
                        while ((len = fileInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                    }
                    fileOutputStream.flush();
                }
                // Reached only when every slot was copied; any IOException leaves this null.
                fullLogFile = new File(path);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Runs whether or not copying succeeded, and opens in append mode so logging carries
            // on in the current slot.
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(fileName, true);
                writer = new PrintWriter(fileOutputStream);
                logOpen = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return fullLogFile;
        }

    }

    public File getFullLog() {
        // The writer is closed and replaced under the lock that the static log calls hold.
        synchronized (VLog.class) {
            return fileAppender.getConcatenatedLog();
        }
    }

    public void sendToEmail() {
        // Builds the joined log before the intent; if that returns null, the chooser still opens
        // with only the subject set.
        File log = getFullLog();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String subject = "way2wl log";
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (log != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + log.getAbsolutePath()));
        // mContext is the application's, which starts an activity only in a new task.
        mContext.startActivity(Intent.createChooser(emailIntent, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
