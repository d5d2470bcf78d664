/*
 * Makes deep copies of object graphs: the object is written with Java serialization into a byte
 * buffer, then read back as new objects. One shared instance comes from getInstance, and errors go
 * to the caller's logger instead of being thrown.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtils {

	private static final String TAG = SerializationUtils.class.getName();

	private static volatile Model<SerializationUtils> serializationUtilsModel = new Model<>(null);

	public static SerializationUtils getInstance() {
		SerializationUtils result = null;
		synchronized (serializationUtilsModel) {
			result = serializationUtilsModel.getObject();
			if (result == null) {
				result = new SerializationUtils();
				serializationUtilsModel.setObject(result);
			}
		}
		return result;
	}

	protected SerializationUtils() {
	}

	/**
	 * A deep copy made by Java serialization, so everything reachable from the source must be
	 * Serializable. On failure the error is logged and the result is the source itself when
	 * returnSourceOnError is true, else null.
	 */
	public Object cloneAsSafe(IAppLogger appLogger, Object source, boolean returnSourceOnError) {
		Object result = null;
		try {
			// A null source skips the copy and gives null, whatever returnSourceOnError says.
			if (source != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The writer is closed before the bytes are taken, so everything it buffered is
				// already in the array.
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(source);
				}
				// Reading back builds new objects for the whole graph; references that were shared
				// inside the source stay shared inside the copy.
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
					result = in.readObject();
				}
			}
		} catch (Throwable ex) {
			appLogger.logError(TAG, "", ex);
			// With returnSourceOnError the caller gets the very same object back, so any change to
			// the result also changes the source.
			result = returnSourceOnError ? source : null;
		}
		return result;
	}
}
