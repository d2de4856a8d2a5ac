package com.syvirel.fwk.types.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesComposer;

import org.junit.jupiter.api.Test;

/** Message formats of the composer, filled in the messages of the framework, and the loggers. */
public class MessagesComposerTest {

	/** A type with one constructor. */
	public static class Named {

		/**
		 * The only constructor takes one String, so create(1, 2) matches none.
		 */
		public Named(final String name) {}
	}

	@Test
	public void testMessagesAndLoggers() {
		assertEquals(MessagesComposerTest.class.getName(), MessagesComposer.getLogger(MessagesComposerTest.class).getName());

		// A factory given arguments no constructor takes fails with the composer's message
		final IxdaRoRuntimeException e = assertThrows(IxdaRoRuntimeException.class,
				() -> new Factory<Named>(Named.class).create(1, 2));
		// Named.class concatenates as "class " plus its name, and the arguments print as a list.
		assertEquals("No constructor found for " + Named.class + " with params [1, 2]", e.getMessage());
	}
}
