/*
 * Logger that copies every message into an encrypted, append-only trace file in the app's files
 * directory while tracing is on; error, fatal and errorWithException also write to the Android
 * log. startTracing creates a fresh Encryptor, empties the file, writes the salt, IV buffer and an
 * encrypted banner, sets a one-day expiry, and only then sets the tracing flag in the
 * KeyValueStore. Each later message passes through isTracingEnabled, which reads that flag and
 * rebuilds the Encryptor from storage if needed, and then through an expiry check. Once the trace
 * has expired, stopTracing clears the flag, the expiry and the saved keys.
 */
package com.pelviza.dimensions.enterprise.callbacks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.security.DateFormatter;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default logger that writes encrypted trace entries to a local file while tracing is enabled.
 */
public class FileLogger implements Logger {

    /**
     * Static, so entry numbering is shared by all instances; startTracing resets it to 0, and each
     * header takes the next value.
     */
    private static final AtomicInteger traceCounter;

    protected Encryptor encryptor;

    static {
        traceCounter = new AtomicInteger(0);
    }

    private String logTag = "WFDLogger::";
    private DateFormatter dateFormatter = new DateFormatter();
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    private AtomicBoolean tracingCheckInProgress = new AtomicBoolean();
    private static final String TRACE_FILE_NAME = "trace.txt";

    protected boolean stopping = false;

    /**
     * Writes the message to the trace file if tracing is enabled, stopping tracing once it has expired.
     *
     * @param message the log message
     */
    private void traceIfEnabled(String message) {
        if (isTracingEnabled()) {
            // An expired trace still writes one final entry saying why, before the flag and keys
            // are cleared.
            if (isTraceExpired()) {
                writeTrace("Max trace time exceeded.  Tracing is now disabled.");
                stopTracing();
                return;
            }
            writeTrace(message);
        }
    }

    /**
     * Write the encrypted version of the message.
     */
    private void writeTrace(String message) {
        writeTraceEntry(message, true, false);
    }

    /**
     * Determines if logging to the trace file is enabled.
     *
     * @return <code>true</code> if enabled
     */
    @Override
    public boolean isTracingEnabled() {

        // Only one check runs at a time, and a nested or concurrent call gets false. This stops
        // recursion when initEncryptor or the catch below logs through LogFacade, which reaches
        // this logger and would check again.
        if (tracingCheckInProgress.compareAndSet(false, true)) {
            try {
                // A missing flag parses as false.
                boolean shouldTrace = Boolean.parseBoolean(getKeyValueStore().get(SessionDataManager.LOG_TRACING_FLAG_KEY));

                // The flag is stored, but the Encryptor is held only in memory, so a new logger
                // rebuilds it from the saved keys; if the rebuild fails, tracing reports false.
                if (shouldTrace && encryptor == null) {
                    shouldTrace = initEncryptor();
                }

                return shouldTrace;
            } catch (Exception e) {
                LogFacade.errorWithException(logTag + "Issue determining if log trace is on", e);
            } finally {
                tracingCheckInProgress.set(false);
            }
        }

        return false;
    }

    @Override
    public void info(String logTag, String message) {
        traceIfEnabled(message);
    }

    @Override
    public void error(String logTag, String message) {
        Log.e(logTag, message);
        traceIfEnabled(message);
    }

    @Override
    public void debug(String logTag, String message) {
        traceIfEnabled(message);
    }

    @Override
    public void fatal(String logTag, String message) {
        Log.wtf(logTag, message);
        traceIfEnabled(message);
    }

    @Override
    public void errorWithException(String logTag, String message, Throwable t) {
        Log.e(logTag, message, t);
        traceIfEnabled(message);
    }

    @Override
    public boolean hasTraceFile() {
        return getTraceFile().exists();
    }

    @Override
    public String getTraceFilePath() {
        return getTraceFile().getAbsolutePath();
    }

    @Override
    public void verbose(String logTag, String message) {
        traceIfEnabled(message);
    }

    @Override
    public synchronized void stopTracing() {

        try {
            // The stopping flag blocks re-entry, and while it is set isTraceExpired reports false,
            // so a trace written during the stop cannot trigger another stop.
            if (stopping) {
                return;
            }
            stopping = true;
            // The flag goes first, so later checks report tracing off even though the Encryptor
            // field is kept.
            getKeyValueStore().remove(SessionDataManager.LOG_TRACING_FLAG_KEY);

            if (encryptor != null) {
                encryptor.clearStoredKeys();
            }
            getKeyValueStore().remove(SessionDataManager.LOG_TRACING_EXPIRATION_KEY);
        } finally{
            stopping = false;
        }
    }

    @Override
    public void startTracing(String userProvidedString) {

        try {

            if (encryptor != null) {
                encryptor = null;
            }

            encryptor = createEncryptorFromPasscode(userProvidedString);

            File traceFile = getTraceFile();
            // The salt and IV buffer lines must start the file, so an old file is deleted before
            // the new banner is written.
            if (traceFile.exists()) {
                traceFile.delete();
            }
            traceCounter.set(0);

            getKeyValueStore().put(SessionDataManager.LOG_TRACING_EXPIRATION_KEY, Long.toString(System.currentTimeMillis() + ONE_DAY_MILLIS));

            String timestamp = "Trace started at : " +
                    dateFormatter.formatUtcTime(System.currentTimeMillis(), false);
            String deviceInfo = "Device Info:\n" + WFDUtils.getDeviceInfo();
            String appVersion = "App version: " + WFDUtils.getStringBuildConfig("VERSION_NAME");

            // includeKeys writes the Base64 salt and IV buffer as the first two plain lines,
            // before the encrypted banner; this entry gets no numbered header.
            writeTraceEntry("=========================================================\n" +
                    timestamp + "\n" +
                    deviceInfo + "\n" +
                    appVersion + "\n" +
                    "=========================================================\n\n", false, true);

            // The flag is set last, so a failure above leaves tracing off.
            getKeyValueStore().put(SessionDataManager.LOG_TRACING_FLAG_KEY, Boolean.toString(true));

        } catch (Exception e) {
            LogFacade.errorWithException(logTag + "Issue starting trace logging", e);
        }
    }

    @Override
    public String maskField(String varName, String msg) {
        try {
            // The lookbehind matches the value of a JSON string field written exactly as
            // "name":"value", with no spaces, and varName goes into the regex unescaped. For
            // {"user":"jsmith"} and varName user, "jsmith" becomes "jsm***" when the app is not
            // debuggable.
            Pattern p = Pattern.compile("(?<=" + varName + "\":\")[^\"]*");
            Matcher m = p.matcher(msg);
            StringBuffer masked = new StringBuffer();
            while (m.find()) {
                String fieldValue = m.group();
                fieldValue = maskSecret(fieldValue);
                m.appendReplacement(masked, Matcher.quoteReplacement(fieldValue));
            }
            msg = m.appendTail(masked).toString();
        } catch (Exception e) {
            LogFacade.error(logTag + "There was an exception when trying to hide usernames: " + e);
            msg = LogFacade.maskSecret(msg);
        }

        return msg;
    }

    @Override
    public String maskSecret(String str) {
        if (str != null) {
            if (!isDebuggable()) {
                // For example, "abcdefgh" (8 characters) becomes "abc***fgh", "abcd" (4) becomes
                // "abc***" and "ab" becomes "ab***"; a debuggable build returns the value
                // unchanged.
                str = (str.length() > 6) ? str.substring(0, 3) + "***" + str.substring(str.length() - 3) :
                        (str.length() > 3) ? str.substring(0, 3) + "***" :
                                str + "***";
            }
        } else {
            str = "";
        }

        return str;
    }

    @Override
    public void warn(String logTag, String message) {
        traceIfEnabled(message);
    }

    /**
     * @return application context
     */
    protected Context getContext() {
        return WFDUtils.getInstance().getAppContext();
    }

    protected KeyValueStore getKeyValueStore() {
        return ServiceLocator.getKeyValueStore();
    }

    protected Encryptor createEncryptorFromStorage() throws Exception {
        return new Encryptor();
    }

    protected Encryptor createEncryptorFromPasscode(String userProvidedString) throws Exception {
        return new Encryptor(userProvidedString);
    }

    protected File getTraceFile() {
        return new File(getContext().getFilesDir(), TRACE_FILE_NAME);
    }

    protected String buildTraceHeader() {
        // The counter is padded on the left with underscores to five characters, so entry 42 gives
        // "[WFDMobile ___42 <UTC time>] "; numbers of six or more digits are not padded.
        StringBuilder header = new StringBuilder(Integer.toString(traceCounter.incrementAndGet()));

        while (header.length() < 5) {
            header.insert(0, "_");
        }

        String timestamp = dateFormatter.formatUtcTime(System.currentTimeMillis(), false);
        header.insert(0, "[WFDMobile ");
        header.append(" ").append(timestamp).append("] ");
        return header.toString();
    }

    protected boolean initEncryptor() {

        if (encryptor != null) {
            return true;
        }

        boolean result = false;

        try {
            encryptor = createEncryptorFromStorage();
            result = true;
        } catch (Exception e) {
            // Removing the flag makes later checks skip the rebuild instead of failing on every
            // message.
            LogFacade.verbose(logTag + "Trace flag disabled in code");
            getKeyValueStore().remove(SessionDataManager.LOG_TRACING_FLAG_KEY);
            LogFacade.errorWithException(logTag + "Error initializing log tracing", e);
        }

        return result;
    }

    /**
     * is the APP in debuggable mode.
     *
     * @return true, the APP is in debuggable mode.
     */
    protected boolean isDebuggable() {
        if (WFDUtils.isUnitTest()) {
            return true;
        }

        return (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    protected boolean isTraceExpired() {

        long currTime = System.currentTimeMillis();
        long expireTime = -1;

        try{
            // Long.parseLong throws NumberFormatException for a missing or malformed value, which
            // leaves -1, so the trace counts as expired at once.
            expireTime = Long.parseLong(getKeyValueStore().get(SessionDataManager.LOG_TRACING_EXPIRATION_KEY));
        } catch (NumberFormatException nfe){
            //fail silently
        }

        return currTime >= expireTime && !stopping;
    }

    protected void writeTraceEntry(String logEntry, boolean includeHeader, boolean includeKeys) {

        File traceFile = getTraceFile();
        // The writer opens in append mode and try-with-resources closes it after each entry, so
        // every entry reaches the file before the method returns.
        try (PrintWriter outStream = new PrintWriter(new BufferedWriter(new FileWriter(traceFile, true)))) {

            String header = includeHeader ? buildTraceHeader() : "";

            if (includeKeys) {
                outStream.println(Encryptor.encodeBase64(encryptor.getSalt()));
                outStream.println(Encryptor.encodeBase64(encryptor.getIv()));
            }

            // Each entry is encrypted on its own and written as one Base64 line, with the header
            // inside the encrypted text.
            logEntry = encryptor.encrypt(header + logEntry);
            outStream.println(logEntry);
            outStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
