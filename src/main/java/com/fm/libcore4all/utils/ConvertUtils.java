/*
 * Lazily made singleton that turns throwables and dates into text.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.Model;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvertUtils {

	private static final String TAG = ConvertUtils.class.getName();

	/**
	 * Pattern with millisecond precision. Formatting uses the JVM's default time zone and locale.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private static volatile Model<ConvertUtils> convertUtilsModel = new Model<>(null);

	public static ConvertUtils getInstance() {
		ConvertUtils result = null;
		// Creation happens under the Model's lock, so concurrent first calls share one instance.
		synchronized (convertUtilsModel) {
			result = convertUtilsModel.getObject();
			if (result == null) {
				result = new ConvertUtils();
				convertUtilsModel.setObject(result);
			}
		}
		return result;
	}

	protected ConvertUtils() {
	}

	/**
	 * The full stack trace text, causes included; "" for null.
	 */
	public String convertThrowableToString(Throwable ex) {
		String result = "";
		if (ex != null) {
			StringWriter stringWriter = new StringWriter();
			// printStackTrace writes the trace, with its causes and suppressed exceptions, into
			// the StringWriter.
			ex.printStackTrace(new PrintWriter(stringWriter));
			result = stringWriter.toString();
		}
		return result;
	}

	/**
	 * A new format each call, since SimpleDateFormat is not thread-safe.
	 */
	public String convertDateToStr(Date date) {
		// The date must not be null.
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}
}
