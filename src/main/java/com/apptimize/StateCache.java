/*
 * Decides at construction whether this process should stay quiet, records the reasons it was
 * forced to refresh, and decorates log output to match. The constructor runs in a fixed order: it
 * finds the process name, loads the config and fallback snapshots under per-process keys, and
 * reads any leftover cache file as a refresh reason. It then checks the config hash and
 * timestamps, and reads the opt-out and blacklist identity sets from preferences. Later,
 * saveRemoteState stores new sets from a server result, log writes output only while enabled is
 * true, and sendPending reports the snapshot and status once through the error reporter. The
 * enabled and flagged fields are shared between these paths and are mostly guarded by the instance
 * lock.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateCache
{
    /**
     * Table of text constants, looked up by index throughout the class; it is built during static
     * initialization, before any instance exists.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
    });

    private static final String TAG = StateCache.class.getSimpleName();

    /**
     * The application context, not the one passed in, so the cache does not hold a shorter-lived
     * context.
     */
    private final Context context;

    /**
     * Null in both early-return constructor paths; set only on the full loading path.
     */
    private final File cacheFile;
    private final boolean isDebug;
    /**
     * Stays empty unless the dispatch-thread lookup finds the current pid; every key and file name
     * below depends on it.
     */
    private String processName = "";
    /**
     * Cleared by sendPending after its snapshot event is dispatched.
     */
    ConfigSnapshot configSnapshot = null;
    ConfigSnapshot fallbackSnapshot = null;
    /**
     * Text of the leftover cache file or a reason chosen in the constructor; null means no refresh
     * was needed.
     */
    private String refreshReason = null;
    private final boolean optedOut;

    /**
     * While true, log writes output and isActive returns false.
     */
    private boolean enabled = false;
    private boolean flagged = false;

    // Decodes the string table in place when the class is loaded.
    private static String[] decodeAll(String[] encoded)
    {
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++)
            {
                int key;
                // Each character is XORed with one of five keys picked by its position modulo 5,
                // so position 7 uses the key for remainder 2.
                switch (pos % 5)
                {
                    case 0:
                        key = 26;
                        break;
                    case 1:
                        key = 32;
                        break;
                    case 2:
                        key = 55;
                        break;
                    case 3:
                        key = 78;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning lets the decoded constants share the pool entries of equal literals.
            encoded[index] = new String(chars).intern();
        }
        return encoded;
    }

    public StateCache(Context context, AppConfig sessionContext, boolean dispatchThread, boolean isDebug)
    {
        this.context = context.getApplicationContext();
        this.isDebug = isDebug;
        // Outside debug mode, instances off the dispatch thread skip all loading: no cache file,
        // no snapshots, and enabled is true.
        if (!isDebug && !dispatchThread)
        {
            cacheFile = null;
            optedOut = false;
            refreshReason = null;
            flagged = false;
            enabled = true;
            return;
        }
        // API levels below 19 get the same inert state and also report it through
        // disableUnsupported.
        if (Build.VERSION.SDK_INT < 19)
        {
            cacheFile = null;
            optedOut = false;
            refreshReason = null;
            flagged = false;
            enabled = true;
            Apptimize.disableUnsupported(STRINGS[26]);
            return;
        }

        // Any failure, including a null process list, is swallowed and leaves the name empty. This
        // must run before configKey and fallbackKey are used below.
        if (dispatchThread) {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[25]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception ex) {
                //no-op
            }
        }

        configSnapshot = StorageUtils.loadCache(context, sessionContext, configKey());
        if (configSnapshot != null)
        {
            Logger.logUnrecordedDebug(TAG, STRINGS[31] + configSnapshot.getDate().getTime() + " " + configSnapshot.getDate() + STRINGS[30] + configSnapshot.getHash());
        }
        fallbackSnapshot = StorageUtils.loadCacheWritable(context, sessionContext, fallbackKey());
        if (fallbackSnapshot != null)
        {
            Logger.logUnrecordedDebug(TAG, STRINGS[28] + fallbackSnapshot.getDate().getTime() + " " + fallbackSnapshot.getDate());
        }

        // Disk reads are allowed under StrictMode just for this block; the previous policy is
        // restored even if reading throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), cacheFileName());
            String backupContent = readCacheFile();
            refreshReason = backupContent;
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

        // The file is deleted after recording, so a later construction will not read the same
        // reason again.
        if (refreshReason != null)
        {
            recordRefresh();
            cacheFile.delete();
        }
        // The first piece of the hash split on an empty pattern is compared with a table entry; a
        // match replaces any reason from the file.
        if (configSnapshot != null && configSnapshot.getHash() != null && configSnapshot.getHash().length() > 0)
        {
            String[] shaParts = configSnapshot.getHash().split("");
            if (shaParts.length > 0 && shaParts[0].equals(STRINGS[32]))
            {
                refreshReason = STRINGS[36];
                recordRefresh();
            }
        }

        // The loaded config is less than a minute newer than the fallback one
        if (refreshReason == null && configSnapshot != null && fallbackSnapshot != null
                && configSnapshot.getDate().getTime() < fallbackSnapshot.getDate().getTime() + 60000)
        {
            // For example, a fallback dated 1,000,000 ms and a config dated 1,030,000 ms give
            // 1,030,000 < 1,060,000, so this reason is set. An older config also matches. It only
            // applies if no earlier reason exists.
            refreshReason = STRINGS[35];
            recordRefresh();
        }

        Set<String> optOutSet = loadSet(STRINGS[34]);
        optedOut = optOutSet.contains(Identity.getId());
        Logger.logUnrecordedDebug(TAG, STRINGS[33] + optedOut + STRINGS[27] + optOutSet);

        // Membership in this second set sets flagged and enabled together; otherwise both stay
        // false.
        boolean onBlacklist = loadSet(STRINGS[29]).contains(Identity.getId());
        flagged = onBlacklist;
        enabled = onBlacklist;
    }

    /**
     * Returns the first token of the cache file, or null when it is absent or cannot be read. The
     * constructor calls it only after cacheFile is assigned.
     */
    public String readCacheFile()
    {
        if (!cacheFile.exists())
        {
            return null;
        }

        String read = null;
        Scanner scanner = null;
        try
        {
            scanner = new Scanner(cacheFile, STRINGS[24]);
            // An empty file makes next() throw; the catch logs it and null is returned.
            read = scanner.useDelimiter(STRINGS[22]).next();
        }
        catch (Exception e)
        {
            Logger.logUnrecordedDebug(TAG, STRINGS[23] + Identity.describeError(e));
        }
        finally
        {
            if (scanner != null)
            {
                scanner.close();
            }
        }

        return read;
    }

    /**
     * Logs the current reason and adds this identity to a preferences set, written back as a JSON
     * array string.
     */
    private void recordRefresh()
    {
        String userIdHash = Identity.getId();
        Logger.logTaggedWarning(TAG, STRINGS[19] + refreshReason);
        Set<String> refreshSet = loadSet(STRINGS[18]);
        refreshSet.add(userIdHash);
        saveSet(STRINGS[17], new JSONArray(refreshSet).toString());
    }

    /**
     * Stores the blacklist set from a server result and, if this identity is in the result's
     * opt-out set, switches to the enabled and flagged state.
     */
    public void saveRemoteState(JSONObject activeResults)
    {
        Set<String> optOutSet = parseSet(activeResults, STRINGS[2]);
        try
        {
            Set<String> blacklistSet = parseSet(activeResults, STRINGS[0]);
            saveSet(STRINGS[1], new JSONArray(blacklistSet).toString());
        }
        finally
        {
            // Because this is in finally, the opt-out check runs even when parsing or saving the
            // blacklist throws; that exception still propagates afterward.
            if (optOutSet.contains(Identity.getId()))
            {
                boolean firstEnable = false;
                synchronized (this)
                {
                    if (!enabled)
                    {
                        firstEnable = true;
                    }
                    this.enabled = true;
                    this.flagged = true;
                }
                // The disable call runs outside the lock and only when enabled goes from false to
                // true, so repeated results call it once.
                if (firstEnable)
                {
                    Apptimize.disableOptedOut();
                }
            }
        }
    }

    /**
     * An empty processName uses the default name; otherwise the process name is embedded, giving
     * each process its own file.
     */
    private String cacheFileName()
    {
        return processName.equals("")
                ? STRINGS[13] + Identity.getId()
                : STRINGS[14] + processName + "" + Identity.getId();
    }

    private String configKey()
    {
        return processName.equals("")
                ? STRINGS[40]
                : STRINGS[39] + processName;
    }

    private String bootstrapKey() { return STRINGS[37]; }

    private String fallbackKey()
    {
        return processName.equals("")
                ? STRINGS[41]
                : STRINGS[42] + processName;
    }

    public synchronized boolean isEnabled()
    {
        return enabled;
    }

    public String getConfigPath(Context context)
    {
        File f = StorageUtils.getFile(context, configKey());
        return f.getAbsolutePath();
    }

    /**
     * The bootstrap key is the same for every process, and the directory depends on
     * ApptimizeConfig.useFilesDir.
     */
    public String getBootstrapPath(Context context)
    {
        File f;
        if (ApptimizeConfig.useFilesDir)
        {
            f = new File(AppInfoUtil.getFilesDirectory(context), bootstrapKey());
        }
        else
        {
            f = StorageUtils.getFile(context, bootstrapKey());
        }
        return f.getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Returns false without logging while disabled; otherwise it prefixes the message and returns
     * true whatever the level.
     */
    public boolean log(ApptimizeOptions.LogLevel logLevel, String logTag, String message)
    {
        if (isEnabled()) {
            String prefix = "";
            // A flagged state takes precedence over the debug and non-debug prefixes and includes
            // the identity.
            if (flagged)
            {
                prefix += STRINGS[4] + Identity.getId() + STRINGS[9];
            } else
            if (isDebug)
            {
                prefix += STRINGS[6];
            } else
            {
                prefix += STRINGS[7];
            }

            // A refresh reason is appended to whichever prefix was chosen.
            if (refreshReason != null)
            {
                prefix += STRINGS[8] + refreshReason + "";
            }

            message = prefix + STRINGS[5] + message;
            switch (logLevel)
            {
                case VERBOSE:
                    Logger.logTaggedUnrecordedVerbose(logTag, message);
                    return true;

                case DEBUG:
                    Logger.logTaggedUnrecordedDebug(logTag, message);
                    return true;

                case INFO:
                    Logger.logTaggedUnrecordedInfo(logTag, message);
                    return true;

                case WARNING:
                    Logger.logTaggedUnrecordedWarning(logTag, message);
                    return true;

                case ERROR:
                    Logger.logTaggedUnrecordedError(logTag, message);
                    return true;

                default:
                    return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes the content with the table charset and reports success.
     */
    public synchronized boolean writeCacheFile(String content)
    {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try
        {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cacheFile);
                byte[] bytes = content.getBytes(STRINGS[38]);
                fos.write(bytes, 0, bytes.length);
                fos.flush();
                return true;
            } catch (IOException ex) {
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // A return inside finally overrides the earlier result, so a failed close
                        // yields false even after a successful write.
                        return false;
                    }
                }
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * A failed delete is silent because the boolean from File.delete is ignored.
     */
    public synchronized void deleteCacheFile()
    {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try
        {
            cacheFile.delete();
        }
        finally
        {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * True only when this identity is neither opted out at construction nor enabled.
     */
    public synchronized boolean isActive()
    {
        return !optedOut && !enabled;
    }

    /**
     * Reads a JSON array of strings from preferences. A missing key gives an empty set, and a
     * parse error is logged and returns whatever was collected before it.
     */
    private synchronized Set<String> loadSet(String key)
    {
        Set<String> knownSet = new HashSet<>();
        String json = PrefsStore.getInstance()
                .getString(context, key, null);
        if (json != null)
        {
            try
            {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++)
                {
                    knownSet.add(arr.getString(i));
                }
            }
            catch (JSONException e)
            {
                Logger.logErrorThrowable(TAG, STRINGS[3], e);
            }
        }
        return knownSet;
    }

    private synchronized void saveSet(String key, String json)
    {
        PrefsStore.getInstance()
                .putString(context, key, json);
    }

    /**
     * Collects the string array under key, skipping and logging elements that fail.
     */
    private static Set<String> parseSet(JSONObject obj, String key)
    {
        Set<String> set = new HashSet<>();
        JSONArray arr = obj.optJSONArray(key);
        if (arr != null)
        {
            for (int i = 0; i < arr.length(); i++)
            {
                try
                {
                    String value = arr.getString(i);
                    set.add(value);
                }
                catch (JSONException e)
                {
                    Logger.logErrorThrowable(TAG, STRINGS[15], e);
                }
            }
        }
        // optBoolean gives false when the flag is missing, so the identity is added only when the
        // result sets it explicitly.
        if (obj.optBoolean(STRINGS[16]))
        {
            set.add(Identity.getId());
        }
        return set;
    }

    /**
     * Reports pending state once per snapshot: a snapshot event with its hash if present, then
     * either the refresh reason or a bare opt-out status.
     */
    public void sendPending(AppConfig sessionContext)
    {
        if (configSnapshot != null)
        {
            Map<String, Object> attrs = new HashMap<String, Object>();
            if (configSnapshot.getHash() != null && configSnapshot.getHash().length() > 0)
            {
                attrs.put(STRINGS[20], configSnapshot.getHash());
            }
            sessionContext.getErrorReporter().dispatch(EventPriority.SNAPSHOT, attrs);
            // Clearing the snapshot stops a second call from dispatching it again.
            configSnapshot = null;
        }

        if (refreshReason != null && refreshReason.length() != 0)
        {
            Map<String, Object> attrs = new HashMap<String, Object>();
            attrs.put(STRINGS[21], refreshReason);
            sessionContext.getErrorReporter().dispatch(EventPriority.STATUS, attrs);
            // A refresh reason suppresses the opt-out status. refreshReason is not cleared, so
            // later calls send it again.
            return;
        }

        if (optedOut)
        {
            sessionContext.getErrorReporter().dispatchWithoutAttributes(EventPriority.STATUS);
        }
    }

    /**
     * listFiles returns null when the directory cannot be listed; that case and an empty list both
     * return early.
     */
    public static void cleanOldFiles(Context context, AppConfig sessionContext)
    {
        File filesDir = StorageUtils.getFilesDir(context);
        File[] fileList = filesDir.listFiles();
        if (fileList == null || fileList.length <= 0) return;
        for (File child : fileList) {
            if (child.getName().startsWith(STRINGS[12])
                    || child.getName().startsWith(STRINGS[11])
                    || child.getName().startsWith(STRINGS[10]))
            {
                // Each file whose name starts with one of three table prefixes goes through
                // loadCache with its name as the key, and the result is discarded.
                StorageUtils.loadCache(context, sessionContext, child.getName());
            }
        }
    }
}
