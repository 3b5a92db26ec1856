/*
 * Independent static helpers: MD5 hex hashing, checks of numbers, phone numbers and e-mail
 * addresses, small view builders, JSON conversion into sorted maps or RealtyObject lists, server
 * error reporting through EMLSRequest, duration formatting and diagnostic logging. The only shared
 * state is RU_SYMBOLS, which the static initializer fills once when the class loads.
 */
package com.welrovex.terminal.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.terminal.R;
import com.welrovex.terminal.holder.Attribute;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.RequestExecutor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unfortunately, this class does not have a clear
 * functional purpose. Collection of disparate utilities
 */
public class Utils {
	/**
	 * Uses the default locale's symbols with the month names replaced by the Russian ones below,
	 * so a date format built with it and a "d MMMM" pattern prints, for example, "5 марта". Other
	 * fields, such as weekdays, keep their default-locale values.
	 */
	public static final DateFormatSymbols RU_SYMBOLS = new DateFormatSymbols();
	
	private static final String[] RU_MONTHS =
		{ "января", "февраля", "марта", "апреля",
		"мая", "июня", "июля", "августа", "сентября",
		"октября", "ноября", "декабря" };

	static
	{
		// Runs once at class initialization, before any code can read RU_SYMBOLS.
		RU_SYMBOLS.setMonths(RU_MONTHS);
	}

	/**
	 * Generates MD5 hash of a string.
	 */
	public static String generateMd5(String data) {
		String hashtext;
		try {
			// The input is hashed with the platform default charset, so non-ASCII text depends on
			// it. A null input throws before the catch is reached.
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
		    m.update(data.getBytes());
		    byte[] digest = m.digest();
		    // Signum 1 reads the digest as a positive number. toString(16) drops leading zero
		    // digits, so a digest starting with byte 0x0a gives 31 hex characters and the loop
		    // below prepends one "0".
		    BigInteger bigInt = new BigInteger(1,digest);
		    hashtext = bigInt.toString(16);
		    // Now we need to zero pad it if you actually want the full 32 chars.
		    while(hashtext.length() < 32 ){
		      hashtext = "0" + hashtext;
		    }
		} catch (NoSuchAlgorithmException e) {
			hashtext = "";
		}
	    return  hashtext;
	}
	
	/**
	 * Determines if a string is a number
	 */
	public static boolean isInt(String value) {
		boolean result;
		try {
			// Only values inside the int range pass: "2147483647" is true and "2147483648" is
			// false. A leading sign is accepted, and null also ends in the catch, so it gives
			// false.
			Integer.parseInt(value);
			result = true;
		} catch (NumberFormatException e) {
			result = false;
		}
		return result;
	}

    /**
     * Validates the phone: 10 digits starting with 9.
     */
    public static boolean checkNumber(String number) {
        boolean result;
        // A null number throws here. Example: "9123456789" passes. "912345678a" fails in
        // Long.valueOf. "8123456789" fails on the first digit.
        if(number.length() != 10 || number.charAt(0) != '9') {
            result = false;
        } else {
            try {
                Long.valueOf(number);
                result = true;
            } catch (NumberFormatException e) {
                result = false;
            }
        }
        return result;
    }

	/**
	 * Validates the e-mail address.
	 */
	public static boolean checkEmail(String email) {
		Pattern pattern = Pattern.compile("^[A-Za-z0-9.%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}"); 
        Matcher matcher = pattern.matcher(email); 
        return matcher.matches();
	}

    /**
     * Creates space
     */
    public static View getEmptyView(Context context, int height) {
        // With a null parent, the layout root's own layout_* attributes are not applied until the
        // view is added to a container.
        return LayoutInflater.from(context).inflate(R.layout.view_footer_header, null);
    }

	/**
	 * Builds a horizontal dividing line in the list object.
	 */
	public static View createDividerLine(Context context) {
		ImageView line = new ImageView(context);
		// The line spans the full width, is 1 pixel high and has m_default margins on every side.
		// These LinearLayout params assume a LinearLayout parent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		int m_default = (int)context.getResources().getDimension(R.dimen.m_default);
		params.setMargins(m_default, m_default, m_default, m_default);
		line.setLayoutParams(params);
		line.setBackgroundColor(context.getResources().getColor(R.color.bg_head));
		return line;
	}

    /**
     * isCustom picks the keys that get a renamed pair from getNewPair. override says whether the
     * original key is then left out of the map.
     */
    public interface ConversionRule {
        boolean isCustom(String key);
        Attribute getNewPair(String key, String value);
        boolean override(String key);
    }

    /**
     * Переносит данные с JSON объекта в Map коллекцию
     */
    public static Map<String, String> jsonToMap(JSONObject json, ConversionRule... rules) {
        // Only the first rule is used, and any others are ignored. The TreeMap keeps keys sorted.
        // Example: for a custom key "price", the map gets the new pair, and it also gets "price"
        // unless override("price") is true. A later put with the same name overwrites an earlier
        // one.
        ConversionRule rule = (rules != null && rules.length > 0) ? rules[0] : null;
        Map<String, String> map = new TreeMap<String, String>();
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            String value = json.optString(key);
            if(rule != null && rule.isCustom(key)) {
                Attribute newPair = rule.getNewPair(key, value);
                map.put(newPair.getName(), newPair.getValue());
                if(rule.override(key)) {
                    continue;
                }
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Reports an error to the server, or only logs it if reporting is off
     */
    public static void reportError(final String url, final String query, final String message) {
        Easy.logI("Error reporting (" + url + ")");
        // When the "error_reporting" flag is off, the error is only logged. Otherwise it is POSTed
        // to the log endpoint with an empty callback, so the response is ignored.
        if(!Registry.optB("error_reporting")) {
            Easy.logE("Test reporting. query:", query, "message:", message);
        } else {
            EMLSRequest request = new EMLSRequest("v1.1/log/", "POST");
            request.addPostParams("url", url);
            request.addPostParams("query", query);
            request.addPostParams("message", message);
            request.execute(RequestExecutor.Callback.empty());
        }
    }

	/**
	 * Transfers data from the bundle to the query
	 */
	public static void addParamsToRequest(EMLSRequest request, Bundle data, String... params) {
		for (String param : params) {
			// Parameters missing from the bundle give null and are skipped, so the request never
			// gets empty entries for them.
			String val = data.getString(param);
			if (val != null) {
				request.addParams(param, val);
			}
		}
	}

    public static String timeString(long millis) {
        String result;
        // Examples: 999 gives "999ms", and 61,250 gives "1min 1s 250ms". Hours are not split out,
        // so 3,600,000 gives "60min 0s 0ms".
        if(millis < 1000) {
            result = millis + "ms";
        } else {
            int seconds = (int)(millis / 1000);
            if(seconds < 60) {
                result = seconds + "s " + (millis - seconds * 1000) + "ms";
            } else {
                int minutes = seconds / 60;
                result = minutes + "min " + (seconds - minutes * 60) + "s " + (millis - seconds * 1000) + "ms";
            }
        }
        return result;
    }

    public static String stackTraceToString(Throwable error) {
        StringWriter sw = new StringWriter();
        // Writes the whole trace, causes included, into the string buffer.
        error.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void printFreeMemory(Activity context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes, so dividing by 1024 logs kilobytes.
        long availableKB = mi.availMem / 1024;
        Easy.logD("Свободно", availableKB);
    }

    /////////////////////////////////////////////////////////////
    //// Коллекция внедрённого кода. Возможен рефакторинг ///////
    /////////////////////////////////////////////////////////////

    /**
     * Конвертация JSON массива в лист объектов
     */
    public static List<RealtyObject> parseJsonToRealtyObjects(JSONArray array) {
        return parseJsonToRealtyObjects(array, null);
    }

    /**
     * Конвертация JSON массива в лист объектов
     */
    public static List<RealtyObject> parseJsonToRealtyObjects(JSONArray array, String groupName) {
        List<RealtyObject> result;
        // A null array gives an immutable empty list. Entries that are not JSON objects are
        // skipped, so the result can be shorter than the array. Each object gets only the short
        // data and the given group name. These are new instances, and passing them to
        // Storage.objects().put merges them into the shared pool.
        if(array == null) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<RealtyObject>(array.length());
            RealtyObject object;

            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.optJSONObject(i);
                if(data != null) {
                    object = new RealtyObject();
                    object.initialiseShort(data);
                    object.groupName = groupName;
                    result.add(object);
                }
            }
            Easy.logI("Загружен список. Количество объектов", result.size());
        }
        return result;
    }

	public static Id[] getIds(Collection<RealtyObject> objects) {
		Id[] result;
		if (objects == null) {
			result = new Id[0];
		} else {
			ArrayList<Id> array = new ArrayList<Id>();
			for (RealtyObject object : objects) {
				// Custom objects are skipped, matching Storage.Objects.put, which never pools
				// them, so the ids can be resolved through Storage.objects().get(Id[]). A null
				// collection gives an empty array.
				if (!object.isCustom()) {
					array.add(object.id);
				}
			}
			result = array.toArray(new Id[array.size()]);
		}
		return result;
	}
}
