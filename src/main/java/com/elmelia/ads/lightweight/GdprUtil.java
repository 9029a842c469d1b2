/*
 * Decides whether GDPR applies and which consent string to send, and turns both into URL
 * parameters. isGdpr checks the IAB "IABConsent_SubjectToGDPR" preference first, then the flag
 * stored by setGdpr, then the device locale's country. getConsentString prefers the IAB consent
 * string over the one stored by setGdpr. Both results are cached in static fields for the process,
 * and setGdpr resets the caches so later reads consult the preferences again.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/** Utility functions related to GDPR. */
public final class GdprUtil {

  /**
   * These are the 28 country codes compared with the locale's country, in the upper-case form that
   * Locale.getCountry returns.
   */
  private static Set<String> euCountryCodes = new HashSet<>(28);

  static {
    euCountryCodes.add("GB");
    euCountryCodes.add("DE");
    euCountryCodes.add("PL");
    euCountryCodes.add("FR");
    euCountryCodes.add("IT");
    euCountryCodes.add("ES");
    euCountryCodes.add("RO");
    euCountryCodes.add("SE");
    euCountryCodes.add("BG");
    euCountryCodes.add("NL");
    euCountryCodes.add("GR");
    euCountryCodes.add("HR");
    euCountryCodes.add("IE");
    euCountryCodes.add("CZ");
    euCountryCodes.add("AT");
    euCountryCodes.add("HU");
    euCountryCodes.add("FI");
    euCountryCodes.add("DK");
    euCountryCodes.add("BE");
    euCountryCodes.add("PT");
    euCountryCodes.add("MT");
    euCountryCodes.add("CY");
    euCountryCodes.add("LT");
    euCountryCodes.add("SK");
    euCountryCodes.add("SI");
    euCountryCodes.add("EE");
    euCountryCodes.add("LV");
    euCountryCodes.add("LU");
  }

  private static boolean isGdprRegion(Context context) {

    String countryIso = null;

    try {
      if (Build.VERSION.SDK_INT >= 24) {
        // On API 24 and above, only the first locale of the list is checked.
        countryIso = context.getResources().getConfiguration().getLocales().get(0).getCountry();
      } else {
        countryIso = context.getResources().getConfiguration().locale.getCountry();
      }

      return euCountryCodes.contains(countryIso);
    } catch (Exception e) {
      // Any failure while reading the locale counts as being outside the region.
      ElmeliaLogger.e("GDPRUtil", "isGDPRRegion() failed", e);
    }

    return false;
  }

  /** Save the GDPR flag and, if GDPR applies, the consent string in shared preferences. */
  public static void setGdpr(Context context, boolean subjectToGDPR, String iabConstentString) {
    // The next reads see the new values.
    gdprCache = null;
    // The sentinel marks the consent cache as not loaded; null is a real cached result meaning no
    // string was found.
    consentCache = "cannot_be_this";
    try {
      PreferenceManager.getDefaultSharedPreferences(context)
          .edit()
          .putBoolean("com.elmelia.ads.lw.GDPRApplicable", subjectToGDPR)
          .apply();
      // When GDPR does not apply, a previously stored consent string is left in place, not
      // removed.
      if (subjectToGDPR) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("com.elmelia.ads.lw.IABConsentString", iabConstentString)
            .apply();
      }
    } catch (Exception e) {
      ElmeliaLogger.e(
          "GDPRUtil",
          "setGDPR failed.  context: " + context + " iabConstentString: " + iabConstentString,
          e);
    }
  }

  /** Set on the first isGdpr call and cleared by setGdpr. */
  private static Boolean gdprCache = null;

  /**
   * Check whether GDPR is applicable or not, value will be stored as static, so no need to worry
   * about caching
   */
  public static boolean isGdpr(Context context) {
    if (gdprCache != null) {
      return gdprCache.booleanValue();
    }
    SharedPreferences pref =
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    // While this IAB key exists, the flag saved by setGdpr is never consulted.
    if (pref.contains("IABConsent_SubjectToGDPR")) {
      try {
        String gdprSwitch = pref.getString("IABConsent_SubjectToGDPR", null);
        // Appending "" turns a null value into "null", which compares false. Surrounding spaces
        // are trimmed, so " 1 " gives true and "0" gives false. A non-string stored value throws,
        // is logged, and the next source is tried.
        gdprCache = ((gdprSwitch + "").trim().equals("1"));
        return gdprCache;
      } catch (Exception e1) {
        ElmeliaLogger.e("GDPRUtil", "isGDPR() failed(a), but continue: " + e1 + "");
      }
    }
    // Use local GDPR regulation flag then.
    if (pref.contains("com.elmelia.ads.lw.GDPRApplicable")) {
      try {
        gdprCache = (pref.getBoolean("com.elmelia.ads.lw.GDPRApplicable", false));
        return gdprCache;
      } catch (Exception e1) {
        ElmeliaLogger.e("GDPRUtil", "isGDPR() failed(b), but continue: " + e1 + "");
      }
    }

    // Fall back to the device locale's country.
    gdprCache = isGdprRegion(context);
    return gdprCache;
  }

  private static String consentCache = "cannot_be_this";

  /** Read locally stored GDPR consent string. */
  public static String getConsentString(Context context) {
    // Only the sentinel triggers a lookup; a cached string or a cached null is returned as is.
    if (consentCache == null || !consentCache.equals("cannot_be_this")) {
      return consentCache;
    }
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    if (pref.contains("IABConsent_ConsentString")) {
      try {
        consentCache = pref.getString("IABConsent_ConsentString", null);
        return consentCache;
      } catch (Exception e1) {
        ElmeliaLogger.e("GDPRUtil", "getGDPRConsentString() failed(a), but continue: " + e1 + "");
      }
    }
    if (pref.contains("com.elmelia.ads.lw.IABConsentString")) {
      try {
        consentCache = pref.getString("com.elmelia.ads.lw.IABConsentString", null);
        return consentCache;
      } catch (Exception e1) {
        ElmeliaLogger.e("GDPRUtil", "getGDPRConsentString() failed(b), but continue: " + e1 + "");
      }
    }

    // Caching null stops further preference reads until setGdpr resets the cache.
    consentCache = null;
    return consentCache;
  }

  /** Get GDPR url parameter based on the regulation info. */
  static String getGdprUrlParams(Context context) {
    String url = "";

    try {
      // For example, GDPR applying with consent "ABC" gives "&gdpr=1&consent=ABC". Without a
      // consent string it gives "&gdpr=1", and otherwise "&gdpr=0". Any exception yields an empty
      // string.
      if (isGdpr(context)) {

        if (getConsentString(context) != null) {
          url = "&gdpr=1&consent=" + getConsentString(context);
        } else {
          url = "&gdpr=1";
        }
      } else {
        url = "&gdpr=0";
      }
    } catch (Exception e) {
      ElmeliaLogger.e("GDPRUtil", "getGDPRUrlParams() failed", e);
      url = "";
    }

    return url;
  }
}
