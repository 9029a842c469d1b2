/*
 * Turns the partner entries of a JSON config into Partner objects, one per array element, in
 * order. parsePartners walks the array and hands each object to parse. parse copies every key that
 * is present onto a fresh Partner and leaves absent ones unset. Several keys share a setter, so
 * the later check in parse wins, and the ad URL is chosen last from the secure and plain request
 * URLs.
 */
package com.elmelia.ads.mediation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PartnerParser {
  static List<Partner> parsePartners(JSONArray partners) throws JSONException {
    List<Partner> list = new ArrayList<Partner>();
    // An element that is not an object makes getJSONObject throw, so the whole list fails rather
    // than one partner being skipped.
    for (int i = 0; i < partners.length(); i++) {
      JSONObject partnerJson = partners.getJSONObject(i);
      Partner partner = parse(partnerJson);
      list.add(partner);
    }
    return list;
  }

  static Partner parse(JSONObject partnerJson) throws JSONException {
    Partner partner = new Partner();

    if (partnerJson.has("partner_id"))
      partner.setPartnerId(partnerJson.getString("partner_id"));

    if (partnerJson.has("partner_name"))
      partner.setPartnerName(partnerJson.getString("partner_name"));

    if (partnerJson.has("partner_med_cls_name"))
      partner.setPartnerMediatorClassName(partnerJson.getString("partner_med_cls_name"));

    if (partnerJson.has("yield"))
      partner.setYield(partnerJson.getString("yield"));

    // The value is read as a string and then parsed, so "3" gives 3, while "3.5" or "high" throws
    // NumberFormatException, which is not a JSONException.
    if (partnerJson.has("priority"))
      partner.setPriority(Integer.parseInt(partnerJson.getString("priority")));

    if (partnerJson.has("efficiency"))
      partner.setEfficiency(Float.parseFloat(partnerJson.getString("efficiency")));

    if (partnerJson.has("adunit_id"))
      partner.setAdUnitId(partnerJson.getString("adunit_id"));

    if (partnerJson.has("zone_id"))
      partner.setZoneId(partnerJson.getString("zone_id"));

    if (partnerJson.has("account_id"))
      partner.setAccountId(partnerJson.getString("account_id"));

    if (partnerJson.has("app_key"))
      partner.setAppKey(partnerJson.getString("app_key"));

    if (partnerJson.has("sdk_key"))
      partner.setSdkKey(partnerJson.getString("sdk_key"));

    if (partnerJson.has("ad_placement"))
      partner.setAdPlacement(partnerJson.getString("ad_placement"));

    // This overrides ad_placement when both keys are present, and placement_id below overrides
    // both.
    if (partnerJson.has("placement_name"))
      partner.setAdPlacement(partnerJson.getString("placement_name"));

    if (partnerJson.has("app_signature"))
      partner.setSdkKey(partnerJson.getString("app_signature"));

    // app_id fills both the ad unit id and the app id; a game_id below replaces only the ad unit
    // id, so {app_id:"a", game_id:"g"} gives ad unit "g" and app id "a".
    if (partnerJson.has("app_id")) {
      partner.setAdUnitId(partnerJson.getString("app_id"));
      partner.setAppId(partnerJson.getString("app_id"));
    }

    if (partnerJson.has("game_id"))
      partner.setAdUnitId(partnerJson.getString("game_id"));

    if (partnerJson.has("placement_id"))
      partner.setAdPlacement(partnerJson.getString("placement_id"));

    if (partnerJson.has("api_key"))
      partner.setApiKey(partnerJson.getString("api_key"));

    if (partnerJson.has("ad_space_name")) {
      partner.setAdSpaceName(partnerJson.getString("ad_space_name"));
    }

    if (partnerJson.has("secureadRequestURL") && partnerJson.getString("secureadRequestURL").startsWith("https://")) { // secure ad requesturl
      partner.setAdURLSecure(partnerJson.getString("secureadRequestURL"));
    }
    else if (partner.getPartnerName().equalsIgnoreCase(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
      // Without a secure URL, a Chocolate partner is marked as not secure.
      partner.setIsAdURLSecure(false);
    } else if (partnerJson.has("adRequestURL") && partnerJson.getString("adRequestURL").startsWith("https://")) { // secure ad request
      partner.setAdURLSecure(partnerJson.getString("adRequestURL"));
    }
    else {
      partner.setIsAdURLSecure(false);
    }

    return partner;
  }
}
