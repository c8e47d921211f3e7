/*
 * Keeps the set of owned product licenses in two places: a process-wide in-memory map, and
 * encrypted entries in the "license" shared preferences. Keys in both take the form "License."
 * plus the product ID. Values are encrypted with a password built from a device fingerprint, so
 * entries read back only where the same build properties and Android ID are reported.
 * storeLicenses replaces the whole set and writes only the differences, updateLicense changes one
 * product, and hasLicense answers reads. The map is loaded lazily from preferences, tracked by
 * lastLoadTime, and every access to it holds the lock on the map itself.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.core.util.Pair;

import app.log.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LicenseCache {
  // salt placeholder
  private static final byte[] salt = new byte[20];

  /**
   * Zero means the map is not loaded or was cleared; any positive value marks it as loaded. Read
   * and written only while the cache lock is held.
   */
  private static long lastLoadTime;
  /**
   * Keys carry the "License." prefix; values are the decrypted license strings.
   */
  private static final HashMap<String, String> cache;

  static {
    lastLoadTime = 0L;
    cache = new HashMap<>();
  }

  public static void clearCache() {
    LogHelper.info(LicenseCache.class, "SLC cache: clear");
    synchronized (cache) {
      cache.clear();
      // Resetting the time forces the next hasLicense or updateLicense to reload from preferences.
      lastLoadTime = 0L;
    }
  }

  private static void onSave(Context context, boolean encrypted, String check, String s) {
  }

  private static String decryptValue(Context context, String encrypted) {
    // The fingerprint serves as the password, so a value decrypts only where the fingerprint
    // matches the one used to encrypt it.
    String ck = deviceFingerprint(context);
    onSave(context, false, ck, encrypted);
    // A null input returns null without decrypting; any decryption failure is caught and also
    // returns null, so callers treat unreadable entries as absent.
    try {
      return AesObfuscator.decrypt(salt, ck, encrypted);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static String encryptValue(Context context, String original) {
    String ck = deviceFingerprint(context);
    onSave(context, true, ck, original);
    // Any encryption failure is caught and returns null instead of throwing.
    try {
      return AesObfuscator.encrypt(salt, ck, original);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Replaces the whole license set with data, whose keys are product IDs. Returns true only when
   * preferences were rewritten; returns false early if the loaded map already equals the new set,
   * or if preferences already held exactly these values.
   */
  public static boolean storeLicenses(Context context, HashMap<String, String> data) {

    // create complete cache: calculate new SKUs
    HashMap<String, String> cacheNew = new HashMap<>();
    {
      // Entries with a null value are dropped, so such a product ends up removed from the map and
      // from preferences.
      String prefix = "License.";
      for (Map.Entry<String, String> entry : data.entrySet()) {
        String key = prefix + entry.getKey();
        String value = entry.getValue();
        if (value != null) {
          cacheNew.put(key, value);
        }
      }
    }

    // 1) update cached copy
    synchronized (cache) {
      // The equality shortcut applies only once the map is loaded. For example, with nothing
      // loaded and empty data, the empty map equals the empty new set, yet the code still goes on
      // to remove stale entries from preferences.
      if (lastLoadTime > 0L) {
        // cache loaded
        if (cache.equals(cacheNew)) {
          LogHelper.info(LicenseCache.class, "SLC: store: cache not changed");
          return false;
        }
        else {
          LogHelper.info(LicenseCache.class, "SLC: store: cache changed");
        }
      }
      // replace cache's content
      cache.clear();
      // The map is replaced before preferences are checked, so readers see the new set even if
      // writing preferences changes nothing.
      cache.putAll(cacheNew);
      // update modification time
      lastLoadTime = System.currentTimeMillis();
    }

    // 2) update cached copy in preferences
    LogHelper.info(LicenseCache.class, "SLC: store: start save prefs");
    ArrayList<String> cacheRemove = new ArrayList<>();
    ArrayList<Pair<String, String>> cacheUpdate = new ArrayList<>();
    // Mode 0 is Context.MODE_PRIVATE.
    SharedPreferences prefs = context.getSharedPreferences("license", 0);
    // check for removed: iterate from all keys in prefs
    Map<String, ?> allPrefs = prefs.getAll();
    for (String key : allPrefs.keySet()) {
      // Only keys with the license prefix are considered, so other entries in the same file are
      // kept.
      if (key.startsWith("License.")) {
        // check if removed
        if (!cacheNew.containsKey(key)) {
          // key not found in cache: remove it
          cacheRemove.add(key);
        }
      }
    }
    // check for updated or added: iterate from cache keys
    for (Map.Entry<String, String> entry : cacheNew.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // Compares against the decrypted stored value; a missing or unreadable entry gives null,
      // which never equals the non-null new value, so that entry is rewritten.
      String valueCurrent = decryptValue(context, prefs.getString(key, null));
      if (!value.equals(valueCurrent)) {
        String valueCrypt = encryptValue(context, value);
        cacheUpdate.add(new Pair<>(key, valueCrypt));
      }
    }
    // Removals and updates are collected first and applied through one editor, and only when at
    // least one exists.
    if (cacheRemove.size() > 0 || cacheUpdate.size() > 0) {
      // data changed: update prefs
      LogHelper.info(LicenseCache.class, "SLC: store: prefs changed");
      SharedPreferences.Editor editor = prefs.edit();
      // 1) removed
      for (String key : cacheRemove) {
        editor.remove(key);
      }
      // 2) updated
      for (Pair<String, String> pair : cacheUpdate) {
        editor.putString(pair.first, pair.second);
      }
      // finish: commit changes
      editor.apply();
    }
    else {
      // data not changed
      LogHelper.info(LicenseCache.class, "SLC: store: prefs not changed");
      return false;
    }
    return true;
  }

  /**
   * Rebuilds the map from every license entry in preferences that decrypts, then marks it as
   * loaded. Callers hold the cache lock; the map is replaced only after the whole scan has
   * finished.
   */
  private static void loadFromPrefs(Context context, SharedPreferences prefs) {
    HashMap<String, String> tempCache = new HashMap<>();
    Map<String, ?> allPrefs = prefs.getAll();
    for (String key : allPrefs.keySet()) {
      // skip all non LICENSE related
      if (key.startsWith("License.")) {

        String value = prefs.getString(key, null);
        if (value != null) {
          // LOAD from cached value; values that can't be decrypted are skipped
          String value2 = decryptValue(context, value);
          if (value2 != null) {
            tempCache.put(key, value2);
          }
        }
      }
    }
    // save to memory cache
    cache.clear();
    cache.putAll(tempCache);
    // The load time is set even when no entries were found, so an empty license set is not
    // reloaded on every check.
    lastLoadTime = System.currentTimeMillis();
  }

  /**
   * Sets one product's license, or removes it when license is null, in both the map and
   * preferences. Returns whether the preference entry changed: storing the same license twice
   * returns true and then false, and removing a product that was never stored returns false.
   */
  public static boolean updateLicense(Context context, String productID, String license) {
    String productName = "License." + productID;
    SharedPreferences prefs = context.getSharedPreferences("license", 0);

    //
    // [1] Update in-memory cache
    //
    synchronized (cache) {

      // check cached copy: try load if not loaded yet
      if (lastLoadTime <= 0L) {
        // Makes the map hold all stored licenses before this one entry is changed.
        loadFromPrefs(context, prefs);
        LogHelper.info(LicenseCache.class, "SLC: update: load from prefs");
      }
      else {
        LogHelper.info(LicenseCache.class, "SLC: update: cache ok");
      }

      // update cache
      if (license != null) {
        // set data
        cache.put(productName, license);
      }
      else {
        // remove data
        cache.remove(productName);
      }
    }

    // Preferences are updated outside the lock, and are compared with the decrypted stored value
    // rather than with the map.
    SharedPreferences.Editor editor = prefs.edit();
    boolean isChanged;
    String cachedLicense = decryptValue(context, prefs.getString(productName, null));
    if (license != null) {
      // set data
      if (!license.equals(cachedLicense)) {
        String encryptedLicense = encryptValue(context, license);
        editor.putString(productName, encryptedLicense);
        isChanged = true;
      }
      else {
        isChanged = false;
      }
    }
    else {
      // remove data
      editor.remove(productName);
      // Removal counts as a change only when a readable value was stored, though the remove is
      // issued either way.
      isChanged = (cachedLicense != null);
    }
    // apply writes to disk asynchronously; the return value reflects the comparison, not the
    // completed write.
    editor.apply();

    return isChanged;
  }

  /**
   * True only when the product has a non-empty license string; loads the map from preferences on
   * first use or after clearCache.
   */
  public static boolean hasLicense(Context context, String productId) {
    boolean hasLicense;
    synchronized (cache) {
      // try load if not loaded yet
      if (lastLoadTime <= 0L) {
        SharedPreferences prefs = context.getSharedPreferences("license", 0);
        loadFromPrefs(context, prefs);
        LogHelper.info(LicenseCache.class, "SLC: check: load from prefs");
      }
      else {
        LogHelper.info(LicenseCache.class, "SLC: check: cache ok");
      }
      // check for sku
      String product = "License." + productId;
      String license = cache.get(product);
      // An empty stored string counts as no license.
      hasLicense = (license != null && license.length() > 0);
    }

    return hasLicense;
  }

  /**
   * @param context context
   * @return device fingerprint
   */
  private static String deviceFingerprint(Context context) {
    String fingerprint;
    // Releases above Lollipop use the first SUPPORTED_ABIS entry, or "N/A" if the list is empty;
    // older ones use CPU_ABI. Both branches append the same other fields in the same order, each
    // followed by "|", so any change to these properties makes stored licenses unreadable.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      StringBuilder builder = new StringBuilder();
      builder.append(Build.BOARD).append("|");
      builder.append(Build.BRAND).append("|");
      String abi = (Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : "N/A";
      builder.append(abi).append("|");
      builder.append(Build.DEVICE).append("|");
      builder.append(Build.DISPLAY).append("|");
      builder.append(Build.HOST).append("|");
      builder.append(Build.ID).append("|");
      builder.append(Build.MANUFACTURER).append("|");
      builder.append(Build.MODEL).append("|");
      builder.append(Build.PRODUCT).append("|");
      builder.append(Build.TAGS).append("|");
      builder.append(Build.TYPE).append("|");
      builder.append(Build.USER).append("|");
      fingerprint = builder.toString();
    } else {
      StringBuilder builder = new StringBuilder();
      builder.append(Build.BOARD).append("|");
      builder.append(Build.BRAND).append("|");
      builder.append(Build.CPU_ABI).append("|");
      builder.append(Build.DEVICE).append("|");
      builder.append(Build.DISPLAY).append("|");
      builder.append(Build.HOST).append("|");
      builder.append(Build.ID).append("|");
      builder.append(Build.MANUFACTURER).append("|");
      builder.append(Build.MODEL).append("|");
      builder.append(Build.PRODUCT).append("|");
      builder.append(Build.TAGS).append("|");
      builder.append(Build.TYPE).append("|");
      builder.append(Build.USER).append("|");
      fingerprint = builder.toString();
    }
    // The Android ID comes last with no separator after it; a null ID appends the text "null".
    fingerprint += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    return fingerprint;
  }
}
