/*
 * Each call goes to the android.util.Log method of the same level under the tag built by getTag.
 * The overloads that take a format string format it first and then call the plain-message overload
 * of the same level, so each level leaves its breadcrumb in one place. The w and wtf overloads
 * that take only a Throwable log it but leave no breadcrumb.
 */
package mx.com.elrorel.axphone.util;

import java.util.Locale;

/**
 * Wrapper around android.util.Log. The resulting TAG is "tag - identifier", or just
 * "tag" when the identifier is null or empty. Errors, warnings and WTFs also leave a
 * breadcrumb.
 */
public final class Log {
	
	/**
	 * Breadcrumb shape for a level and a message, for example "ERROR" and "Disk full" give
	 * "ERROR_Disk full".
	 */
	private static final String BC_TEMPLATE = "%s_%s";
	/**
	 * Adds the throwable's message in brackets after the log message, as in
	 * "WARNING_msg:[reason]".
	 */
	private static final String BC_TEMPLATE_THR = "%s_%s:[%s]";
	/**
	 * For example, tag "ProgressDialogAsyncTask" and identifier "Dismiss" give
	 * "ProgressDialogAsyncTask - Dismiss".
	 */
	private static final String LOG_TAG_TEMPLATE = "%s - %s";
	
	public static void d(String tag, String identifier, String msg) {
		android.util.Log.d(getTag(tag, identifier), msg);
	}
	
	public static void d(String tag, String identifier, String msg, Throwable tr) {
		android.util.Log.d(getTag(tag, identifier), msg, tr);
	}
	
	/**
	 * A call with only tag, identifier and one message string picks the plain overload above, so a
	 * '%' in such a message is never treated as a format.
	 */
	public static void d(String tag, String identifier, String format, Object... args) {
		String msg = getMessage(format, args);
		d(tag, identifier, msg);
	}
	
	/**
	 * The Throwable comes before the format so that it is not taken in as one of the format
	 * arguments.
	 */
	public static void d(String tag, String identifier, Throwable tr, String format, Object... args) {
		String msg = getMessage(format, args);
		d(tag, identifier, msg, tr);
	}
	
	public static void e(String tag, String identifier, String msg) {
		android.util.Log.e(getTag(tag, identifier), msg);
		CrittercismHelper.leaveBreadcrumb(BC_TEMPLATE, "ERROR", msg);
	}
	
	/**
	 * tr must not be null, because its message is read for the breadcrumb after the Android log
	 * call.
	 */
	public static void e(String tag, String identifier, String msg, Throwable tr) {
		android.util.Log.e(getTag(tag, identifier), msg, tr);
		CrittercismHelper.leaveBreadcrumb(BC_TEMPLATE_THR, "ERROR", msg, tr.getMessage());
	}
	
	public static void e(String tag, String identifier, String format, Object... args) {
		String msg = getMessage(format, args);
		e(tag, identifier, msg);
	}
	
	public static void e(String tag, String identifier, Throwable tr, String format, Object... args) {
		String msg = getMessage(format, args);
		e(tag, identifier, msg, tr);
	}
	
	public static void i(String tag, String identifier, String msg) {
		android.util.Log.i(getTag(tag, identifier), msg);
	}
	
	public static void i(String tag, String identifier, String msg, Throwable tr) {
		android.util.Log.i(getTag(tag, identifier), msg, tr);
	}
	
	public static void i(String tag, String identifier, String format, Object... args) {
		String msg = getMessage(format, args);
		i(tag, identifier, msg);	
	}
	
	public static void i(String tag, String identifier, Throwable tr, String format, Object... args) {
		String msg = getMessage(format, args);
		i(tag, identifier, msg, tr);
	}
	
	public static void v(String tag, String identifier, String msg) {
		android.util.Log.v(getTag(tag, identifier), msg);
	}
	
	public static void v(String tag, String identifier, String msg, Throwable tr) {
		android.util.Log.v(getTag(tag, identifier), msg, tr);
	}
	
	public static void v(String tag, String identifier, String format, Object... args) {
		String msg = getMessage(format, args);
		v(tag, identifier, msg);
	}
	
	public static void v(String tag, String identifier, Throwable tr, String format, Object... args) {
		String msg = getMessage(format, args);
		v(tag, identifier, msg, tr);
	}
	
	public static void w(String tag, String identifier, String msg) {
		android.util.Log.w(getTag(tag, identifier), msg);
		CrittercismHelper.leaveBreadcrumb(BC_TEMPLATE, "WARNING", msg);
	}
	
	/**
	 * Unlike the other warning overloads, this one leaves no breadcrumb.
	 */
	public static void w(String tag, String identifier, Throwable tr) {
		android.util.Log.w(getTag(tag, identifier), tr);
	}
	
	public static void w(String tag, String identifier, String msg, Throwable tr) {
		android.util.Log.w(getTag(tag, identifier), msg, tr);
		CrittercismHelper.leaveBreadcrumb(BC_TEMPLATE_THR, "WARNING", msg, tr.getMessage());
	}
	
	public static void w(String tag, String identifier, String format, Object... args) {
		String msg = getMessage(format, args);
		w(tag, identifier, msg);
	}
	
	public static void w(String tag, String identifier, Throwable tr, String format, Object... args) {
		String msg = getMessage(format, args);
		w(tag, identifier, msg, tr);
	}
	
	public static void wtf(String tag, String identifier, String msg) {
		android.util.Log.wtf(getTag(tag, identifier), msg);
		CrittercismHelper.leaveBreadcrumb(BC_TEMPLATE, "WTF", msg);
	}
	
	/**
	 * Like the Throwable-only warning overload, this one leaves no breadcrumb.
	 */
	public static void wtf(String tag, String identifier, Throwable tr) {
		android.util.Log.wtf(getTag(tag, identifier), tr);
	}
	
	public static void wtf(String tag, String identifier, String msg, Throwable tr) {
		android.util.Log.wtf(getTag(tag, identifier), msg, tr);
		CrittercismHelper.leaveBreadcrumb(BC_TEMPLATE_THR, "WTF", msg, tr.getMessage());
	}
	
	public static void wtf(String tag, String identifier, String format, Object... args) {
		String msg = getMessage(format, args);
		wtf(tag, identifier, msg);
	}
	
	public static void wtf(String tag, String identifier, Throwable tr, String format, Object... args) {
		String msg = getMessage(format, args);
		wtf(tag, identifier, msg, tr);
	}
	
	/**
	 * A null or empty identifier returns the tag unchanged, with no " - " suffix.
	 */
	private static String getTag(String tag, String identifier) {
		if(identifier == null || identifier.isEmpty()) {
			return tag;
		}
		
		return String.format(Locale.US, LOG_TAG_TEMPLATE, tag, identifier);
	}
	
	/**
	 * Locale.US keeps digits and decimal points the same on every device locale. A format that
	 * does not match its arguments throws from String.format back to the calling log method.
	 */
	private synchronized static String getMessage(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}
