/*
 * Collects optional ad-targeting data through setters, most of which return the request so calls
 * can be chained, and turns it into a JSON object in getTargetParams. The add methods create the
 * keyword and test-device sets on first use, while the set setters keep the caller's set itself.
 * isTestDevice matches the ID from LVDOAdUtil.getDeviceId against the test-device set. setBirthday
 * stores a copy of the given date, and null clears it.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LVDOAdRequest {
    public static final String TEST_EMULATOR = "emulator";

    /**
     * Used as the tag for the log line written by getTargetParams.
     */
    private static String LOG_TAG = LVDOAdRequest.class.getSimpleName();

    /**
     * Free-form strings sent unchanged under the "age" and "maritalStatus" keys, and left out of
     * the JSON when null.
     */
    private String age;
    private String maritalStatus;

    private Location location;
    private Set<String> keywords;
    private Set<String> testDevices;
    private LVDOGender gender;
    private Date birthday;

    /**
     * Declare the gender of the target audience for this ad.
     */
    public enum LVDOGender {
        MALE("MALE"),
        FEMALE("FEMALE"),
        UNKNOWN("UNKNOWN");
        
        /**
         * Each constant passes its own name here, so the "sex" value is a string such as "MALE".
         */
        private String name;
        
        private LVDOGender(String name) {
        	this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
    
    /**
     * Populate the optional targeting params for the ad
     */
    
    public String getAge() {
		return age;
	}
	/**
	 * Returns void, unlike the other setters, so it cannot be used in a call chain.
	 */
	public void setAge(String age) {
		this.age = age;
	}
	public String getMaritalStatus() {
		return maritalStatus;
	}
	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

    /**
     * Error codes for why an ad request may have failed.
     */
    public enum LVDOErrorCode {
        INVALID_REQUEST("Invalid Ad request. Check your API Key is valid or not."), 
        NO_FILL("Ad request successful, but no ad returned due to lack of ad inventory."), 
        NETWORK_ERROR("A network error occurred."), 
        INTERNAL_ERROR("There was an internal error.");
        
        private LVDOErrorCode(String desc) {
        	this.description = desc;
        }
        
        private String description;

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Specify a set of keywords related to the content of your application.
     */
    public Set<String> getKeywords() {
        return keywords;
    }

    /**
     * The given set is kept, not copied, so later addKeyword or addKeywords calls write into the
     * caller's set.
     */
    public LVDOAdRequest setKeywords(Set<String> keywords) {
        this.keywords = keywords;
        return this;
    }

    /**
     * Being a set, duplicate keywords collapse into one, and a HashSet gives no fixed order to the
     * JSON array built later.
     */
    public LVDOAdRequest addKeyword(String keyword) {
        if (keywords == null) keywords = new HashSet<String>();
        keywords.add(keyword);
        return this;
    }

    public LVDOAdRequest addKeywords(Set<String> keywords) {
        // A null argument is ignored and does not clear the keywords already held.
        if (keywords == null) return this;
        if (this.keywords == null) this.keywords = new HashSet<String>();
        this.keywords.addAll(keywords);
        return this;
    }


    public Set<String> getTestDevices() {
        return testDevices;
    }

    public LVDOAdRequest setTestDevices(Set<String> testDevices) {
        this.testDevices = testDevices;
        return this;
    }

    public LVDOAdRequest addTestDevice(String testDevice) {
        if (testDevices == null) testDevices = new HashSet<String>();
        testDevices.add(testDevice);
        return this;
    }

    /**
     * Returns false when no test devices were set or no device ID is available; otherwise it needs
     * an exact string match.
     */
    public boolean isTestDevice(Context context) {
        if (testDevices == null) return false;
        final String deviceId = LVDOAdUtil.getDeviceId(context);
        if (deviceId == null) return false;
        return testDevices.contains(deviceId);
    }

    /**
     * Location of the current user, used to serve location-based ads.
     * Location requires at least latitude and longitude 
     */
    public Location getLocation() {
        return location;
    }

    public LVDOAdRequest setLocation(Location location) {
        this.location = location;
        return this;
    }

    /**
     * Indicate the gender of the current user will be used to determine the
     * optimal ad to serve.
     */
    public LVDOGender getGender() {
        return gender;
    }

    public LVDOAdRequest setGender(LVDOGender gender) {
        this.gender = gender;
        return this;
    }

    /**
     * Indicate the Birthday of the current user will be used to determine the
     * optimal ad to serve.
     */
    public Date getBirthday() {
        return birthday;
    }

    public LVDOAdRequest setBirthday(Date birthday) {
        if (birthday == null) {
            this.birthday = null;
        } else {
            // clone the birthday just so we don't have hold onto a birthday object owned by someone else
            this.birthday = new Date(birthday.getTime());
        }
        return this;
    }

    public LVDOAdRequest setBirthday(Calendar calendar) {
        if (calendar == null) {
            this.birthday = null;
        } else {
            // Goes through the Date overload, so the copy is made there.
            setBirthday(calendar.getTime());
        }
        return this;
    }

    /**
     * Clears the Birthday that was previously set.
     */
    public LVDOAdRequest clearBirthday() {
        this.birthday = null;
        return this;
    }


    /**
     * Adds a key only for fields that are not null. If a JSONException is thrown, the object is
     * still returned with the keys that were added before the failure.
     */
    protected JSONObject getTargetParams() {
        String targetParamStr = "";
        JSONObject targetParams = new JSONObject();
        try {
            if (getGender() != null) {
                targetParams.put("sex", getGender().toString());
            }

            if (getBirthday() != null) {
                // The English locale keeps the digits ASCII, and the day follows the formatter's
                // default time zone; a date at noon on 5 March 2001 local time gives "2001-03-05".
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                final String dateOfBirth = dateFormat.format(getBirthday());
                targetParams.put("birthday", dateOfBirth);
            }

            if (getLocation() != null) {
                // Joins latitude and longitude with a slash, for example 40.5 and -73.25 become
                // "40.5/-73.25".
                String latLong = getLocation().getLatitude() + "/" + getLocation().getLongitude();
                targetParams.put("latlong", latLong);
            }

            if (getKeywords() != null) {
                // An empty keyword set still produces the key, with the value [].
                JSONArray keywordArray = new JSONArray();
                for (String keyword : getKeywords()) {
                    keywordArray.put(keyword);
                }
                targetParams.put("keywords", keywordArray);
            }


            if (getTestDevices() != null) {
                // Builds a comma-separated string with no spaces, so {"a","b"} becomes "a,b" in
                // the set's iteration order. The first device is stored as is, and a comma comes
                // before each device after it.
                String joinedDevices = "";
                for (String device : getTestDevices()) {
                    if (joinedDevices.equals("")) {
                        joinedDevices = device;
                    } else {
                        joinedDevices += "," + device;
                    }
                }
                targetParams.put("test_devices", joinedDevices);
            }

            if (getAge() != null) {
                targetParams.put("age", getAge());
            }

            if (getMaritalStatus() != null) {
                targetParams.put("maritalStatus", getMaritalStatus());
            }

            // If an exception is thrown before this point, targetParamStr stays empty and the log
            // line shows nothing after the arrow.
            targetParamStr = targetParams.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LVDOAdUtil.log(LOG_TAG, "AdRequest: target params =>" + targetParamStr);

        return targetParams;

    }

}
