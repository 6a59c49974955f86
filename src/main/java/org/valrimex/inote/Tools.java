/*
 * Static helpers for a notes and tasks app. They match text with accents stripped, convert and
 * format times between stamp strings and local dates, and build the filter clauses and bound
 * arguments for item and account queries against the app's content provider. They also read shared
 * content from URIs and wrap small Android system calls. The main path is getItemList: it has
 * getItemFilter append clauses and positional args to an ItemListFilter, expanding %placeholders%
 * through formatCustomFilter, then queries the provider, applies in-memory collator search if
 * asked, and fills an ItemListHolder. Account lookups go through getAccountList, whose results
 * getAccountFromCache stores once per caller-supplied AccountCache. The static collator and
 * MAX_ITEM_LIST_COUNT are shared by every caller.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.WordUtils;
import org.valrimex.library.EvalClass;
import org.valrimex.library.LogClass;
import org.valrimex.sync.activesync.model.FolderType;

public class Tools {

	public static String PREFS_NAME = "widget_config";
	/**
	 * Used by timeToString through Android's DateFormat; the quoted 'Z' is written as a literal
	 * letter, not a zone.
	 */
	public static String FULL_TIME_FORMAT = "yyyyMMdd'T'kkmmss'Z'";
	public static String LOCAL_FULL_TIME_FORMAT = "yyyyMMdd'T'kkmmss";
	/**
	 * Used for parsing with SimpleDateFormat. The quoted 'Z' only matches the literal character,
	 * so the text is parsed in the default time zone.
	 */
	public static String SIMPLE_TIME_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
	/**
	 * Built once for the default locale when the class loads and shared by all callers of
	 * collatorCompare.
	 */
	public static Collator collator = Collator.getInstance(Locale.getDefault());
	/**
	 * Matches runs of combining marks, which NFD decomposition splits off from their base letters.
	 */
	private static final Pattern ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	
	/**
	 * Caps how many rows getItemList collects; getItemList overwrites it from the "_max_items"
	 * preference whenever preferences are passed, so the new value holds for every later caller.
	 */
	public static int MAX_ITEM_LIST_COUNT = 1000;
	
	public static int collatorCompare(String left, String right) {
		return collator.compare(left, right);
	}
	
	/**
	 * Does not use the collator: both sides lose their accents and are lowercased, then a plain
	 * substring test runs, so "Café au lait" contains "CAFE" is true. An empty right side always
	 * matches.
	 */
	public static boolean collatorContains(String left_, String right_) {
		String left = removeAccents(left_).toLowerCase();
		String right = removeAccents(right_).toLowerCase();
		
		return (left.contains(right));
	}
	
	/**
	 * NFD turns "é" into "e" plus a combining acute accent, and removing the mark leaves "e".
	 */
	public static String removeAccents(String str) {
		Matcher m = ACCENTS_PATTERN.matcher(Normalizer.normalize(str, Normalizer.Form.NFD));
		return m.replaceAll("");
	}
	
	/**
	 * Display data for an item's owner, copied from an AccountObject, with the color possibly
	 * replaced by a tag color.
	 */
	static class ItemOwnerInfo {
		int color;
		String name;
		String accountName;
		String id;
	}
	
	/**
	 * Non-calendar items are first looked up in mAccounts by p.calendar_id. Calendar items, and
	 * folders missing from that map, fall back to the cache. Returns null when neither source
	 * knows the id. With allowTagColor and sortTags, the color of the item's first tag replaces
	 * the account color, but only when that tag is known.
	 */
	public static ItemOwnerInfo getItemOwnerInfo(Context context, IndexedHashMap<String, org.valrimex.inote.AccountObject> mAccounts, ItemTagsClass sortTags, AccountCache cache, ItemObject p, boolean allowTagColor) {
		
		org.valrimex.inote.AccountObject ao = null;
		if (!p._is_calendar) {
			ao = mAccounts.get(p.calendar_id);
		}
		
		if (ao == null) {
			ao = getAccountFromCache(context, p.calendar_id, cache, p._is_calendar);
		}
		
		if (ao == null) return null;
		
		ItemOwnerInfo ret = new ItemOwnerInfo();
		ret.color = ao.color;
		ret.name = ao.name;
		ret.accountName = ao.accountName;
		ret.id = ao.id;
		if (allowTagColor && sortTags != null) {
			if (p.tags.size() > 0) {
				Tag t = sortTags.hash.get(p.tags.get(0));
				if (t != null) {
					ret.color = t.color;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Fills cache.folders or cache.calendars lazily, once per cache object. Later calls reuse the
	 * stored map, so folders created afterwards are not seen until a new cache is used. A null
	 * cache yields null.
	 */
	public static AccountObject getAccountFromCache(Context context, String calendar_id, AccountCache cache, boolean is_calendar) {
		if (cache != null) {
			if (!is_calendar) {
				if (cache.folders == null) {
					// The folder map includes hidden and deleted folders, so items in them still
					// resolve to an owner.
					AccountListFilter filter = new AccountListFilter();
					filter.hidden = true;
					filter.deleted = true;
					
					cache.folders = Tools.getAccountList(context, filter);
				}
			} else if (cache.calendars == null) {

				ArrayList<CalendarIntegration.CalendarArrayItem> calendar_list = new ArrayList<CalendarIntegration.CalendarArrayItem>(); 
				CalendarIntegration.getSelectedCalendars(context, new ArrayList<String>(), calendar_list);
				
				cache.calendars = new IndexedHashMap<String, AccountObject>();
				// Calendars are converted to AccountObjects that use the display text for both
				// name and accountName.
				for(CalendarIntegration.CalendarArrayItem t : calendar_list) {
					org.valrimex.inote.AccountObject ao = new org.valrimex.inote.AccountObject();
					ao.id = t.id;
					ao.name = t.display;
					ao.accountName = t.display;
					ao.color = t.color;
					
					cache.calendars.put(t.id, ao);
				}
			}
			
			if (!is_calendar) {
				return cache.folders.get(calendar_id);
			} else {
				return cache.calendars.get(calendar_id);
			}
		}
		
		return null;
	}

	/**
	 * Difference d1 minus d2 in days, rounded to the nearest whole day: 36 hours gives 1.5, which
	 * rounds to 2. A 23-hour or 25-hour day across a daylight-saving change still counts as 1. The
	 * result is negative when d1 is earlier.
	 */
	public static int getDayDifference(Date d1, Date d2) {
      long diffrence = d1.getTime() - d2.getTime();
      double calc = diffrence / (1000.0 * 60 * 60 * 24);

      return (int)Math.round(calc);
	}

	/**
	 * Null or empty text gives null. Otherwise the placeholders are expanded, the text is passed
	 * to EvalClass.eval, and the double result is truncated to a millisecond timestamp.
	 */
	public static Date formatCustomFilterDate(String custom_filter, boolean is_task) {
		if (custom_filter == null || custom_filter.length() == 0) return null;
		
		String expr = formatCustomFilter(custom_filter, is_task);
		
		double rv = EvalClass.eval(expr);
		
		return new Date(new Double(rv).longValue());
	}
	
	//%now%
	public static String formatCustomFilter(String custom_filter, boolean is_task) {
		// Placeholders are replaced with epoch milliseconds computed in the default time zone,
		// mostly from local midnight. Text without '%' is returned unchanged. Replacing %week%
		// before %week_start% is harmless because "%week%" needs a '%' right after "week", which
		// "%week_start%" lacks. The same holds for %month% against %month_start% and %year%
		// against %last_year%.
		String filter = custom_filter;
		if (filter.contains("%")) {
			Calendar calendar = Calendar.getInstance();
			
			clearTime(calendar);
			long today = calendar.getTimeInMillis();
			// yesterday is one day back, and the next line undoes the step so the calendar returns
			// to today.
			calendar.add(Calendar.DATE, -1);
			long yesterday = calendar.getTimeInMillis();
			calendar.add(Calendar.DATE, 1);
			// Moves back to the locale's first day of the week: with Monday first (2) on a
			// Wednesday (4) this adds -((4 - 2 + 7) % 7) = -2 days, on a Sunday (1) -6. The
			// calendar is still at today here, because yesterday was undone just above.
			calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
			long week_start = calendar.getTimeInMillis();
			// month_start is the first of the current month at midnight.
			calendar.setTimeInMillis(today);
			calendar.set(Calendar.DATE, 1);
			long month_start = calendar.getTimeInMillis();
			calendar.setTimeInMillis(today);
			// tomorrow is today plus 1 day, and week is today plus 7 days.
			calendar.add(Calendar.DATE, 1);
			long tomorrow = calendar.getTimeInMillis();
			calendar.add(Calendar.DATE, 6);
			long week = calendar.getTimeInMillis();
			// month is today plus 31 days (7 + 24), since the calendar already stands at today
			// plus 7.
			calendar.add(Calendar.DATE, 24);
			long month = calendar.getTimeInMillis();
			// From the first of a month, stepping back one month and forward again, then setting
			// January and going back a year, gives January 1 of the previous year at midnight.
			calendar.set(Calendar.DATE, 1);
			calendar.add(Calendar.MONTH, -1);
			long last_month = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, 1);
			calendar.set(Calendar.MONTH, Calendar.JANUARY);
			calendar.add(Calendar.YEAR, -1);
			long last_year = calendar.getTimeInMillis();
			calendar.add(Calendar.YEAR, 1);
			// Both fields are set before the next getTimeInMillis, and Calendar defers recomputing
			// fields until then, so a day of 31 in a short month does not roll over first; year
			// ends up at December 31, midnight.
			calendar.set(Calendar.DATE, 31);
			calendar.set(Calendar.MONTH, Calendar.DECEMBER);
			long year = calendar.getTimeInMillis();
			
			Calendar now = Calendar.getInstance();
			
			// %now% is the current instant, unlike the other placeholders, which are midnights.
			filter = filter.replace("%now%", String.valueOf(now.getTime().getTime()));
			
			filter = filter.replace("%today%", String.valueOf(today));
			filter = filter.replace("%yesterday%", String.valueOf(yesterday));
			filter = filter.replace("%tomorrow%", String.valueOf(tomorrow));
			filter = filter.replace("%week%", String.valueOf(week));
			filter = filter.replace("%week_start%", String.valueOf(week_start));
			filter = filter.replace("%month%", String.valueOf(month));
			filter = filter.replace("%month_start%", String.valueOf(month_start));
			filter = filter.replace("%last_month%", String.valueOf(last_month));
			filter = filter.replace("%last_year%", String.valueOf(last_year));
			filter = filter.replace("%year%", String.valueOf(year));
			
			// Lets a filter expression test whether it is running for a task list.
			filter = filter.replace("%is_task%", is_task ? "1" : "0");
		}
		
		return filter;
	}
	
	/**
	 * When clear is false the same Date object is returned untouched. Otherwise a new Date at
	 * local midnight of that day is returned.
	 */
	public static Date clearDateTime(Date date, boolean clear) {
		if (!clear) return date;
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		clearTime(cal);
		
		return cal.getTime();
	}
	
	/**
	 * Null-safe: a null date gives null, and any other date gives a new Date at local midnight.
	 */
	public static Date clearTime(Date date) {
		if (date == null) return null;
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		clearTime(cal);
		
		return cal.getTime();
	}
	
	/**
	 * Zeroes the time fields in place, keeping the calendar's date and time zone.
	 */
	public static void clearTime(Calendar cal) {
		if (cal == null) return;
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * A zero attribute returns 0 without touching the theme. An attribute the theme does not
	 * resolve leaves resourceId at its default of 0.
	 */
	public static int getResIdFromAttribute(
			final Activity activity, final int attr) {
		if (attr == 0)
			return 0;
		final TypedValue typedvalue = new TypedValue();
		activity.getTheme().resolveAttribute(attr, typedvalue, true);
		return typedvalue.resourceId;
	}

	
	/**
	 * A name of the form "account/folder" is split at its first slash, so "Work/Notes" searches
	 * for folder "Notes" under account "Work". For each account, the folder type id is compared
	 * with sync2 parsed as an integer, and then the name is compared. The first match in map order
	 * wins. Any exception, such as a non-numeric sync2, ends the search with null.
	 */
	public static org.valrimex.inote.AccountObject getAccountObjectByAttr(IndexedHashMap<String, org.valrimex.inote.AccountObject> mAccounts, FolderType type, String name) {
		String accountName = null;
		if (name != null) {
			int i = name.indexOf("/");
			if (i != -1) {
				accountName = name.substring(0, i);
				name = name.substring(i + 1);
			}
		}
		
		try {
			for (org.valrimex.inote.AccountObject a : mAccounts.values()) {
				if ((type != null && a.sync2 != null) && (accountName == null || accountName.equals(a.accountName)) && type.getId() == Integer.valueOf(a.sync2)) {
					return a;
				} else if ((name != null) && (accountName == null || accountName.equals(a.accountName)) && name.equals(a.name)) {
					return a;
				}
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
    /**
     * Produces an RFC 2047 Q-encoded word; even plain ASCII input is wrapped.
     */
    public static String encodeMimeHeader(String orig) {
    	String ret = orig;
    	try {
	    	String ret_enc = URLEncoder.encode(orig, "utf-8");
	    	// URL escapes become Q-encoding escapes: "é" becomes "%C3%A9" and then "=C3=A9",
	    	// wrapped as "=?utf-8?q?=C3=A9?=". Q-encoding writes a space as "_" (an encoded word
	    	// holds no space), so a literal "_" becomes "=5F". On failure the input is returned unchanged.
	    	ret_enc = ret_enc.replace("_", "=5F").replace("%", "=").replace("+", "_");
	    	
	    	ret = "=?utf-8?q?" + ret_enc + "?=";
    	} catch (Exception e) { }
    	
    	return ret;
    }
    
    /**
     * Text without "@" becomes an empty string; anything else is returned as given.
     */
    public static String formatEmail(String email) {
    	if (!email.contains("@")) return "";
    	return email;
    }
    
    /**
     * Appends WHERE clauses to filter, and each "?" placeholder is bound positionally to
     * filter.args. Every clause's arguments must therefore be added in the same order as its
     * placeholders. When an item id is given, only the id clause is added and every other filter,
     * deleted included, is skipped.
     */
    public static void getItemFilter(SharedPreferences mPrefs, Context context, ItemListFilter filter, String search, String id, ItemTagsClass sortTags, ItemTagsClass sortViews) {
    	
    	if (id != null) {
    		filter.args.add(id);
    		// A numeric id may be either a sync id or a row id, so it is added twice, once for
    		// each placeholder.
    		if (Tools.isLong(id)) {
    			filter.args.add(id);
    			filter.addFilter("(sync_id=? OR _id=?)", null);
    		} else {
    			filter.addFilter("(sync_id=?)", null);
    		}
    		return;
    	}
    	
		// SQL search is used only when searchCollator is off; collator search runs in memory in
		// getItemList instead.
		boolean is_search = (search != null && search.length() > 0 && !filter.searchCollator);

    	// Restricts results to the chosen accounts: two ids give "(account_id=? OR account_id=?)"
    	// with both ids as args. A SQL search skips this restriction unless searchView is set.
    	if (filter != null && filter.cals != null && filter.cals.length > 0) {
    		if (!is_search || filter.searchView) {
    			String f = "(";
    			for(int i = 0; i < filter.cals.length; i++) {
    				if (i > 0) f += " OR ";
    				f += "account_id=?"; 
    				filter.args.add(filter.cals[i]);
    			}
    			f += ")";
    			
    			filter.addFilter(f, null);
    		}
    	}
    	
    	if (filter != null && filter.no_fetch) {
        	filter.addFilter("items.flagged", String.valueOf(0));    		
    	}
    	
    	// Deleted items are left out unless no_deleted is set.
    	if (filter == null || !filter.no_deleted) {
    		filter.addFilter("items.deleted", "0");
    	}
    	
    	// Set to false when the selected tag is a view, so the view's own filter takes the place
    	// of the default view filter below unless "_view_field_and" is on.
    	boolean inc_tags = true;
    	if (!is_search || filter.searchView) {
	    	if (sortTags != null && filter != null && filter.tag != null) {
	    		Tag tag = sortTags.hash.get(filter.tag);
	    		if (tag != null && tag.isView()) {
        			inc_tags = false;
        			filter.addGroupFilter(formatCustomFilter(tag.filter, filter._is_task));
	    		} else {
	    			// Substring match on the tags text, case-insensitive. The tag value itself is
	    			// not escaped, so '%' or '_' in a tag name act as wildcards.
	    			filter.addFilter("tags LIKE ? ESCAPE '\\' COLLATE NOCASE", null);	    		
	    			filter.args.add("%" + filter.tag + "%");
	    		}
	    	}
    	}
    	
		// When is_where is set, the search and view clauses are skipped and only the clauses above
		// apply.
		if (!filter.is_where) {
			if (is_search) {
				// The phrase parser appends its own arguments to filter.args while building its
				// clause.
				filter.addGroupFilter(SearchPhraseParser.parseStr(search, filter.searchContent, filter.args));
			}
			
			if (!is_search || filter.searchView) {
				if (inc_tags || mPrefs.getBoolean("_view_field_and", false)) {
					if (filter != null) {
						int view = filter.view;
						if (view <= SortClass.VIEWS_LAST) {
							filter.addGroupFilter(formatCustomFilter(SortClass.getFilterTypeValue(view, false, null),filter._is_task));
						} else {
							// custom views are indexed after the 8 built-in ones
							view = view - 8;
							// Out-of-range indexes, and custom views with an empty filter, add no
							// clause.
							if (sortViews != null && view < sortViews.hash.size()) {
								Tag t = sortViews.hash.get(view);
								String chk = t.filter;
								if (chk != null && chk.length() > 0) {
									filter.addGroupFilter(formatCustomFilter(chk, filter._is_task));
								}
							}
						}
					}
				}
			}
    	}
    }

	/**
	 * Returns the app name followed by separator and version name.
	 */
	public static String getAppNameVersion(Context context, String separator) {
		return getAppNameVersion(context, separator, true);
	}
	
	/**
	 * WordUtils.capitalize upper-cases the first letter of each whitespace-separated word, so "buy
	 * milk" becomes "Buy milk" with "Milk" capitalized too; null and empty text are returned as
	 * they are.
	 */
	public static String convertWordsToUppercase(String text) {
	    return (text == null || text.length() == 0) ? text : WordUtils.capitalize(text);
	}
	
	/**
	 * With a null separator only the bare version name is returned, with no app name. Otherwise
	 * the app name is followed by separator and version name, or stands alone when showVerision is
	 * false. A missing package info makes the version part empty.
	 */
	public static String getAppNameVersion(Context context, String separator, boolean showVerision) {
	   
	   PackageInfo pInfo = null;
		try {
		 pInfo = context.getPackageManager().getPackageInfo(
				 		context.getPackageName(),
				        PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) { }
		
		String verName = "";
		if (pInfo != null) {
			verName = (separator != null ? separator : "") + pInfo.versionName;
		}
		
		return separator != null ? context.getResources().getString(R.string.app_name) + (showVerision ? verName : "") : verName;
	}
	
	public static String getFolderName(AccountObject folder) {
		return folder.name;
	}
	
	public static boolean isTaskAccount(AccountObject current) {
		return ActiveSyncClient.isTaskAccount(current);
	}
	
	/**
	 * result is true after a successful read. data is decoded with the platform default charset.
	 * timestamp and label are only set for local files.
	 */
	static class UriContentContainer {
		String data;
		boolean isUrlContent;
		boolean result;
		long timestamp = 0;
		String label = "";
		String urlValue;
	}
	
	public static UriContentContainer getUriContent(Uri uriRaw, Context context) {
		UriContentContainer container = null;
		
		if (uriRaw == null) return null;

		container = new UriContentContainer();
		
		container.isUrlContent = uriRaw.toString().contains("://") && !uriRaw.toString().contains("file://"); 
		container.result = false;
		InputStream input = null;
		
		if (!container.isUrlContent) {
			container.urlValue = uriRaw.getPath();
			File f = new File(container.urlValue);
			try {
				container.label = f.getName();
				// The path is canonicalized to resolve ".." and symlinks before the check. Files
				// whose real location lies inside the app's data directory are not read, and
				// result stays false.
				File canonical = f.getCanonicalFile();
				if (canonical.exists() && !isInsideAppData(context, canonical)) {
					input = new FileInputStream(canonical);
					try {
						ByteArrayOutputStream byteout = new ByteArrayOutputStream();
					    byte[] buffer = new byte[1024];
					    int len;
					    while ((len = input.read(buffer)) != -1) {
					    	byteout.write(buffer, 0, len);
					    }
					    
					    container.data = byteout.toString(); 
					
					} catch (Exception e1) { 
						
					}
	
					input.close();
					
					container.timestamp = f.lastModified();
					container.result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// The ContentResolver opens content, android.resource and similar schemes.
				input = context.getContentResolver().openInputStream(uriRaw);
				try {
					ByteArrayOutputStream byteout = new ByteArrayOutputStream();
				    byte[] buffer = new byte[1024];
				    int len;
				    while ((len = input.read(buffer)) != -1) {
				    	byteout.write(buffer, 0, len);
				    }
				    
				    container.data = byteout.toString(); 
				
				    container.result = true;
				} catch (Exception e1) { 
					e1.printStackTrace();
				}
				
				input.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		return container;
	}
	
	/**
	 * Appending the separator keeps a sibling such as ".../app2" from counting as inside
	 * ".../app"; only the directory itself or its descendants match.
	 */
	private static boolean isInsideAppData(Context context, File canonical) throws IOException {
		String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
		String path = canonical.getPath();
		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
	}
	
	/**
	 * EXTRA_STREAM may hold one Uri or a list, in which case the first is used; the intent's data
	 * URI is the fallback. The text read is parsed by VersitClass.getObject. No URI, or any
	 * exception, gives null.
	 */
	public static ItemObject getStreamvCalendar(Activity a, Intent sharedIntent) {
		ItemObject ret = null;

		try {
			Bundle rawExtra = sharedIntent.getExtras();				
		  
			Uri uri = null;
			if (rawExtra != null) {
				Object stream = rawExtra.get(Intent.EXTRA_STREAM);
				if (stream != null) {
					if (stream instanceof Uri) uri = (Uri)stream;
					else {
						ArrayList<Uri> uris = (ArrayList<Uri>)stream;
						uri = uris.get(0);
					}
				}
			}
			
			if (uri == null) uri = sharedIntent.getData();
			if (uri == null) return null;

			UriContentContainer container = Tools.getUriContent(uri, a);
			ret = VersitClass.getObject(a, container.data);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * start_dow is 0-based with 0 meaning Sunday, and adding 1 converts it to Calendar's
	 * constants. The value -1 leaves the picker's default.
	 */
	public static void setDatePickerFirstDayOfWeek(
			DatePickerDialog dateDetailDialog, int start_dow) {
		if (start_dow != -1) {
			start_dow = start_dow + 1;
			dateDetailDialog.setFirstDayOfWeek(start_dow);
		}
		
	}

	/**
	 * The value -1 falls back to the default locale's first day; otherwise 0 maps to
	 * Calendar.SUNDAY.
	 */
	public static boolean isSundayFirstDayOfWeek(int start_dow) {
		if (start_dow == -1) {
			Calendar c = Calendar.getInstance();
			start_dow = c.getFirstDayOfWeek();
		} else {
			start_dow = start_dow + 1;
		}
		
		return start_dow == Calendar.SUNDAY;
	}
	
	public static IndexedHashMap<String, AccountObject> getAccountList(Context mContext) {
		return getAccountList(mContext, null);
	}
	
	public static IndexedHashMap<String, AccountObject> getAccountList(Context mContext, AccountListFilter filter) {
		return getAccountList(mContext, filter, false);
	}
	
	/**
	 * Adds deleted=0 and hide=0 conditions unless the filter's deleted or hidden flags allow those
	 * folders; the passed filter is changed by this. Rows come sorted by account name and then
	 * folder name, and are keyed by folder id in that order. Unless keep_name is set, a non-empty
	 * displayName replaces name. With useHiearchy the map is rebuilt by TreeNode.
	 */
	public static IndexedHashMap<String, AccountObject> getAccountList(Context mContext, AccountListFilter filter, boolean useHiearchy) {

		if (filter == null) filter = new AccountListFilter();
		if (!filter.deleted) {
			filter.addFilter("deleted", "0");
		}
		
		if (!filter.hidden) {
			filter.addFilter("hide", "0");
		}
		
		IndexedHashMap<String, AccountObject> retAccounts = new IndexedHashMap<String, AccountObject>();
		
		Cursor cursor = ItemContentProviderMapper.getProviderCursor(mContext, 
				new String[] { "*" }, 
				filter != null ? filter.filter : null, 
				filter != null ? filter.args.toArray(new String[0]) : null, 
				"account_name, name COLLATE NOCASE",
				ItemContentProvider.ACCOUNTS_URI);
		
		try {
		
			if (cursor != null && cursor.moveToFirst()) {
				DatabaseAccountHelper dah = ItemContentProviderMapper.getDatabaseAccountHelper(cursor);
			
				do {
					AccountObject folder = ItemContentProviderMapper.DatabaseToAccount(cursor, dah);
					
					// The object is stored before its name is replaced, which is fine because the
					// map holds the same object.
					retAccounts.put(folder.id, folder);
					
					if (filter == null || !filter.keep_name) {
						if (folder.displayName != null && folder.displayName.length() > 0) {
							folder.name = folder.displayName;
						}
					}
				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed even when mapping a row throws.
			if (cursor != null)
				cursor.close();
		}
		
		if (useHiearchy) {
			return TreeNode.accountListHiearchy(retAccounts);
		}
		
		return retAccounts;
	}

	/**
	 * "abc" with default "1000" gives 1000. A non-numeric default throws NumberFormatException to
	 * the caller.
	 */
	public static int getInteger(String val, String default_val) {
		try {
			return Integer.valueOf(val);
		} catch (Exception e) {
			return Integer.valueOf(default_val);
		}
	}
	
	/**
	 * The third argument is used as an item id, so getItemFilter adds only the sync_id/_id clause,
	 * and the description is kept because an id was given. Returns the first row or null.
	 */
	public static ItemObject getItemObject(Context mContext, SharedPreferences mPrefs, String calendar_id) {
		ItemListHolder holder = Tools.getItemList(mContext, mPrefs, new ItemListFilter(), "", calendar_id, false, null, null);
		if (holder.mList.size() > 0) return holder.mList.get(0);
		
		return null;
	}
	
	/**
	 * List queries blank the description and set _truncated; this reloads the full description.
	 * The flag is cleared even when the item is not found.
	 */
	public static void processTruncatedItem(Context c, SharedPreferences mPrefs, ItemObject p) {
		if (p._truncated) {
			ItemObject tmpItem = getItemObject(c, mPrefs, p.id);
			p._truncated = false;
			if (tmpItem != null) {
				p.description = tmpItem.description;
			}
		}
	}
	
	public static ItemListHolder getItemList(Context mContext, SharedPreferences mPrefs, ItemListFilter filter, String search, String id, boolean fetch_fields, ItemTagsClass tags, ItemTagsClass custom_views) {
		ItemListHolder holder = new ItemListHolder();
		
		try {
			if (filter == null) filter = new ItemListFilter();
			
			boolean truncate_preview = true;
			
			if (mPrefs != null) {
				// Overwrites the shared static limit, which affects all later calls.
				MAX_ITEM_LIST_COUNT = Tools.getInteger(mPrefs.getString("_max_items", String.valueOf(MAX_ITEM_LIST_COUNT)), String.valueOf(MAX_ITEM_LIST_COUNT));
				truncate_preview = mPrefs.getBoolean("_hide_checked", true);
			}
			
			Cursor cursor = null;
			try {
				
				Tools.getItemFilter(mPrefs, mContext, filter, search, id, tags, custom_views);
				
				Uri uri = ItemContentProvider.ITEMS_URI;
				// Any filter text containing "name" switches to the join URI, which presumably
				// exposes the joined columns.
				if (filter.sfilter != null && filter.sfilter.contains("name"))
					uri = ItemContentProvider.JOIN_URI;
				
				// sort_desc applies only to the default title sort; a custom sort string is used
				// as given.
				cursor = ItemContentProviderMapper.getProviderCursor(mContext, 
						new String[] { "*" },
						filter.sfilter, 
						filter.args.toArray(new String[0]), 
						filter.sort != null ? filter.sort : "title COLLATE NOCASE" + (filter.sort_desc ? " DESC" : ""),
						uri);

				if (cursor != null && cursor.moveToFirst()) {
					DatabaseItemHelper dbItem = ItemContentProviderMapper.getDatabaseItemHelper(cursor);
					
			        do {
				    	ItemObject item = ItemContentProviderMapper.DatabaseToItem(cursor, dbItem, tags);
				    	
				    	boolean match = true;
				    	// In-memory collator search, skipped for id lookups: the title is tested
				    	// first and the description only if searchContent is on and the title
				    	// missed.
				    	if (search != null && search.length() > 0 && filter.searchCollator && id == null) {
				    		boolean m = false;
				    		
				    		if (item.title != null) {
				    			m = Tools.collatorContains(item.title, search);
				    		}
				    		
				    		if (filter.searchContent && item.description != null) {
								if (!m) {
									m = Tools.collatorContains(item.description, search);
								}				    			
				    		}
				    		
				    		match = m;
				    	}
				    	
				    	if (match) {
					    	item._isCheckList = CheckList.isCheckList(item.description, item.is_html);
					    	
					    	if (item.preview == null || item.preview.length() == 0) {
						    	ItemObject.getPreview(truncate_preview, item);
					    	}
					    	
					    	// List loads drop the description to save memory and mark the item
					    	// truncated; processTruncatedItem reloads it on demand.
					    	if (id == null && !fetch_fields) {
					    		item.description = "";
					    		item._truncated = true;
					    	}
					    	
					    	holder.mList.add(item);
					    	holder.mListhash.put(item.id, item);
					    	
					    	// Only matching rows count. With the limit at 1000, adding the 1000th
					    	// item makes the size 1000 and the loop breaks, unless ignore_limit is
					    	// set.
					    	if ((filter.ignore_limit || holder.mList.size() < MAX_ITEM_LIST_COUNT)) {
					    	} else break;
				    	}
				    } while (cursor.moveToNext());
			    }
			} finally {
				if (cursor != null) cursor.close();
			}
			
			// Calendar events are merged in only when a tag filter is active.
			if (filter.tag != null) {
				CalendarIntegration.getCalendarItemList(mContext, mPrefs, holder, filter, search, tags);
			}

            holder.result = true;
		} catch (Exception e) {
			// Any failure marks the holder unsuccessful but keeps the items collected so far.
			holder.result = false;
			
			LogClass.d(Tools.class, null, e);
		}
		
		return holder;
	}
	
	public static boolean isNumeric(String str)  
	{  
	  if (str == null) return false;
			
	  // "-3.5" and "42" match, while "3.", "+3" and "1e5" do not.
	  return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.  
	} 
	
	/**
	 * Searches the app's own account type for an account whose name equals accountId; returns null
	 * when none matches.
	 */
	public static Account getAccount(Context context, String accountId) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));
		
		Account origAccount = null;
		for(Account account: accounts) {
			if (account.name.equals(accountId)) {
				origAccount = account;
				break;
			}
		}
		
		return origAccount;
	}
	
	/**
	 * Uses a filter that includes hidden and deleted folders.
	 */
	public static org.valrimex.inote.AccountObject getAccountObject(Context c, Account acct, String folder_id) {
		AccountListFilter filter = new AccountListFilter();
		filter.hidden = true;
		filter.deleted = true;
		return getAccountObject(c, acct, folder_id, filter);
	}
	
	/**
	 * Without a folder id, the id stored in the account's "calendar_id" user data is used. If that
	 * is also missing, null is returned. The given filter gains an _id condition.
	 */
	public static org.valrimex.inote.AccountObject getAccountObject(Context c, Account acct, String folder_id, AccountListFilter filter) {
		if (folder_id == null) {
			folder_id = Tools.getAccountFolderId(c, acct);
		}
	
		if (folder_id == null) {
			return null;
		}
		
		filter.addFilter("_id", folder_id);
		
		return getAccountList(c, filter).get(0);
	}

	public static AccountHolder getAccount(Context context, Account acct, String folder_id, AccountListFilter filter) {
		
		org.valrimex.inote.AccountObject ao = getAccountObject(context, acct, folder_id, filter);
		
		if (ao == null) return null;
		
		return ao.getAccountHolder();
	}
		
	/**
	 * Any exception from AccountManager, such as a missing account, yields null.
	 */
	public static String getAccountFolderId(Context context, Account acct) {
		try {
			return AccountManager.get(context).getUserData(acct, "calendar_id");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * "123" gives true, while "12a" and null give false, because Long.valueOf throws for both.
	 */
	public static boolean isLong(String id) {
		try {
			Long.valueOf(id);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Local midnight plus the zone offset gives the local calendar date as UTC midnight. At UTC+2,
	 * local midnight is 22:00 UTC of the day before, and adding 2 hours gives 00:00 UTC of the
	 * local date.
	 */
	public static long getTodayDate() {
		Date today = new Date();
		
		Date localDate = new Date(today.getYear(), today.getMonth(), today.getDate());
		return localDate.getTime() + TimeZone.getDefault().getOffset(localDate.getTime());
	}
	
	public static long getTodayTime() {
		Date today = new Date();
		
		// Subtracts the current zone offset, so at UTC+2 the result lies two hours before the real
		// instant.
		return today.getTime() - TimeZone.getDefault().getOffset(today.getTime());
	}
	
	public static String getObjectId(ItemObject m) {
		if (m == null) return "";
		
		return m.id;
	}
	
	/**
	 * Parses text in the form yyyyMMddTHHmmssZ in the default zone. With convertTimezone the
	 * offset at that instant is added. Unparsable text gives 0.
	 */
	public static long stringToDate(String stringTime, boolean convertTimezone) {
		SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_TIME_FORMAT);

		long ts = 0;
		try {
			Date gmtTime = sdf.parse(stringTime);
			if (convertTimezone) {
				Date localTime = new Date(gmtTime.getTime() + TimeZone.getDefault().getOffset(gmtTime.getTime()));
				ts = localTime.getTime();
			} else {
				ts = gmtTime.getTime();
			}
		} catch (Exception e) {}
		
		return ts;
	}
	
	public static long stringToDate(String stringTime) {
		return stringToDate(stringTime, true);
	}
	
	public static String timeToString(Date localTime) {
		// Subtracts the offset that stringToDate adds, then writes the stamp format.
		Date gmtTime = new Date(localTime.getTime() - TimeZone.getDefault().getOffset(localTime.getTime()));
		
		return DateFormat.format(FULL_TIME_FORMAT, gmtTime).toString();
	}
	
	public static String localTimeToString(Date localTime) {
		return DateFormat.format(LOCAL_FULL_TIME_FORMAT, localTime).toString();
	}	
	
	public static String formatDateTime(Date gmtTimeSave, boolean relative, Context c) {
		return formatDateTime(gmtTimeSave, relative, false, c);
	}
	
	public static String formatDateTime(Date gmtTimeSave, boolean relative, boolean is_task_date, Context c) {
		return formatDateTime(gmtTimeSave, relative, is_task_date, true, c);
	}
	
	public static String formatDateTime(Date gmtTimeSave, boolean relative, boolean is_task_date, boolean dueTime, Context c) {
		return formatDateTime(gmtTimeSave, relative, is_task_date, dueTime, true, c);
	}
	
	/**
	 * Relative non-task dates show only the time for today, "yesterday" plus the time for
	 * yesterday, and a short weekday plus the time for two to seven days back. Absolute non-task
	 * dates use the words today, tomorrow and yesterday, or a full weekday name for later days of
	 * the same locale week. Any other date falls through to the dated formats, and task dates
	 * always do. Errors give null.
	 */
	public static String formatDateTime(Date gmtTimeSaveOrig, boolean relative, boolean is_task_date, boolean dueTime, boolean dueDate, Context c) {

		if (gmtTimeSaveOrig == null) return null;
		String ret = "";
		
		try {
			long time = gmtTimeSaveOrig.getTime();
			
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			Date today = cal.getTime();
			
			// this_week is today + 7 days, yesterday_start is today - 1 (7 - 8 = -1), and
			// week_ago_start is today - 7.
			long today_start = cal.getTimeInMillis();
			cal.add(Calendar.DATE, 1);
			long tomorrow_start = cal.getTimeInMillis();
			cal.add(Calendar.DATE, 1);
			long overmorrow_start = cal.getTimeInMillis();
			cal.add(Calendar.DATE, 5);
			long this_week = cal.getTimeInMillis();
			cal.add(Calendar.DATE, -8);
			long yesterday_start = cal.getTimeInMillis();
			
			cal.add(Calendar.DATE, -6);
			long week_ago_start = cal.getTimeInMillis(); 
			
			String due_str = "";
			// With dueTime off, due_str stays empty, so the relative forms show no time.
			if (dueTime) due_str = DateFormat.getTimeFormat(c).format(gmtTimeSaveOrig);
			
			if (!is_task_date && relative) {
				if (time >= today_start && time < tomorrow_start) {
					return due_str;
				} else if (time >= yesterday_start && time < today_start) {
					return c.getResources().getString(R.string.yesterday) + " " + due_str;
				} else if (time >= week_ago_start && time < yesterday_start) {
					return DateFormat.format("E", gmtTimeSaveOrig).toString() + " " + due_str; 
				}
			} else if (!is_task_date && !relative) {
				if (time >= tomorrow_start && time < overmorrow_start) {
					return c.getResources().getString(R.string.tomorrow);
				} else if (time >= today_start && time < tomorrow_start) {
					return c.getResources().getString(R.string.today);
				} else if (time >= yesterday_start && time < today_start) {
					return c.getResources().getString(R.string.yesterday);
				} else if (time >= tomorrow_start && time < this_week) {
					SimpleDateFormat newDF = new SimpleDateFormat("w");
					if (newDF.format(gmtTimeSaveOrig).equals(newDF.format(today))) {
						return DateFormat.format("EEEE", gmtTimeSaveOrig).toString();
					}
				}
			}
			
			// With dueDate off, only the time text is returned.
			if (dueDate) {
				if (today.getYear() == gmtTimeSaveOrig.getYear()) {
					ret = DateFormat.format(c.getResources().getString(R.string.dateformat_this_year), gmtTimeSaveOrig).toString() + (is_task_date ? " " + due_str : "");
				} else {
					ret = DateFormat.format(c.getResources().getString(R.string.dateformat_other_year), gmtTimeSaveOrig).toString() + (is_task_date ? " " + due_str : "");
				}
			} else {
				ret = due_str;
			}
		} catch (Exception e) {
			return null;
		}
		
		return ret;
	}
	
	/**
	 * Task-style display with absolute words such as today and tomorrow.
	 */
	public static String taskDateToDate(Date gmtTimeSave, Context c) {
		return formatDateTime(gmtTimeSave, false, c);
	}
	
	/**
	 * Note-style display with relative times.
	 */
	public static String noteTimeToDate(Date gmtTimeSave, Context c) {
		return formatDateTime(gmtTimeSave, true, c);
	}

	public static String noteTimeToDate(Date gmtTimeSave, boolean relative, boolean dueTime, Context c) {
		return formatDateTime(gmtTimeSave, relative, false, dueTime, c);
	}

	public static String stringTimeToDate(String savedTime, Context c) {
		return stringTimeToDate(savedTime, true, c);
	}
	
	/**
	 * Null or unparsable text gives null. Otherwise the parsed time is shifted by the zone offset,
	 * as stringToDate does.
	 */
	public static Date stringTimeToDateVar(String savedTime) {
		if (savedTime == null) return null;
		
		//Milliseconds are not handled
		SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_TIME_FORMAT);
		
		try {
			Date gmtTimeSave = sdf.parse(savedTime);
			
			return new Date(gmtTimeSave.getTime() + TimeZone.getDefault().getOffset(gmtTimeSave.getTime()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Formats the parsed time in relative note style; a null parse result gives null.
	 */
	public static String stringTimeToDate(String savedTime, boolean dueTime, Context c) {
		try {
			Date localTime = stringTimeToDateVar(savedTime);
			
			return formatDateTime(localTime, true, false, dueTime, c);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * nextInt(96) + 128 keeps each channel between 128 and 223, giving opaque light colors.
	 */
	public static int randomColor() {
		Random r = new Random();
		int red = r.nextInt(256 - 160) + 128;
		int green = r.nextInt(256 - 160) + 128;
		int blue = r.nextInt(256 - 160) + 128;
		
		return Color.argb(255, red, green, blue);
	}

	/**
	 * True only when an active network exists and is both available and connected.
	 */
	public static boolean checkConnectivity(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean connected = false;

		if (ni != null) {
			if (ni.isAvailable() && ni.isConnected())
				connected=true;
		}
		
		return connected;
	}
	
	
	/**
	 * Showing is delayed by 100 ms on a Handler bound to the calling thread's Looper; the delay
	 * lets focus settle first. The caret goes to the end or the start of the text. Hiding happens
	 * at once.
	 */
	public static void toggleSoftKeyboard(final EditText edit, final Context context, boolean active, final boolean seek_end) {
		if (active) {
			
		    final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        public void run() {
    		        edit.requestFocus();
    		        edit.setSelection(seek_end ? edit.getText().length() : 0);
    		        
    				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    				imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);		            
		        }
		    }, 100);
			
		} else {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}
	}

	/**
	 * Returns true unconditionally.
	 */
	public static boolean isHC() {
		return true;
	}
}
