/*
 * Parses a plist-style XML stream of dict, key, string, integer and array tags into nested
 * HashMaps kept in the static mPlistHashMap, then serves typed lookups from it. initialize passes
 * a non-null stream to parse. parse tracks parent dicts on a stack and publishes the root through
 * createPropertyList only when the closing plist tag is reached. Every getter goes through
 * getConfigurationObject, which resolves dotted keys by walking the nested maps.
 */
package com.elmelia.ads.lw;

import android.annotation.SuppressLint;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LVDOAppResolverData {

	static HashMap<String, Object> mPlistHashMap;

	public static void initialize(InputStream input)
			throws XmlPullParserException, IOException {

		if (input != null) {
			LVDOAppResolverData.parse(input);
		}
	}

	// get a configuration value from the resolver data
	// a config item matching keyName can take the format of category.keyName
	// if a category prefix is present, the system searches
	// starting from that category
	static synchronized String getConfiguration(String keyName) {
		return (String) LVDOAppResolverData.getConfigurationObject(keyName);
	}

	static synchronized HashMap<String, Object> getHashConfiguration(
			String keyName) {
		Object obj = LVDOAppResolverData.getConfigurationObject(keyName);
		HashMap<String, Object> hashmap = null;
		if (obj instanceof HashMap) {
			hashmap = (HashMap<String, Object>) obj;
		}
		return hashmap;
	}

	/**
	 * A parsed array arrives as an ArrayList and is copied into a String[]; anything else goes
	 * through the String[] cast, so a missing key yields null.
	 */
	static synchronized String[] getArrayConfiguration(String keyName) {
		Object obj = LVDOAppResolverData.getConfigurationObject(keyName);
		if (obj instanceof ArrayList) {
			ArrayList<?> list = (ArrayList<?>) obj;
			return list.toArray(new String[list.size()]);
		}
		return (String[]) obj;
	}

	static synchronized String getConfigurationWithDefault(String keyName,
			String defaultValue) {
		String result = LVDOAppResolverData.getConfiguration(keyName);
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * A missing key gives null, which getConfigurationIntegerWithDefault then replaces with its
	 * default; a value of another type fails the cast, is logged and becomes 0 instead of the
	 * default.
	 */
	static synchronized Integer getConfigurationInteger(String keyName) {
		try {
			return (Integer) LVDOAppResolverData.getConfigurationObject(keyName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	static synchronized Integer getConfigurationIntegerWithDefault(
			String keyName, Integer defaultValue) {
		Integer result = LVDOAppResolverData.getConfigurationInteger(keyName);
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}

	@SuppressLint("UseValueOf")
	static void parse(InputStream input) throws XmlPullParserException,
			IOException {

		XmlPullParser parser;
		parser = Xml.newPullParser();
		parser.setInput(input, null);
		int parserEvent = parser.getEventType();
		int arrayTagDepth = 0;
		String key = null;
		String value = null;
		String text = null;
		Stack<HashMap<String, Object>> dictStack = new Stack<HashMap<String, Object>>();
		HashMap<String, Object> currentDict = null;
		boolean parseArray = false;
		ArrayList<Object> array = null;
		boolean done = false;
		HashMap<String, Object> rootDict = new HashMap<String, Object>();

		while (parserEvent != XmlPullParser.END_DOCUMENT && !done) {
			switch (parserEvent) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				text = parser.getName();

				if (text.equalsIgnoreCase("dict")) {
					// The first dict, met before any key has been read, becomes the root and is
					// emptied; later dicts are added to the open array or stored under the last
					// key read.
					if (key == null) {
						currentDict = rootDict;
						currentDict.clear();
					} else {
						if (parseArray == true) {
							HashMap<String, Object> newDict = new HashMap<String, Object>();
							array.add(newDict);
							dictStack.push(currentDict);
							currentDict = newDict;
						} else {
							HashMap<String, Object> newDict = new HashMap<String, Object>();
							currentDict.put(key, newDict);
							dictStack.push(currentDict);
							currentDict = newDict;
						}
					}
				} else if (text.equalsIgnoreCase("key")) {
					key = parser.nextText();
					if (key.equalsIgnoreCase("error")) {
						done = false;
					}

				} else if (text.equalsIgnoreCase("integer")) {
					value = parser.nextText();
					currentDict.put(key, new Integer(value));
				} else if (text.equalsIgnoreCase("string")) {
					value = parser.nextText();

					// Only strings one level below the array tag are elements: with the array at
					// depth 4, a string at depth 5 is added to it, while one at depth 6 inside a
					// dict of that array goes into currentDict.
					if (parseArray == true
							&& parser.getDepth() == arrayTagDepth + 1) {
						array.add(value);
					} else {
						currentDict.put(key, value);
					}

				} else if (text.equalsIgnoreCase("array")) {
					parseArray = true;
					array = new ArrayList<Object>();
					currentDict.put(key, array);
					arrayTagDepth = parser.getDepth();
				}
				break;
			case XmlPullParser.END_TAG:
				text = parser.getName();

				if (text.equalsIgnoreCase("dict")) {
					if (!dictStack.empty())
						currentDict = dictStack.pop();
				} else if (text.equalsIgnoreCase("array")) {
					parseArray = false;
					array = null;
				} else if (text.equalsIgnoreCase("plist")) {
					done = true;
				}
				break;
			}
			parserEvent = parser.next();
		}
		// Only a stream that reached the closing plist tag replaces the configuration; one that
		// ends without it leaves mPlistHashMap null.
		if (done == true)
			LVDOAppResolverData.createPropertyList(rootDict);
		else {
			rootDict.clear();
			mPlistHashMap = null;

		}

	}

	/**
	 * With no existing map the root is copied in as the top level; if one already exists, the
	 * whole root is stored under the key "dict", so its entries would then need the "dict."
	 * prefix.
	 */
	static synchronized void createPropertyList(HashMap<String, Object> inDict) {
		if (mPlistHashMap != null) {
			mPlistHashMap.put("dict", inDict);
		} else {
			mPlistHashMap = new HashMap<String, Object>(inDict);
		}
	}

	static Object getConfigurationObject(String keyName) {
		// For "embededBrowserSettings.text" the walk fetches the map under
		// "embededBrowserSettings", then its "text" entry. It returns the first value that is not
		// a map, even a null, or the last map if every token resolves to one. A key without a dot
		// is read only from the top level.
		String tokens[] = keyName.split("\\.");

		if (tokens.length > 1 && mPlistHashMap != null) {
			HashMap<String, Object> currentDict = mPlistHashMap;
			Object obj;
			for (int k = 0; k < tokens.length; ++k) {
				obj = currentDict.get(tokens[k]);
				if (obj instanceof HashMap) {
					currentDict = (HashMap<String, Object>) obj;
				} else {
					return obj;
				}
			}
			return currentDict;
		}
		if (mPlistHashMap != null)
			return mPlistHashMap.get(keyName);
		return null;
	}

	/**
	 * Both overloads create the map on first use, so values can be set without any parse.
	 */
	synchronized static void setPropertyValueForKey(String key, String value) {
		if (mPlistHashMap == null)
			mPlistHashMap = new HashMap<String, Object>();
		mPlistHashMap.put(key, value);
	}

	synchronized static void setPropertyValueForKey(String key, Object value) {
		if (mPlistHashMap == null)
			mPlistHashMap = new HashMap<String, Object>();
		mPlistHashMap.put(key, value);
	}

}
