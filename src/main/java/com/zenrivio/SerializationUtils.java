/*
 * Converts objects to and from byte arrays with standard Java object streams, for blobs stored in
 * databases.
 */
package com.zenrivio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays, for blobs stored in the databases.
 */
public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static byte[] serialize(Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The stream is closed before toByteArray, so all buffered object data has reached the
			// array.
			out.writeObject(value);
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] data) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// The cast is unchecked: a wrong T fails with ClassCastException where the caller
			// assigns the result, not here.
			return (T) in.readObject();
		}
	}
}
