/*
 * Keeps one shared set of string settings grouped into a global map, a default map and one map per
 * declared platform, loaded from a text source whose first '@' line names the platforms and whose
 * other lines hold a key and one column per platform. Lookups try the current platform, then
 * default, then global, and the typed getters parse that string. Nothing is returned until
 * initialize or reset succeeds, and switchPlatform picks the current map. After setMutable,
 * accepted set calls are logged, saveEdited writes the latest value per platform and key to
 * registry_edited.rgt, and loading merges that file back in.
 */
package com.welrovex.terminal.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registry {
    /**
     * Created eagerly; reset replaces it, so every static method goes through this field rather
     * than a kept reference.
     */
    private static Registry instance = new Registry();

    private Map<String, Map<String, String>> platforms = new LinkedHashMap<String, Map<String, String>>();

    /**
     * Map of the current platform; it starts as the global map and is changed by switchPlatform,
     * or by addPlatform when asked to switch.
     */
    private Map<String, String> cMap;

    /**
     * Keys for which get found no value in any of the three maps it checks.
     */
    private Set<String> missingKeys = new HashSet<String>();

    private boolean initialised = false;
    private boolean mutable;
    private File filesDir;
    /**
     * Exception caught by the last failed initialize, returned by getNoInitException.
     */
    private Exception noInitException;

    private static final String GLOBAL = "_global";
    private static final String DEFAULT = "default";

    private static final String VERSION_CODE = "2.1";
    public static final String VERSION_KEY = "_version";
    public static final String CURRENT_PLATFORM_KEY = "_current_platform";

    /**
     * Cache of parsed booleans for the current platform; cleared on a platform switch and per key
     * by set, since either can change the underlying string.
     */
    private Map<String, Boolean> booleans = new TreeMap<String, Boolean>();

    /**
     * Edit log in arrival order: entries loaded from registry_edited.rgt, then each accepted set;
     * saveEdited reduces it to the latest value per platform and key.
     */
    private List<MutableValue> mutableValues = new LinkedList<MutableValue>();

    private Registry() {
        Map<String, String> global = new TreeMap<String, String>();
        platforms.put(GLOBAL, global);
        cMap = global;

        cMap.put(VERSION_KEY, VERSION_CODE);
        cMap.put(CURRENT_PLATFORM_KEY, GLOBAL);
    }

    /**
     * Any exception from reading is stored for getNoInitException and reported as false, leaving
     * initialised unchanged.
     */
    public static boolean initialize(String filename) {
        try {
            //noinspection ConstantConditions
            instance.fromFile(filename);
            instance.initialised = true;
        } catch (Exception e) {
            instance.noInitException = e;
        }
        return instance.initialised;
    }

    public static boolean initialize(InputStream rawStream) {
        try {
            //noinspection ConstantConditions
            instance.readStream(rawStream);
            instance.initialised = true;
        } catch (Exception e) {
            instance.noInitException = e;
        }
        return instance.initialised;
    }

    public static boolean initialised() {
        return instance.initialised;
    }

    public static Exception getNoInitException() {
        return instance.noInitException;
    }

    public static Iterable<String> getMissingKeys() {
        return instance.missingKeys;
    }

    /**
     * Must be called before initialize for the edited-values file in filesDir to be merged while
     * loading.
     */
    public static void setMutable(File filesDir) {
        Registry.instance.mutable = true;
        Registry.instance.filesDir = filesDir;
    }

    /**
     * @return true если такая платформа разрешена(включена), false если такая платфыорма не существует(не обрабатывается)
     */
    public static boolean switchPlatform(String switchTo) {
        // An unknown name falls back to the default map but still returns false; the chosen name
        // is written under _current_platform in the global map, where MutableValue reads it to tag
        // edits.
        boolean enabled;
        if (!instance.initialised) {
            enabled = false;
        } else {
            enabled = instance.platforms.containsKey(switchTo);
            instance.cMap = instance.platforms.get(enabled ? switchTo : DEFAULT);
            instance.platforms.get(GLOBAL).put(CURRENT_PLATFORM_KEY, enabled ? switchTo : DEFAULT);
            // Cached booleans were parsed from the previous platform's strings.
            instance.booleans.clear();
        }
        return enabled;
    }

    public static boolean set(String key, String value) {
        boolean done = false;
        if (instance.initialised) {
            // Succeeds without storing or logging when get already returns this value; otherwise
            // the edit is refused while the current map is global or default, for keys outside
            // checkKeyName's pattern, and for values with a newline or three spaces, which would
            // break the one-line, space-separated format that storeEdited writes and
            // setEditedValues reads back.
            if (value.equals(get(key)))
                done = true;
            else if ((instance.cMap != instance.platforms.get(GLOBAL)) &&
                    (instance.cMap != instance.platforms.get(DEFAULT)) &&
                    (instance.checkKeyName(key)) &&
                    (!value.contains("\n")) &&
                    (!value.contains("   ")))
            {
                instance.cMap.put(key, value);
                // Drop the cached boolean so getB parses the new string.
                if (instance.booleans.containsKey(key))
                    instance.booleans.remove(key);
                if (instance.mutable)
                    instance.mutableValues.add(new MutableValue(key, value));
                done = true;
            }
        }
        return done;
    }

    public static boolean reset(String filename) {
        Registry instance = Registry.instance;
        // The edited-values file is deleted first; if that fails, the old instance stays in place
        // and false is returned.
        if ((instance.mutable) && (!instance.removeEdited()))
            return false;

        // A fresh instance drops all maps, caches and the edit log; mutability and filesDir are
        // carried over before loading.
        Registry.instance = new Registry();
        if (instance.mutable)
            setMutable(instance.filesDir);
        return initialize(filename);
    }

    public static boolean reset(InputStream rawStream) {
        Registry instance = Registry.instance;
        if ((instance.mutable) && (!instance.removeEdited()))
            return false;

        Registry.instance = new Registry();
        if (instance.mutable)
            setMutable(instance.filesDir);
        return initialize(rawStream);
    }

    /**
     * Установить/перезаписать параметры в файле
     */
    public static boolean saveEdited() {
        boolean done;
        if (!Registry.instance.mutable)
            done = false;
        else {
            // Reversed so the latest edit of each platform and key comes first; HashSet.add keeps
            // the first of equal elements because equality ignores the value. Example: edits (ios,
            // a, 1) then (ios, a, 2) reverse to 2, 1, and only 2 is stored.
            List<MutableValue> reverseList = new ArrayList<MutableValue>(Registry.instance.mutableValues);
            Collections.reverse(reverseList);

            Set<MutableValue> finalModifyList = new HashSet<MutableValue>(reverseList);
            done = Registry.instance.storeEdited(finalModifyList);
        }
        return done;
    }

    /**
     * Получить значение параметра по ключу в текущей платформе
     * @return значение параметра в текущей платформе если ключ существует
     * <br>значение параметра в платформе по умолчанию, если ключ не существует
     * <br><code>null</code>, если ключ нигде не существует
     */
    public static String get(String key) {
        if (!instance.initialised) return null;
        String ans = instance.cMap.get(key);
        if (ans == null)
            ans = instance.platforms.get(DEFAULT).get(key);
        if (ans == null)
            ans = instance.platforms.get(GLOBAL).get(key);
        // Only keys absent from the current, default and global maps are recorded.
        if (ans == null)
            instance.missingKeys.add(key);
        return ans;
    }

    /**
     * Получить значение параметра по ключу в текущей платформе
     * @return значение параметра в текущей платформе если ключ существует
     * <br>значение параметра в платформе по умолчанию, если ключ не существует
     * <br><code>defValue</code>, если ключ нигде не существует
     */
    public static String opt(String key, String defValue) {
        if (!instance.initialised) return defValue;

        String res = get(key);
        return res == null ? defValue : res;
    }

    public static Integer getI(String key) {
        Integer result = null;
        try {
            // A missing key passes null to Integer.valueOf, which throws NumberFormatException
            // just as a non-numeric string does, so both give null.
            result = Integer.valueOf(get(key));
        } catch (NumberFormatException ignored) {}
        return result;
    }

    public static int optI(String key, int defValue) {
        if (!instance.initialised) return defValue;

        Integer res = getI(key);
        return res == null ? defValue : res;
    }

    public static Double getD(String key) {
        Double result = null;
        try {
            // Double.valueOf(null) throws NullPointerException, so a missing key is checked first.
            String value = get(key);
            if (value != null)
                result = Double.valueOf(value);
        } catch (NumberFormatException ignored) {}
        return result;
    }

    public static double optD(String key, double defValue) {
        if (!instance.initialised) return defValue;
        
        Double res = getD(key);
        return res == null ? defValue : res;
    }

    public static Long getL(String key) {
        Long result = null;
        try {
            // As in getI, a null or non-numeric value ends in NumberFormatException and a null
            // result.
            result = Long.valueOf(get(key));
        } catch (NumberFormatException ignored) {}
        return result;
    }

    public static long optL(String key, long defValue) {
        if (!instance.initialised) return defValue;

        Long res = getL(key);
        return res == null ? defValue : res;
    }

    /**
     * Splits on commas and trims each part, so "a, b ,c" gives [a, b, c]; a missing key gives
     * null.
     */
    public static String[] getSA(String key) {
        if (get(key) == null)
            return null;
        String[] res = get(key).split(",");
        for (int i = 0; i < res.length; i++)
            res[i] = res[i].trim();
        return res;
    }

    public static String[] optSA(String key, String[] defValue) {
        if (!instance.initialised) return defValue;

        String[] res = getSA(key);
        return res == null ? defValue : res;
    }

    /**
     * Reads only the global map, with no fallback and no missing-key tracking, and works even
     * before initialisation.
     */
    public static String gGet(String key) {
        return instance.platforms.get(GLOBAL).get(key);
    }

    /**
     * Accepts true/on/yes and false/off/no in any letter case, and any other string gives null.
     * The result is cached per key; an unrecognised value caches null, which the next call treats
     * as absent and parses again.
     */
    public static Boolean getB(String key) {
        Boolean result = instance.booleans.get(key);
        if (result == null) {
            String val = get(key);
            result = null;
            if (val != null) {
                val = val.toLowerCase();
                if (val.equals("true") || val.equals("on") || val.equals("yes")) result = true;
                else if (val.equals("false") || val.equals("off") || val.equals("no")) result = false;

                instance.booleans.put(key, result);
            }
        }
        return result;
    }

    /**
     * Missing or unrecognised values count as false.
     */
    public static boolean optB(String key) {
        if (!instance.initialised) return false;

        Boolean res = getB(key);
        return res != null && res;
    }

    public static boolean optB(String key, boolean defValue) {
        if (!instance.initialised) return defValue;

        Boolean res = getB(key);
        return res == null ? defValue : res;
    }

    /**
     * A missing file is created empty, so loading it yields only the default platform; if it
     * cannot be created, IOException is raised. The stream is closed whether or not reading
     * succeeds.
     */
    private void fromFile(String ... filename) throws IOException {
        File file = new File(filename == null ? "default.rgt" : filename[0]);
        if (!file.exists())
            if (!file.createNewFile())
                throw new IOException();
        FileInputStream fis = new FileInputStream(file);
        try {
            readStream(fis);
        } finally {
            fis.close();
        }
    }

    /**
     * Lines are trimmed, blank or '#'-leading lines are skipped, and text after a '#' is dropped.
     * The first line containing '@' declares platforms in column order; every other line is a key
     * row and must come after it.
     */
    private void readStream(InputStream stream) throws IOException, IllegalStateException {
        String line;
        ArrayList<String> platforms = new ArrayList<String>();
        boolean declarationDone = false;
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || (line.charAt(0) == '#'))
                continue;
            if (line.contains("#"))
                line = line.split("#")[0];

            String[] values;
            // Only the first '@' line is a declaration; later ones are read as key rows. Example:
            // "@ios @android" splits into "", "ios ", "android", giving platforms ios and android.
            if (!declarationDone && line.contains("@")) {
                values = line.split("@");
                for (String value : values) {
                    if (!value.isEmpty()) {
                        value = value.trim();
                        if (!checkKeyName(value)) {
                            throw new IllegalArgumentException("Wrong platform name \"" + value + "\"");
                        }
                        platforms.add(value);
                    }
                }
                for (String platform : platforms) addPlatform(platform, false);
                declarationDone = true;
            } else {
                // A key row before any declaration aborts loading, which initialize reports as
                // false.
                if (platforms.isEmpty())
                    throw new IllegalStateException("Trying to add keys without declaration platforms");

                addValuesFromLine(line, platforms);
            }
        }
        // A stream without a declaration still gets the default platform that get consults.
        if (platforms.isEmpty())
            addPlatform(DEFAULT, false);
        // Edited values are applied after the file so that they override its values.
        if (mutable)
            setEditedValues();
        switchPlatform(DEFAULT);
    }

    private boolean checkKeyName(String key) {
        Pattern p = Pattern.compile("^[a-z0-9_]+$");
        Matcher m = p.matcher(key);
        return m.matches();
    }

    private void addValuesFromLine(String line, List<String> platforms) throws IllegalArgumentException {
        // Columns are split on runs of three or more whitespace characters, so one or two spaces
        // can stay inside a value. Column i goes to the i-th declared platform, and a "." or empty
        // column leaves that platform without the key, so lookups fall back to default, then
        // global.
        String[] values = line.split("(\\s\\s)\\s+");
        String key = values[0];
        if (!checkKeyName(key)) {
            throw new IllegalArgumentException("Wrong key name \"" + key + "\"");
        }
        for (int i = 1; i < values.length; i++) {
            String value = values[i].trim();
            if ((value.isEmpty()) || ".".equals(value))
                continue;
            Map<String, String> target = this.platforms.get(platforms.get(i - 1));
            if (target == null)
                target = this.platforms.get(DEFAULT);
            target.put(key, value);
        }
    }

    /**
     * Each line must be platform, key and value separated by three or more whitespace characters,
     * and the platform must already be declared, otherwise loading fails. Each entry is also
     * logged so that a later saveEdited keeps it.
     */
    private void setEditedValues() throws IOException {
        String line;
        File file = new File(filesDir, "registry_edited.rgt");
        if (file.exists()) {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            while ((line = br.readLine()) != null) {
                String[] values = line.split("(\\s\\s)\\s+");
                if (values.length != 3)
                    throw new IllegalArgumentException("Wrong params number in edited values file");
                Map<String, String> platform = instance.platforms.get(values[0]);
                if (platform == null)
                    throw new IllegalArgumentException("Platform with name \"" + values[0] + "\" not exists");
                platform.put(values[1], values[2]);
                mutableValues.add(new MutableValue(values[0], values[1], values[2]));
            }
            br.close();
        }
    }

    /**
     * Overwrites the file with one line per entry in the set's iteration order, using three spaces
     * as the separator to match setEditedValues; an IOException gives false.
     */
    private boolean storeEdited(Set<MutableValue> list) {
        File file = new File(filesDir, "registry_edited.rgt");
        boolean done = false;
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            for (MutableValue entry : list) {
                bw.append(entry.platform).append("   ");
                bw.append(entry.key).append("   ");
                bw.append(entry.value); bw.flush();
                bw.newLine();
            }
            done = true;
        } catch (IOException ignored) {}
        return done;
    }

    /**
     * True when the file is absent or was deleted; false whenever the registry is not mutable.
     */
    private boolean removeEdited() {
        boolean done = false;
        if (mutable) {
            File file = new File(filesDir, "registry_edited.rgt");
            if (!(file.exists() && !file.delete()))
                done = true;
        }
        return done;
    }

    /**
     * Creating any platform also makes sure a default map exists, e.g. declaring only ios gives
     * the maps _global, ios and default.
     */
    private void addPlatform(String platform, boolean switchTo) {
        Map<String, String> newPlatform = new TreeMap<String, String>();
        instance.platforms.put(platform, newPlatform);
        if (switchTo)
            instance.cMap = newPlatform;
        if (!instance.platforms.containsKey(DEFAULT))
            instance.platforms.put(DEFAULT, new TreeMap<String, String>());
    }

    /**
     * Copies entries from one platform map into another; replaceAll overwrites existing keys,
     * otherwise only missing keys are filled. The boolean cache and the edit log are not updated.
     */
    public static void replication(String from, String to, boolean replaceAll) throws Exception {
        if (!instance.platforms.containsKey(from) ||
                !instance.platforms.containsKey(to))
        { throw new Exception("Such a platform does not exist"); }
        Map<String, String> fromMap = instance.platforms.get(from);
        Map<String, String> toMap = instance.platforms.get(to);
        if (replaceAll) {
            for (String fromKey : fromMap.keySet())
                toMap.put(fromKey, fromMap.get(fromKey));
        } else {
            for (String fromKey : fromMap.keySet()) {
                if (!toMap.containsKey(fromKey))
                    toMap.put(fromKey, fromMap.get(fromKey));
            }
        }
    }

    /**
     * One edit tagged with its platform; equality uses only platform and key, so saveEdited keeps
     * one value per pair.
     */
    private static class MutableValue {
        final String platform;
        final String key;
        final String value;

        MutableValue(String platform, String key, String value) {
            this.platform = platform;
            this.key = key;
            this.value = value;
        }

        MutableValue(String key, String value) {
            // Tags the edit with the platform name that switchPlatform recorded in the global map.
            this(Registry.gGet(Registry.CURRENT_PLATFORM_KEY), key, value);
        }

        @Override
        public boolean equals(Object o) {
            boolean ans = false;
            boolean isMutableValue = o != null && o instanceof MutableValue;
            if (isMutableValue) {
                MutableValue cmp = (MutableValue) o;
                ans = (platform.equals(cmp.platform)) && (key.equals(cmp.key));
            }
            return ans;
        }

        @Override
        public int hashCode() {
            // Matches equals, which compares only platform and key.
            return (platform + key).hashCode();
        }
    }
}
