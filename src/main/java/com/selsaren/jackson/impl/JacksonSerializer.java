package com.selsaren.jackson.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvirel.fwk.serialization.SerializerException;

/**
 * JSON (de)serialization with one shared Jackson {@link ObjectMapper}.
 */
public class JacksonSerializer {

	/** The shared mapper, thread-safe once configured */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private JacksonSerializer() {}

	/**
	 * @return the shared mapper
	 */
	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}

	/**
	 * Reads a JSON text.
	 *
	 * @param type the type of the read value
	 * @param json the JSON text
	 * @return the read value
	 * @throws SerializerException if the text is not a JSON value of that type
	 */
	public static <T> T deserialize(final JavaType type, final String json) throws SerializerException {
		try {
			// JsonProcessingException also covers mapping errors, so a text of the wrong shape is
			// reported the same way as one that does not parse.
			return OBJECT_MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			// The message carries the whole text, so a large input makes a large message.
			throw new SerializerException("Could not read " + type + " from " + json, e);
		}
	}

}
