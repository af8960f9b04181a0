/*
 * Implements a process-wide singleton logger. Callers add LogEntry records to a queue that holds
 * at most 1000 entries, and can also echo them to the Android system log after redaction. One
 * background ConsumerRunnable, started by start(), takes entries from the queue, formats them and
 * appends them to ui_log.txt, rotating through four files at MAX_LOG_SIZE. waitForStall adds a
 * barrier entry and waits until the consumer has reached it. The static redact helpers wrap
 * sensitive text in markers that localRedact turns into "REDACTED" before text reaches the system
 * log. The logger's own failures go to the system log, and to the native log through BreezeJNI
 * once setCanWriteCBreeze has been called.
 */
package com.torretia.breeze2.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.BreezeJNI;
import com.torretia.breeze2.ui.helpers.CountingOutputStream;
import com.torretia.breeze2.utils.SaltedHash;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Logger {
    private static final String TAG = "Logger";
    /**
     * Volatile because any logging thread reads it without a lock, while start() sets it once.
     */
    private static volatile boolean canLogToSyslog;
    /**
     * Created eagerly during class initialisation, so get() never returns null and entries can
     * queue before start() runs.
     */
    private static Logger instance = new Logger();
    public static final String REDACT_START = "<\u2205>", REDACT_END = "</\u2205>",
                               NOT_LOGGED_MARKER = "<\u2205NOT LOGGED\u2205>";
    /**
     * Set by producers when the queue is full and an entry is dropped; the consumer clears it and
     * writes one marker line in its place.
     */
    private final AtomicBoolean runOutOfBufferSpace;
    /**
     * Guards the queue offers, the running flag and both barrier counters, and is also the monitor
     * that waitForStall waits on.
     */
    private final Object lock;
    /**
     * Guards canWriteCBreeze and loggerStartupError together, so a pending error is either stored
     * or sent, never lost between the two.
     */
    private final Object cbreezeLock;
    private boolean canWriteCBreeze;
    private String loggerStartupError;
    private final BlockingQueue<LogEntry> entryQueue;
    private final DateFormat dateFormatter;
    /**
     * barrierTarget counts barriers requested by waitForStall and barrierCount counts barriers the
     * consumer has passed; a waiter is done once barrierCount reaches its own target.
     */
    private long barrierTarget, barrierCount;
    private boolean running;
    private static final int LOG_FILES = 4;
    private static final long MAX_LOG_SIZE = 3000000;
    private static int MAX_LOG_LINE_LENGTH = 496;
    private static final int BUFFER_SIZE = 4096;

    /**
     * Only multi-line messages are checked; a single line of any length is returned unchanged. For
     * example, "a\n" followed by a 600-character line becomes "a\n... ridiculously long line
     * skipped ...". Because String.split drops trailing empty strings, a trailing newline is also
     * removed.
     */
    private static String checkLongLines(String message) {
        if (!message.contains("\n")) {
            return message;
        }
        StringBuilder logOutput = new StringBuilder();
        String[] lines = message.split("\n");
        for (String line : lines) {
            if (logOutput.length() > 0) {
                logOutput.append("\n");
            }
            if (line.length() > MAX_LOG_LINE_LENGTH) {
                logOutput.append("... ridiculously long line skipped ...");
            } else {
                logOutput.append(line);
            }
        }
        return logOutput.toString();
    }
    
    public enum SIMPLE_USER_ACTION {
        PRESSED_BACK_BUTTON,
        GRANTED_PERMISSION,
        DENIED_PERMISSION,
        PRESSED_KEY
    }

    public enum USER_ACTION {
        PRESSED,
        LONG_PRESSED,
        DISMISSED,
        CANCELLED,
        SELECTED,
        PRESSED_A_LINK_ON,
        LONG_PRESSED_A_LINK_ON,
        ENTERED_TEXT_ON
    }

    /**
     * Uses the application's current context to turn the resource id into its entry name.
     */
    public void logAction(Class<?> klass, USER_ACTION action, int id) {
        logAction(klass, action, id, ApplicationBreeze2.getCurrentContext(), null);
    }

    public void logAction(Class<?> klass, USER_ACTION action, int id, Context context, long extraData) {
        // -1 is the sentinel for "no extra data"; any other value is appended as its decimal text.
        if (extraData == -1) {
            logAction(klass, action, id, context, null);
        } else {
            logAction(klass, action, id, context, "" + extraData);
        }
    }

    public void logAction(Class<?> klass, USER_ACTION action, int id, Context context, String extraData) {
        // Without a context the id cannot be resolved to a name, so a severity-2 line is logged
        // instead of the action.
        if (context == null) {
            log(2, getClass().getName(), "No context logging action " + action + " for " + id);
            return;
        }
        logAction(klass, action, context.getResources().getResourceEntryName(id), extraData);
    }

    /**
     * Builds text such as " user pressed a link on help_button (x)" from PRESSED_A_LINK_ON,
     * "help_button" and "x". The entry is flagged as an action, so the file shows USERACTION in
     * place of a level, and no thread-id suffix is added to the text.
     */
    public void logAction(Class<?> klass, USER_ACTION action, String name, String extraData) {
        StringBuilder msg = new StringBuilder();
        msg.append(" user ");
        msg.append(action.name().toLowerCase().replace("_", " "));
        msg.append(" ");
        msg.append(name);
        if (extraData != null) {
            msg.append(" (");
            msg.append(extraData);
            msg.append(")");
        }

        log(true, 3, klass.getSimpleName(), msg.toString());
    }

    public void logAction(Class<?> klass, SIMPLE_USER_ACTION action) {
        logAction(klass, action, null);
    }

    public void logAction(Class<?> klass, SIMPLE_USER_ACTION action, String extraData) {
        StringBuilder msg = new StringBuilder();
        msg.append(" user ");
        msg.append(action.name().toLowerCase().replace("_", " "));
        if (extraData != null) {
            msg.append(" (");
            msg.append(extraData);
            msg.append(")");
        }

        log(true, 3, klass.getSimpleName(), msg.toString());
    }

    /**
     * Queues the entry like log(), then also passes it to logExternal.
     */
    public void logNoCBreeze(int severity, String tag, String contents) {
        log(severity, tag, contents);
        logExternal(severity, tag, contents);
    }

    /**
     * Lower numbers are more severe: 1 and 2 go to Log.e, 3 goes to Log.w, and 4 or more goes to
     * Log.d. Every message is run through localRedact first.
     */
    private void logExternal(int severity, String tag, String contents) {
        if (canLogToSyslog) {
            if (severity <= 2) {
                Log.e(tag, localRedact(contents));
            } else if (severity == 3) {
                Log.w(tag, localRedact(contents));
            } else {
                Log.d(tag, localRedact(contents));
            }
        }
    }

    private void logExternal(String tag, String contents, Exception e) {
        if (canLogToSyslog) {
            Log.e(tag, localRedact(contents), e);
        }
    }

    /**
     * Replaces each marked span with "REDACTED" and ends every line with "\n". For example, "id
     * <∅>abc</∅> ok" becomes "id REDACTED ok\n". A start marker with no end marker on the same
     * line makes the whole message collapse into an error string. redact closes and reopens its
     * markers on every line, so a correct pair never spans a line break.
     */
    private static String localRedact(String logOutput) {
        logOutput = checkLongLines(logOutput);
        try {
            StringBuilder output = new StringBuilder();
            String[] lines = logOutput.split("\n");
            for (String line : lines) {
                while (true) {
                    int redactStart = line.indexOf(REDACT_START);
                    if (redactStart == -1) {
                        output.append(line);
                        output.append("\n");
                        break;
                    }
                    if (redactStart > 0) {
                        output.append(line.substring(0, redactStart));
                    }
                    output.append("REDACTED");
                    line = line.substring(redactStart + REDACT_START.length());
                    int redactEnd = line.indexOf(REDACT_END);
                    if (redactEnd == -1) {
                        // error case
                        return "ERROR: Could not find redaction end marker";
                    }
                    line = line.substring(redactEnd + REDACT_END.length());
                }
            }
            return output.toString();
        } catch (Throwable th) {
            return "ERROR: Log redaction failed (" + th.getClass().getCanonicalName() + ")";
        }
    }

    public static Logger get() {
        return instance;
    }

    private Logger() {
        lock = new Object();
        cbreezeLock = new Object();
        loggerStartupError = null;
        runOutOfBufferSpace = new AtomicBoolean(false);
        entryQueue = new LinkedBlockingDeque<LogEntry>(1000);
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        log(3, TAG, "Nimbra Logger created");
    }

    /**
     * Only the first call takes effect; a later call returns after reading package info. The
     * version read here is passed to the consumer for its header lines.
     */
    public void start(Context context, boolean writeToSyslog) {
        File logsDir = context.getFilesDir();
        String versionName = "unknown";
        long versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // If the package lookup fails, the header shows "-1:unknown".
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            log(1, "Nimbra", "Cannot find package version info");
        }
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
        }
        canLogToSyslog = writeToSyslog;
        // Report the syslog setting both to the system log and to our own log
        String syslogMessage;
        if (writeToSyslog)
            syslogMessage = "Logging to syslog";
        else
            syslogMessage = "Not logging to syslog";
        Log.i("Nimbra", syslogMessage);
        log(3, TAG, syslogMessage);
        // Starts the single consumer thread; the running guard above keeps this to one thread per
        // process.
        Executors.newSingleThreadExecutor().execute(new ConsumerRunnable(logsDir, versionCode, versionName));
    }

    public void log(int severity, String tag, String logOutput) {
        // Adds the calling thread's id in parentheses, even though the entry already records it in
        // its own column.
        log(false, severity, tag, logOutput + " (" + Thread.currentThread().getId() + ")");
    }

    public void log(boolean action, int severity, String tag, String logOutput) {
        // Long lines are trimmed before queuing, so the file copy and the system-log copy match.
        logOutput = checkLongLines(logOutput);
        synchronized(lock) {
            try {
                // offer never blocks. When 1000 entries are waiting, this entry is dropped and
                // only the overflow flag records the loss.
                if (!entryQueue.offer(new LogEntry(action, severity, tag, logOutput, System.currentTimeMillis(), SystemClock.uptimeMillis(), Thread.currentThread().getId()))) {
                    runOutOfBufferSpace.set(true);
                }
            } catch (Exception e) {
                Log.e("Nimbra", tag + " Logger encounter an exception when printing: " + logOutput);
                Log.e("Nimbra", "" + e);
                e.printStackTrace();
            }
        }
        if (canLogToSyslog) {
            logExternal(severity, tag, logOutput);
        }
    }

    /**
     * Returns once the consumer has written every entry queued before this call, or once timeOut
     * milliseconds have passed. A timeOut of 0 makes lock.wait wait with no limit, and a negative
     * one makes it throw.
     */
    public void waitForStall(long timeOut) throws InterruptedException {
        synchronized(lock) {
            final long myID;
            myID = ++barrierTarget;
            // The barrier goes into the same queue as log entries, so the consumer can only reach
            // it after the entries ahead of it.
            entryQueue.offer(new LogEntry());
            long deadline = SystemClock.uptimeMillis() + timeOut;
            while (barrierCount < myID) {
                // wait releases lock, which lets the consumer enter its synchronized block to
                // raise barrierCount and call notifyAll.
                lock.wait(timeOut);
                if (barrierCount >= myID ) {
                    return;
                }
                // Recomputing from the deadline covers early wake-ups. For example, with timeOut
                // 500 started at uptime 1000, the deadline is 1500; waking at 1200 with no barrier
                // leads to a further wait of 300.
                timeOut = deadline - SystemClock.uptimeMillis();
                if (timeOut <= 0) {
                    // Timeout
                    return;
                }
            }
        }
    }

    /**
     * Writes each exception, its stack frames and then each cause as separate severity-1 entries,
     * going at most ten levels down the cause chain.
     */
    public void log(String tag, String contents, Exception e) {
        Throwable currentE = e;
        log(1, tag, contents);
        // Do not allow loops to eat up log space
        for(int depthLimit = 0; depthLimit < 10 && currentE != null; depthLimit++) {
            log(1, tag, currentE.toString());
            for (StackTraceElement element : currentE.getStackTrace()) {
                log(1, tag, element.toString());
            }
            currentE = currentE.getCause();
        }
    }

    /**
     * After this call logCBreeze sends messages directly. The last error stored earlier is read
     * under cbreezeLock but sent outside it.
     */
    void setCanWriteCBreeze() {
        String loggerError = null;
        synchronized(cbreezeLock) {
            canWriteCBreeze = true;
            loggerError = loggerStartupError;
        }
        if (loggerError != null) {
            BreezeJNI.JNIdebugLog(1, "Logger", loggerError);
        }
    }

    private void logLoggerError(String message) {
        Log.e("Nimbra", message);
        logCBreeze(message);
    }

    /**
     * Before setCanWriteCBreeze, only the most recent message is kept, and each new one overwrites
     * the last.
     */
    private void logCBreeze(String message) {
        synchronized(cbreezeLock) {
            if (canWriteCBreeze) {
                BreezeJNI.JNIdebugLog(1, "Logger", message);
            } else {
                loggerStartupError = message;
            }
        }
    }

    private void logLoggerError(String message, Exception e) {
        Log.e("Nimbra", message, e);
        logCBreeze(exceptionToString(message, e));
    }

    /**
     * Same ten-level cause limit as log(tag, contents, e). If building the trace throws, a note is
     * appended and the text gathered so far is returned.
     */
    private String exceptionToString(String message, Exception e) {
        Throwable currentE = e;
        StringBuilder output = new StringBuilder();
        output.append(message);
        output.append("\n");
        // Do not allow loops to eat up log space
        for(int depthLimit = 0; depthLimit < 10 && currentE != null; depthLimit++) {
            try {
                output.append(currentE.toString());
                output.append("\n");
                for (StackTraceElement element : currentE.getStackTrace()) {
                    output.append(element.toString());
                    output.append("\n");
                }
                currentE = currentE.getCause();
            } catch (Throwable th) {
                output.append("\nError generating stack trace");
                break;
            }
        }
        return output.toString();
    }

    /**
     * Runs on the executor thread and owns the file streams. It is also the only code that formats
     * with dateFormatter, which matters because SimpleDateFormat is not thread-safe.
     */
    private class ConsumerRunnable implements Runnable {

        private final File filesDir;
        private final long versionCode;
        private final String versionName;
        private File[] logs;
        private CountingOutputStream cos;
        private FileOutputStream fos;
        private BufferedWriter writer;
        private final Charset charset;

        ConsumerRunnable(File filesDir, long versionCode, String versionName) {
            this.filesDir = filesDir;
            this.versionCode = versionCode;
            this.versionName = versionName;
            charset = StandardCharsets.UTF_8;
        }

        private void writeStartHeader(BufferedWriter w) throws IOException {
            w.write("**** LOGGER STARTUP ****: " + getFormattedTime() + " " + Thread.currentThread().getId() + " " + getFormattedVersion() + "\n");
        }

        private String getFormattedVersion() {
            return versionCode + ":" + versionName;
        }

        private void writeRestartHeader(BufferedWriter w) throws IOException {
            w.write("**** LOGGER CONTINUES ****: " + getFormattedTime() + " " + Thread.currentThread().getId() + " " + getFormattedVersion() + "\n");

        }

        /**
         * Pairs GMT wall-clock time with uptime in milliseconds, so lines can be ordered even if
         * the wall clock changes.
         */
        private String getFormattedTime() {
            return dateFormatter.format(new Date()) + ":" + SystemClock.uptimeMillis();
        }

        @Override
        public void run() {
            // The path is resolved relative to the app's private files directory.
            final File logsDir = new File(filesDir, ".TorreTia/Breeze/Logs");
            if (!logsDir.exists()) {
                if (!logsDir.mkdirs()) {
                    logLoggerError("Cannot create logs directory " + logsDir);
                }
            } else if (!logsDir.isDirectory() && logsDir.canWrite()) {
                logLoggerError("Cannot write to logs directory " + logsDir);
                return;
            }
            // Index 0 is the live file ui_log.txt; indexes 1 to 3 are older files, with
            // ui_log.3.txt the oldest.
            logs = new File[LOG_FILES];
            logs[0] = new File(logsDir, "ui_log.txt");
            for (int i = 1; i <= LOG_FILES -1; i++) {
                logs[i] = new File(logsDir, "ui_log." + i + ".txt");
            }
            long existingLength;
            try {
                boolean appending;
                // An existing writable file is reopened for appending, and its length seeds the
                // counter so the size limit covers what is already there.
                if (logs[0].exists() && logs[0].canWrite()) {
                    existingLength = logs[0].length();
                    appending = true;
                } else {
                    existingLength = 0;
                    appending = false;
                }
                openStreams(appending);
                if (existingLength != 0) {
                    cos.setCount(existingLength);
                }
            } catch (IOException e) {
                logLoggerError("Cannot open logfile: " + logs[0], e);
                return;
            }

            // A live file already at or above the limit is rotated before the startup header is
            // written.
            if (cos.getCount() >= MAX_LOG_SIZE) {
                try {
                    rotateLogs();
                } catch (IOException ioe) {
                    logLoggerError("Cannot rotate logs on startup: " + ioe, ioe);
                    return;
                }
            }

            try {
                writeStartHeader(writer);
            } catch (IOException e) {
                logLoggerError("Cannot write header: " + e, e);
                return;
            }
            Logger.this.log(3, TAG, "Nimbra Logger thread started");
            while (true) {
                try {
                    while (true) {
                        try {
                            // Flushing only when the queue is empty writes the file in batches
                            // during bursts, and still pushes everything to disk before take()
                            // blocks while idle.
                            if (entryQueue.isEmpty()) {
                                writer.flush();
                            }
                            // The overflow marker appears in the file where the dropped entries
                            // would have been, just before the next entry taken.
                            if (runOutOfBufferSpace.getAndSet(false)) {
                                writer.write("**** LOG BUFFER RAN OUT OF SPACE ****\n");
                            }
                            LogEntry entry = entryQueue.take();
                            // Barrier entries are counted and never written; notifyAll wakes every
                            // waiter so each one can compare barrierCount with its own target.
                            if (entry.barrier) {
                                synchronized (lock) {
                                    ++barrierCount;
                                    lock.notifyAll();
                                }
                                continue;
                            }
                            String logOut = entry.generateMessage();
                            // Rotation is checked before each write, so a line may take the file
                            // slightly past MAX_LOG_SIZE but never starts in a full file.
                            if (cos.getCount() >= MAX_LOG_SIZE) {
                                rotateLogs();
                            }
                            writer.write(logOut);
                        } catch (IOException ioe) {
                            // A write failure ends the consumer thread, and after that nothing
                            // takes entries from the queue.
                            logLoggerError("Cannot write logs: " + ioe, ioe);
                            ioe.printStackTrace();
                            return;
                        }
                    }
                } catch (InterruptedException ex) {
                    Log.w(this.getClass().getCanonicalName(), "Interrupted, shutting down...");
                    break;
                } catch (Exception ex) {
                    // Paranoia
                    logLoggerError("Cannot write logs, queue size " + entryQueue.size() + " " + ex, ex);
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Closing the writer flushes the old file first. Renames then run from oldest to newest,
         * so each target name is free: 3 is deleted, 2 becomes 3, 1 becomes 2 and 0 becomes 1. The
         * return values of delete and renameTo are not checked.
         */
        private void rotateLogs() throws IOException {
            Log.w("Nimbra", "Rotating logs");
            writer.close();
            logs[logs.length - 1].delete();
            for (int i = logs.length - 1; i > 0; --i) {
                logs[i - 1].renameTo(logs[i]);
            }
            openStreams(false);
            writeRestartHeader(writer);
        }

        /**
         * Stacks the file stream, a 4096-byte buffer, the counting stream, a UTF-8 encoder and a
         * BufferedWriter. A fresh counter is made for every file opened.
         */
        private void openStreams(boolean append) throws FileNotFoundException {
            fos = new FileOutputStream(logs[0], append);
            cos = new CountingOutputStream(new BufferedOutputStream(fos, BUFFER_SIZE));
            writer = new BufferedWriter(new OutputStreamWriter(cos, charset));
        }
    }

    /**
     * A non-static inner class, so formatting uses the enclosing Logger's dateFormatter on the
     * consumer thread.
     */
    private class LogEntry {
        private static final String USERACTION = "USERACTION"; // kept at 10 characters, the padded width of the level column
        private long realTime;
        private long elapsedTime;
        private long threadID;
        private boolean action;
        private int level;
        private String tag;
        private String message;
        boolean barrier;

        LogEntry(boolean actionType, int severity, String tag, String message, long realMS, long elapsedMS, long threadID) {
            this.action = actionType;
            this.realTime = realMS;
            this.elapsedTime = elapsedMS;
            this.threadID = threadID;
            this.level = severity;
            this.tag = tag;
            this.message = message;
        }

        /**
         * Barrier entries carry no message; their other fields keep default values and are never
         * read.
         */
        LogEntry() {
            barrier = true;
        }

        /**
         * Example for thread 12, level 3, uptime 1234 and tag "Logger": "    12:" then the GMT
         * date, then "    1234", then "    3:INFO", then the tag right-aligned in 36 columns, then
         * ": " and the message.
         */
        public String generateMessage() {
            return generateThreadIDs() + ":"+ generateDateTime() + " " + generateElapsedTime() + " " + paddedActionType() + " " + paddedTag() + ": " + this.message + "\n";
        }

        private String paddedTag() {
            return spacePad(tag, 36);
        }

        private String paddedActionType() {
            if (action) {
                return USERACTION;
            } else {
                switch (level) {
                    case 1:
                        return spacePad("1:ERROR", 10);
                    case 2:
                        return spacePad("2:WARNING", 10);
                    case 3:
                        return spacePad("3:INFO", 10);
                    default:
                        // Any level other than 1, 2 or 3 is shown as DEBUG, keeping its number,
                        // such as "4:DEBUG".
                        return spacePad(level + ":DEBUG", 10);
                }
            }
        }

        private String generateThreadIDs() {
            return spacePad("" + threadID, 6);
        }

        private String generateDateTime() {
            return dateFormatter.format(new Date(realTime));
        }

        private String generateElapsedTime() {
            return spacePad("" + elapsedTime, 8);
        }

        private String zeroPad(String number, int digits) {
            while (number.length() < digits) {
                number = "0" + number;
            }
            return number;
        }

        /**
         * Pads on the left, which right-aligns the value; a string already at or over the width is
         * returned unchanged.
         */
        private String spacePad(String number, int digits) {
            while (number.length() < digits) {
                number = " " + number;
            }
            return number;
        }
    }

    /**
     * A null File or Uri becomes the "Not redacted null" text. Its markers differ from
     * REDACT_START, so localRedact leaves that text visible.
     */
    public static String redact(File f) {
        if (f == null) {
            return redact((String) null);
        }
        return redact(f.toString());
    }

    public static String redact(Uri u) {
        if (u == null) {
            return redact((String) null);
        }
        return redact(u.toString());
    }

    public static String redact(JSONObject jo)  {
        try {
            // toString(1) indents with one space per level and produces several lines, so
            // multi-line input is allowed here. A null argument throws inside the try block and
            // returns the failure text.
            return redact(jo.toString(1), false, true);
        } catch (Exception e) {
            return "<\u2205Not redacted>JSON object redaction failed<\u2205/Not redacted>";
        }
    }

    public static String redact(JSONArray jo)  {
        try {
            return redact(jo.toString(1), false, true);
        } catch (Exception e) {
            return "<\u2205Not redacted>JSON object redaction failed<\u2205/Not redacted>";
        }
    }

    public static String redact(String msg)  {
        return redact(msg, false, false);
    }

    public static String dumpIntentRedacted(Intent messageIntent) {
        if (messageIntent == null) {
            return "(null)";
        }
        // The action is shown in clear text, while the data Uri and every extra are redacted.
        return "Intent: action=\"" + messageIntent.getAction() + "\" data=\"" + Logger.redact(messageIntent.getData()) + "\" extras:\n" +
                dumpBundleRedacted(messageIntent.getExtras());
    }

    public static String dumpBundleRedacted(PersistableBundle bundle) {
        if (bundle == null) {
            return "(null)";
        }
        return dumpBundleRedacted(new Bundle(bundle));
    }

    /**
     * The whole dump is redacted as one multi-line value, so each of its lines gets its own marker
     * pair.
     */
    public static String dumpBundleRedacted(Bundle bundle) {
        if (bundle == null) {
            return "(null)";
        }

        new Bundle(bundle);
        StringBuilder buffer = new StringBuilder();
        dumpBundleUnredacted(buffer, bundle, 0);
        return redact(buffer.toString(), false, true);
    }

    /**
     * Nested bundles are written as "key=>" and their entries follow one tab deeper. A value
     * longer than 100 characters is cut to its first 100, using "->" in place of "=". The final
     * newline is removed before returning.
     */
    private static void dumpBundleUnredacted(StringBuilder buffer, Bundle bundle, int indentationLevel) {
        for (String key : bundle.keySet()) {
            for (int indentation = 0; indentation < indentationLevel; indentation++) {
                buffer.append("\t");
            }
            buffer.append(key);
            Object object = bundle.get(key);
            if (object instanceof Bundle) {
                buffer.append("=>\n");
                dumpBundleUnredacted(buffer, (Bundle)object, indentationLevel + 1);
                continue;
            } else if (object == null) {
                buffer.append("=null\n");
                continue;
            }
            String string = object.toString();
            if (string.length() > 100) {
                buffer.append("->\"");
                buffer.append(string.substring(0, 100));
                buffer.append("\"...\n");
                continue;
            }
            buffer.append("=\"");
            buffer.append(string);
            buffer.append("\"\n");
        }
        if ((buffer.length() > 0) && (buffer.charAt(buffer.length() - 1) == '\n')) {
            buffer.setLength( buffer.length() - 1);
        }
    }

    // Wraps each line of msg in redaction markers; marker characters already in msg are doubled.
    public static String redact(String msg, boolean tolerateMalformedInput, boolean tolerateMultiLine)  {
        // Checked once per call; when true, malformed input also schedules a crash on the main
        // thread.
        boolean isTrunk =  ApplicationBreeze2.isTrunkVersion();
        if (msg == null) {
            return "<\u2205Not redacted>null<\u2205/Not redacted>";
        } else if (msg.isEmpty()) {
            return "<\u2205Not redacted>empty string<\u2205/Not redacted>";
        }

        StringBuilder redactedBuilder = new StringBuilder(msg.length() + REDACT_START.length() + REDACT_END.length());

        redactedBuilder.append(REDACT_START);
        // Text containing no ∅ and no newline is wrapped as it is. For example, "abc" becomes
        // "<∅>abc</∅>".
        if (msg.indexOf('\u2205') == -1 && msg.indexOf('\n') == -1) {
            redactedBuilder.append(msg);
        } else {
            boolean warnedOneError = false;
            if (((msg.indexOf(REDACT_START) != -1) || (msg.indexOf(REDACT_END) != -1)) && ! tolerateMalformedInput) {
                Logger.get().log("Logger.redact", "Already redacted string", new Exception());
                if (isTrunk) {
                    delayedCrash("Already redacted string?");
                }
            }
            for (char c : msg.toCharArray()) {
                // Doubling ∅ stops text inside msg from forming a marker. For example, "<∅>"
                // becomes "<∅∅>", which localRedact does not match.
                if (c == '\u2205') {
                    redactedBuilder.append(c);
                    redactedBuilder.append(c);
                } else if (c == '\n') {
                    if (!tolerateMultiLine && !warnedOneError) {
                        Logger.get().log("Logger.redact", "String to redact contains newlines", new Exception());
                        if (isTrunk) {
                            delayedCrash("String to redact contains newlines?");
                        }
                        warnedOneError = true;
                    }
                    // Each line is closed and reopened, so "a\nb" becomes "<∅>a</∅>\n<∅>b</∅>" and
                    // every line still holds a complete pair after splitting.
                    redactedBuilder.append(REDACT_END);
                    redactedBuilder.append(c);
                    redactedBuilder.append(REDACT_START);
                } else {
                    redactedBuilder.append(c);
                }
            }
        }
        redactedBuilder.append(REDACT_END);
        return redactedBuilder.toString();
    }

    /**
     * Output is the SaltedHash of msg, a colon, then msg wrapped by redact. Null and empty input
     * return plain placeholders with no hash.
     */
    public static String redactHash(String msg)  {
        if (msg == null) {
            return "(null)";
        } else if (msg.isEmpty()) {
            return "(empty string)";
        }
        return SaltedHash.getInstance().hash(msg) + ":" + Logger.redact(msg);
    }

    /**
     * Posting to the main looper makes the crash happen later, after the current logging call has
     * returned. A new Exception carrying msg is handed to a BreezeExceptionHandler on the main
     * thread.
     */
    private static void delayedCrash(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
           @Override
           public void run() {
               new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), new Exception(msg));
           }
        });
    }

    /**
     * Each thread header and each stack frame is queued as its own entry, so a large dump can fill
     * the 1000-entry queue and set the overflow flag.
     */
    public void threadDump(int severity, String tag) {
        log(severity, tag, "---------- Java Thread dump begin --------------------------------------");
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            log(severity, tag, thread.getId() + ": [" + thread.getState() + "] " + thread.toString());
            for(StackTraceElement ste : entry.getValue()) {
                log(severity, tag, "    " + ste);
            }
            log(severity, tag, "***");
        }
        log(severity, tag, "---------------------------------------- Java Thread dump end -----------");
    }
}
