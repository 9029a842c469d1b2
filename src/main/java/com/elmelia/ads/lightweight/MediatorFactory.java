/*
 * Builds Mediator objects for ad partners. Chocolate partners get an ElmeliaMediator directly;
 * other partners are built by reflection from a class under com.elmelia.ads.lw named by the
 * partner's source tag. An empty tag is first filled in from the name table. Each tag's
 * constructor, or null when lookup fails, is cached in a static map, so resolution runs once per
 * tag. Any failure is logged and gives a null result.
 */
package com.elmelia.ads.lightweight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

class MediatorFactory {

	/**
	 * Keys are matched case-sensitively at the lookup below. Values are simple class names
	 * resolved under com.elmelia.ads.lw, and "google" and "googleadmob" share one class.
	 */
	private static Map<String, String> mediatorNames = new HashMap<String,String>(20);
  static {
		mediatorNames.put("baidu", "BaiduMediator");
		mediatorNames.put("mopub", "MoPubMediator");
		mediatorNames.put("inmobi", "InMobiMediator");
		mediatorNames.put("vungle", "VungleMediator");
		mediatorNames.put("google", "GoogleMediator");
		mediatorNames.put("googleadmob", "GoogleMediator");
		mediatorNames.put("facebook", "FacebookMediator");
		mediatorNames.put("adcolony", "AdColonyMediator");
		mediatorNames.put("yahoo", "YahooMediator");
		mediatorNames.put("applovin", "AppLovinMediator");
		mediatorNames.put("chartboost", "ChartboostMediator");
		mediatorNames.put("unity", "UnityAdsMediator");
		mediatorNames.put("tapjoy", "TapjoyMediator");
	}
	/**
	 * Keyed by source tag. An entry holding a null constructor records a failed lookup, so a
	 * failing tag is not retried.
	 */
	private static Map<String, Map.Entry<String, java.lang.reflect.Constructor<?>>> mediatorCache
			= new HashMap<String, Map.Entry<String, java.lang.reflect.Constructor<?>>>(20);

	static Mediator createMediator(Partner partner, Context context) {
		Mediator mediator = null;
		String partnerName = partner.getPartnerName();
		// A null or empty name returns null before any lookup or logging.
		if (TextUtils.isEmpty(partnerName))
			return null;

		try {
			// This comparison ignores case, unlike the case-sensitive name table.
			if (partnerName.equalsIgnoreCase(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
				mediator = new ElmeliaMediator(partner, context);
			} else {
				if (TextUtils.isEmpty(partner.getSourceTag())) {// For backward compatibility.
					// Writes the tag back onto the partner. For example, "mopub" becomes
					// "MoPubMediator", which resolves to com.elmelia.ads.lw.MoPubMediator. An
					// unlisted name gives the tag "null", whose lookup fails and is cached as
					// empty.
					partner.setSourceTag(mediatorNames.get(partner.getPartnerName()) + "");
				}

				Map.Entry<String, Constructor<?>> cacheEntry = mediatorCache.get(partner.getSourceTag());
				if (cacheEntry == null) {
					java.lang.reflect.Constructor<?> constructor = findConstructor(partner.getSourceTag());
					cacheEntry = createCacheEntry(partner.getSourceTag(), constructor);
					// The entry's key is the same source tag used for the lookup above.
					mediatorCache.put(cacheEntry.getKey(), cacheEntry);
				}
				// newInstance passes partner and context to match the two-argument constructor
				// found by findConstructor. A cached null constructor leaves mediator null.
				if(cacheEntry.getValue() != null)
					mediator = (Mediator) cacheEntry.getValue().newInstance(partner, context);
			}

		} catch (Throwable throwable) {
			// Catching Throwable means class-loading errors and exceptions from the constructor
			// also end in a null return rather than propagating.
			ElmeliaLogger.w("MediationPartnerFactoryUtil",
					"getMediationPartner() failed to instantiate mediator.  Partner name: "
							+ partnerName
							+ " error: "
							+ throwable);
		}
		if (mediator != null)
			ElmeliaLogger.w("MediationPartnerFactoryUtil", "Mediator Name : "+ partner.getSourceTag() +" "+MediatorUtils.partnerNameOf(mediator));
		return mediator;

	}


	@SuppressLint("LongLogTag")
	private static Constructor<?> findConstructor(String partnerMediationClassName) {
		Constructor<?> constructor = null;
		try {
			ElmeliaLogger.v("MediationPartnerFactoryUtil", "partnerMediationClassName in get constructor.." + partnerMediationClassName);
			// An empty tag returns null without calling Class.forName.
			if (TextUtils.isEmpty(partnerMediationClassName))
				return null;

			String mediationPartnerClassName = ("com.elmelia.ads.lw." + partnerMediationClassName);
			Class<?> clazz = Class.forName(mediationPartnerClassName);
			// The class must declare a (Partner, Context) constructor. setAccessible allows a
			// non-public one to be used.
			constructor = clazz.getDeclaredConstructor(new Class[]{Partner.class, Context.class});
			constructor.setAccessible(true);
		} catch (Exception ex) {
			// A missing class or constructor ends here with a null return, which the caller then
			// caches for this tag.
			ElmeliaLogger.e("MediationPartnerFactoryUtil", "Exception : " + partnerMediationClassName + " not found : " + ex);
		}
		return constructor;
	}

	private static Map.Entry<String, java.lang.reflect.Constructor<?>> createCacheEntry(
			final String name, final java.lang.reflect.Constructor<?> constructor) {

		// Read-only entry: setValue delegates to replaceValue, which returns null without storing
		// anything, so a cached constructor cannot be replaced through the entry.
		return new Map.Entry<String, java.lang.reflect.Constructor<?>>() {
			public String key() {
				return name;
			}

			public java.lang.reflect.Constructor<?> value() {
				return constructor;
			}

			public java.lang.reflect.Constructor<?> replaceValue(java.lang.reflect.Constructor<?> value) {
				// Caches are immutable
				return null;
			}

			@Override
			public java.lang.reflect.Constructor<?> setValue(java.lang.reflect.Constructor<?> value) {
				return this.replaceValue(value);
			}

			@Override
			public java.lang.reflect.Constructor<?> getValue() {
				return this.value();
			}

			@Override
			public String getKey() {
				return this.key();
			}
		};
	}
}
