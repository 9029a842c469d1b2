/*
 * Builds a Mediator for a Partner. The CHOCOLATE partner is built directly, and every other
 * partner is built by reflection from a mediator class name. Class names come from the partner or,
 * failing that, from the built-in table keyed by partner name. Each name's constructor is looked
 * up once and cached in a static map, failures included. Any exception during creation is logged
 * and yields null.
 */
package com.elmelia.ads.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

class MediatorFactory {
    private static Map<String, String> mediatorClassNames = new HashMap<>(20);
    private static Map<String, Map.Entry<String, Constructor<?>>> mediatorConstructors = new HashMap<>(20);

    static {
        mediatorClassNames.put("mopub", "MoPubMediator");
        mediatorClassNames.put("inmobi", "InMobiMediator");
        mediatorClassNames.put("vungle", "VungleMediator");
        mediatorClassNames.put("google", "GoogleMediator");
        mediatorClassNames.put("googleadmob", "GoogleMediator");
        mediatorClassNames.put("facebook", "FacebookMediator");
        mediatorClassNames.put("adcolony", "AdColonyMediator");
        mediatorClassNames.put("yahoo", "YahooMediator");
        mediatorClassNames.put("applovin", "AppLovinMediator");
        mediatorClassNames.put("unity", "UnityAdsMediator");
        mediatorClassNames.put("tapjoy", "TapjoyMediator");
    }

    static Mediator createMediator(Partner partner, Context context) {
        String partnerName = partner.getPartnerName();
        if (TextUtils.isEmpty(partnerName))
            return null;
        Mediator mediator = null;
        try {
            // The CHOCOLATE name is compared ignoring case, but the table lookup below is
            // case-sensitive.
            if (partnerName.equalsIgnoreCase(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
                mediator = new ElmeliaAdMediator(partner, context);
            }
            else {
                // no mediator class name given: take the built-in one for the partner name
                if (TextUtils.isEmpty(partner.getPartnerMediatorClassName()))
                    partner.setPartnerMediatorClassName("" + mediatorClassNames.get(partner.getPartnerName()));
                Map.Entry<String, Constructor<?>> entry = mediatorConstructors.get(partner.getPartnerMediatorClassName());
                if (entry == null) {
                    Constructor<?> constructor = findConstructor(partner.getPartnerMediatorClassName());
                    entry = createConstructorEntry(partner.getPartnerMediatorClassName(), constructor);
                    // The entry is cached even when its constructor is null, so a class that
                    // failed to load is not looked up again for that name.
                    mediatorConstructors.put(entry.getKey(), entry);
                }
                //if we have mediator call constructor
                if (entry.getValue() != null) {
                    // The class must have a (Partner, Context) constructor returning a Mediator. A
                    // wrong type throws ClassCastException, which the catch below turns into null.
                    mediator = (Mediator) entry.getValue().newInstance(partner, context);
                }
            }
        } catch (Throwable th) {
            ElmeliaLogger.w("MediationPartnerFactoryUtil", "getMediationPartner() failed to instantiate mediator.  Partner name: " + partnerName + " error: " + th);
        }
        if (mediator!=null) {
            ElmeliaLogger.w("MediationPartnerFactoryUtil", "Mediator Name : " + partner.getPartnerMediatorClassName() +" "+ MediatorUtils.getPartnerName(mediator));
        }
        return mediator;
    }

    /**
     * Looks up the (Partner, Context) constructor of a mediator class in this package by reflection.
     */
    @SuppressLint("LongLogTag")
    private static Constructor<?> findConstructor(String partnerMediationClassName) {
        try {
            ElmeliaLogger.v("MediationPartnerFactoryUtil", "partnerMediationClassName in get constructor.." + partnerMediationClassName);
            if (TextUtils.isEmpty(partnerMediationClassName)) {
                return null;
            }
            // Names are resolved under com.elmelia.ads.lw. For example, "MoPubMediator" loads
            // com.elmelia.ads.lw.MoPubMediator.
            Class<?> mediationPartnerClass = Class.forName("com.elmelia.ads.lw." + partnerMediationClassName);
            Constructor<?> constructor = mediationPartnerClass.getDeclaredConstructor(Partner.class, Context.class);
            // This allows a non-public constructor to be invoked by newInstance.
            constructor.setAccessible(true);
            return constructor;
        } catch (Exception ex) {
            ElmeliaLogger.e("MediationPartnerFactoryUtil", "Exception : " + partnerMediationClassName + " not found : " + ex);
        }
        return null;
    }

    private static Map.Entry<String, Constructor<?>> createConstructorEntry(final String partnerMediationClassName, final Constructor<?> constructor) {
        // This entry is fixed: setValue returns null and changes nothing.
        return new Map.Entry<String, Constructor<?>>() {

            @Override
            public String getKey() {
                return partnerMediationClassName;
            }

            @Override
            public Constructor<?> getValue() {
                return constructor;
            }

            @Override
            public Constructor<?> setValue(Constructor<?> object) {
                return null;
            }
        };
    }


}
