/*
 * Holds the device configuration as one static string-to-string map keyed by numeric ids, which
 * the private constructor fills with defaults when getInstance first runs. load merges key=value
 * lines from the configuration file over those defaults, and save writes the whole map back in the
 * same line format. update checks a batch of entries with checkParams before storing any of them,
 * then saves. The typed getters read the live map and use the caller's default only when a key is
 * absent. Because load, save and update are instance methods, the defaults are always in place
 * before file or caller values overwrite them.
 */
package com.telnoro.api;

import com.telnoro.Debug;
import com.telnoro.FileUtils;
import com.telnoro.Settings;
import com.telnoro.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Scalar parameters use the fixed string ids "0" to "19". Geofence parameters instead use int
 * offsets that are added to a per-fence base id and then turned into string keys.
 */
public class ConfigurationApi {
    /* configuration params id */
    /* client state: -1 by default, 0..2 when set */
    public static final String C_STATE = "0";
    public static final String C_STATE_DEFAULT = "-1";
    public static final String C_LANGUAGE = "1";
    public static final String C_LANGUAGE_DEFAULT = "en";
    public static final String C_HOST = "2";
    public static final String C_HOST_DEFAULT = Settings.CONNECTION_HOST;
    public static final String C_PORT = "3";
    public static final String C_PORT_DEFAULT = Utils.int2str(Settings.CONNECTION_PORT);
    public static final String C_SMS_GW = "4";
    public static final String C_SMS_GW_DEFAULT = "";
    public static final String C_SMS_PWD = "5";
    public static final String C_SMS_PWD_DEFAULT = "0000";
    public static final String C_KEEPALIVE = "6";
    public static final String C_KEEPALIVE_DEFAULT = "60";
    /* tracking mode: 0..4 */
    public static final String C_TP_MODE = "7";
    public static final String C_TP_MODE_DEFAULT = "0";
    public static final String C_TP_INTERVAL = "8";
    public static final String C_TP_INTERVAL_DEFAULT = "0";
    public static final String C_TP_DISTANCE = "9";
    public static final String C_TP_DISTANCE_DEFAULT = "0";
    /* tracking send interval: 0 or 30..65535 */
    public static final String C_TP_SEND_INTERVAL = "10";
    public static final String C_TP_SEND_INTERVAL_DEFAULT = "0";
    /* low battery alarm level, 0..100 */
    public static final String C_BATTERY_ALARM = "11";
    public static final String C_BATTERY_ALARM_DEFAULT = "0";
    /* overspeed alarm limit, 0..255 */
    public static final String C_OVERSPEED_ALARM = "12";
    public static final String C_OVERSPEED_ALARM_DEFAULT = "0";
    /* underspeed alarm limit, 0..255 */
    public static final String C_UNDERSPEED_ALARM = "13";
    public static final String C_UNDERSPEED_ALARM_DEFAULT = "0";
    /* ack timeout, 1..30 */
    public static final String C_ACK_TIMEOUT = "14";
    public static final String C_ACK_TIMEOUT_DEFAULT = "30";
    /* maximum number of messages, 1..30 */
    public static final String C_MAX_MESSAGES = "15";
    public static final String C_MAX_MESSAGES_DEFAULT = "1";
    /* SOS mode, 0..3 */
    public static final String C_SOS_ENABLED = "16";
    public static final String C_SOS_ENABLED_DEFAULT = "0";
    /* localization mode, 0..3 */
    public static final String C_LOCALIZATION_MODE = "17";
    public static final String C_LOCALIZATION_MODE_DEFAULT = "3";
    /* location check interval, 10..86400 */
    public static final String C_LOCALIZATION_INTERVAL = "18";
    public static final String C_LOCALIZATION_INTERVAL_DEFAULT = "60";
    public static final String C_APPKEY = "19";
    public static final String C_APPKEY_DEFAULT = "";
    /* geofence mode, 0..3 */
    public static final int C_GF_MODE = 0;
    public static final String C_GF_MODE_DEFAULT = "0";
    public static final int C_GF_LAT = 1;
    public static final String C_GF_LAT_DEFAULT = "";
    public static final int C_GF_LON = 2;
    public static final String C_GF_LON_DEFAULT = "";
    public static final int C_GF_RADIOUS = 3;
    public static final String C_GF_RADIOUS_DEFAULT = "";
    /* geofence max accuracy */
    public static final int C_GF_MAX_ACCURACY = 4;
    public static final String C_GF_MAX_ACCURACY_DEFAULT = "0";
    /**
     * A base of 50 with ten fences of five slots each yields keys 50 to 99, clear of the scalar
     * ids. The step must stay at least the number of offsets, or fences would share keys.
     */
    public static final int C_GF_BASE = 50;
    public static final int C_GF_STEP = 5;
    public static final int C_GF_COUNT = 10;

    /**
     * Created on the first getInstance call. The constructor is the only code that writes the
     * defaults into the shared map.
     */
    private static ConfigurationApi instance = null;
    /**
     * Static and shared by every caller. getAllParams hands out this same map, so changes made
     * through it alter the live configuration and are written by the next save.
     */
    private static HashMap<String, String> config = new HashMap<String, String>();

    public static ConfigurationApi getInstance() {
        if (instance == null) {
            instance = new ConfigurationApi();
        }
        return instance;
    }

    private ConfigurationApi() {
        /* set default values */
        config.put(C_STATE, C_STATE_DEFAULT);
        config.put(C_LANGUAGE, C_LANGUAGE_DEFAULT);
        config.put(C_HOST, C_HOST_DEFAULT);
        config.put(C_PORT, C_PORT_DEFAULT);
        config.put(C_SMS_GW, C_SMS_GW_DEFAULT);
        config.put(C_SMS_PWD, C_SMS_PWD_DEFAULT);
        config.put(C_KEEPALIVE, C_KEEPALIVE_DEFAULT);
        config.put(C_TP_MODE, C_TP_MODE_DEFAULT);
        config.put(C_TP_INTERVAL, C_TP_INTERVAL_DEFAULT);
        config.put(C_TP_DISTANCE, C_TP_DISTANCE_DEFAULT);
        config.put(C_TP_SEND_INTERVAL, C_TP_SEND_INTERVAL_DEFAULT);
        config.put(C_BATTERY_ALARM, C_BATTERY_ALARM_DEFAULT);
        config.put(C_OVERSPEED_ALARM, C_OVERSPEED_ALARM_DEFAULT);
        config.put(C_UNDERSPEED_ALARM, C_UNDERSPEED_ALARM_DEFAULT);
        config.put(C_ACK_TIMEOUT, C_ACK_TIMEOUT_DEFAULT);
        config.put(C_MAX_MESSAGES, C_MAX_MESSAGES_DEFAULT);
        config.put(C_SOS_ENABLED, C_SOS_ENABLED_DEFAULT);
        config.put(C_LOCALIZATION_MODE, C_LOCALIZATION_MODE_DEFAULT);
        config.put(C_LOCALIZATION_INTERVAL, C_LOCALIZATION_INTERVAL_DEFAULT);
        config.put(C_APPKEY, C_APPKEY_DEFAULT);
        // Starts at fence 0's base. Each pass writes the five default entries for one fence and
        // then moves the base on by C_GF_STEP.
        int gf_c_id = C_GF_BASE;
        /* initialize geofences in config */
        for (int i = 0; i < C_GF_COUNT; i++) {
            config.put(Utils.int2str(gf_c_id + C_GF_MODE), C_GF_MODE_DEFAULT);
            config.put(Utils.int2str(gf_c_id + C_GF_LAT), C_GF_LAT_DEFAULT);
            config.put(Utils.int2str(gf_c_id + C_GF_LON), C_GF_LON_DEFAULT);
            config.put(Utils.int2str(gf_c_id + C_GF_RADIOUS), C_GF_RADIOUS_DEFAULT);
            config.put(Utils.int2str(gf_c_id + C_GF_MAX_ACCURACY), C_GF_MAX_ACCURACY_DEFAULT);
            gf_c_id += C_GF_STEP;
        }
    }

    public void load() {
        Debug.out("ConfigurationApi", "loading config");
        // Null or empty file content returns early and leaves every default in place, for example
        // on first run before anything is saved.
        String params = FileUtils.read(Settings.CONFIGURATION_FILE);
        if (params == null || params.length() <= 0) {
            return;
        }
        // save ends each entry with a newline. Java's split drops the resulting trailing empty
        // string, and the length check below skips any blank lines.
        String[] param = params.split("\n");
        for (int i = 0; i < param.length; i++) {
            if (param[i] != null && param[i].length() > 0) {
                // The limit of 2 keeps any later '=' inside the value, so "19=a=b" stores key "19"
                // with value "a=b". A line with no '=' gives one part and is skipped. File values
                // do not go through checkParams, and unknown keys are added as they are.
                String[] splited = param[i].split("=", 2);
                if (splited.length == 2) {
                    config.put(splited[0], splited[1]);
                    Debug.out("ConfigurationApi", "load: " + splited[0] + "=" + splited[1]);
                }
            }
        }
    }

    public void save() {
        Debug.out("ConfigurationApi", "saving config");
        // Entries come out in HashMap iteration order, not id order. load reads them back in any
        // order, so the order does not affect the result.
        String params = "";
        for (Map.Entry<String, String> entry : config.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Debug.out("ConfigurationApi", "save: " + key + "=" + value);
            params = params + key + "=" + value + "\n";
        }
        FileUtils.write(Settings.CONFIGURATION_FILE, params);
    }

    /**
     * Returns false at the first entry whose value is out of range. Keys
     * with no branch here, such as host, SMS gateway and SMS password, always pass, as do unknown
     * keys. A null value is checked as the empty string.
     */
    public boolean checkParams(HashMap<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            boolean invalid = false;
            if (value == null) {
                value = "";
            }
            // Both conversions run for every entry, whatever its key, so that the scalar and
            // geofence branches below can use whichever one they need.
            int vint = Utils.str2int(value);
            double vdouble = Utils.str2double(value);
            if (key.equals(C_STATE) && (vint < 0 || vint > 2)) {
                invalid = true;
            } else if (key.equals(C_LANGUAGE) && (!value.equals("en") && !value.equals("pl"))) {
                invalid = true;
            } else if (key.equals(C_PORT) && (vint < 1024 || vint > 65535)) {
                invalid = true;
            } else if (key.equals(C_KEEPALIVE) && vint != 0 && (vint < 30 || vint > 65535)) {
                invalid = true;
            } else if (key.equals(C_TP_MODE) && (vint < 0 || vint > 4)) {
                invalid = true;
            } else if (key.equals(C_TP_INTERVAL) && (vint < 0 || vint > 65535)) {
                invalid = true;
            } else if (key.equals(C_TP_DISTANCE) && (vint < 0 || vint > 65535)) {
                invalid = true;
            } else if (key.equals(C_TP_SEND_INTERVAL) && vint != 0 && (vint < 30 || vint > 65535)) {
                invalid = true;
            } else if (key.equals(C_BATTERY_ALARM) && (vint < 0 || vint > 100)) {
                invalid = true;
            } else if (key.equals(C_OVERSPEED_ALARM) && (vint < 0 || vint > 255)) {
                invalid = true;
            } else if (key.equals(C_UNDERSPEED_ALARM) && (vint < 0 || vint > 255)) {
                invalid = true;
            } else if (key.equals(C_ACK_TIMEOUT) && (vint < 1 || vint > 30)) {
                invalid = true;
            } else if (key.equals(C_MAX_MESSAGES) && (vint < 1 || vint > 30)) {
                invalid = true;
            } else if (key.equals(C_SOS_ENABLED) && (vint < 0 || vint > 3)) {
                invalid = true;
            } else if (key.equals(C_LOCALIZATION_MODE) && (vint < 0 || vint > 3)) {
                invalid = true;
            } else if (key.equals(C_LOCALIZATION_INTERVAL) && (vint < 10 || vint > 86400)) {
                invalid = true;
            } else if (key.equals(C_APPKEY) && value.length() != 32 && value.length() != 0) { // must be empty or 32 chars length
                invalid = true;
            } else {
                /* check geofence params */
                int gf_c_id = C_GF_BASE;
                for (int i = 0; i < C_GF_COUNT; i++) {
                    if (key.equals(Utils.int2str(gf_c_id + C_GF_MODE)) && (vint < 0 || vint > 3)) {
                        invalid = true;
                    } else if (key.equals(Utils.int2str(gf_c_id + C_GF_LAT)) && (vdouble < -90 || vdouble > 90)) {
                        invalid = true;
                    } else if (key.equals(Utils.int2str(gf_c_id + C_GF_LON)) && (vdouble < -180 || vdouble > 180)) {
                        invalid = true;
                    } else if (key.equals(Utils.int2str(gf_c_id + C_GF_RADIOUS)) && (vint < 50 || vint > 65535)) {
                        invalid = true;
                    } else if (key.equals(Utils.int2str(gf_c_id + C_GF_MAX_ACCURACY)) && (vint < 0 || vint > 65535)) {
                        invalid = true;
                    }
                    gf_c_id += C_GF_STEP;
                    // Each key matches at most one fence, so the loop stops at the first failure.
                    // Without a failure it runs all ten fences.
                    if (invalid) {
                        break;
                    }
                }
            }
            if (invalid) {
                Debug.out("ConfigurationApi", "param is wrong: " + key + "=" + value);
                return false;
            }
        }
        return true;
    }

    public boolean update(HashMap<String, String> params) {
        Debug.out("ConfigurationApi", "updating config");
        // A null or empty batch skips validation and storage but still reaches save, which
        // rewrites the file, and the call returns true.
        if (params != null && params.size() > 0) {
            /* validate all params, return false if any is wrong */
            if (!checkParams(params)) {
                return false;
            }
            /* store all params */
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                Debug.out("ConfigurationApi", "update: " + key + "=" + value);
                config.put(key, value);
            }
        }
        // Runs after every accepted update, so the file reflects the map once update returns true.
        save();
        return true;
    }

    public HashMap<String, String> getAllParams() {
        return config;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * A present key is true when its value converts to a nonzero int, so "1" and "2" both give
     * true. The caller's default is used only when the key is absent.
     */
    public boolean getBoolean(String key, boolean default_value) {
        boolean ret = default_value;
        if (config.containsKey(key)) {
            ret = Utils.str2int(config.get(key)) != 0;
        }
        return ret;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Presence decides the outcome, so a stored value that is not a number still goes through
     * Utils.str2int rather than falling back to default_value.
     */
    public int getInt(String key, int default_value) {
        if (config.containsKey(key)) {
            return Utils.str2int(config.get(key));
        }
        return default_value;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Returns the stored value, even an empty one such as the default SMS gateway. default_value
     * is used only for a missing key.
     */
    public String getString(String key, String default_value) {
        if (config.containsKey(key)) {
            return config.get(key);
        }
        return default_value;
    }

    public double getDouble(String key) {
        return getDouble(key, 0.0);
    }

    /**
     * Unlike the other getters, this one parses with Double.parseDouble, which throws
     * NumberFormatException for text that is not a number.
     */
    public double getDouble(String key, double default_value) {
        if (config.containsKey(key)) {
            return Double.parseDouble(config.get(key));
        }
        return default_value;
    }
}
