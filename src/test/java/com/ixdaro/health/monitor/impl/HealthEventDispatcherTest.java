/*
 * Checks health event dispatch through the global IHealthEventDispatcher and a local
 * HealthEventDispatcher, and the tag acceptor specifications that choose which handlers get an
 * event. Handlers receive events on another thread, so each test waits on a blocking queue for up
 * to 10 seconds instead of checking right after dispatch. The global handler is removed in a
 * finally block, so it cannot receive events meant for other tests.
 */
package com.ixdaro.health.monitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.health.monitor.IComposerHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.IHealthEventHandler;
import com.ixdaro.health.monitor.ITagAcceptor;
import com.selsaren.memory.impl.PlatformOperations;

/** Health events dispatched to handlers. */
public class HealthEventDispatcherTest {

	@Test
	public void jvmHealthCheckReachesTheInterestedHandler() throws InterruptedException {
		// Bounded to 4 entries: a handler's add throws once it is full.
		final BlockingQueue<JvmHealthCheck.JvmMemoryReport> reports = new ArrayBlockingQueue<>(4);
		// Accepts the exact tag set "jvm" plus "memory" from FINE, the level of the memory report
		// below.
		final ITagAcceptor acceptor = TagAcceptor.createFromStringSpecification("jvm+memory=FINE,disable");
		final IComposerHealthEventHandler handler = new IComposerHealthEventHandler() {
			@Override
			public ITagAcceptor getTagAcceptor() {
				return acceptor;
			}

			@Override
			public void onJvmMemoryReport(final JvmHealthCheck.JvmMemoryReport report) {
				reports.add(report);
			}

			@Override
			public void onUnknownEvent(final IHealthEvent event) {
				// Any event other than the memory report throws, so an unexpected event cannot
				// pass unnoticed.
				throw new AssertionError(event);
			}
		};
		IHealthEventDispatcher.addHandler(handler);
		try {
			new JvmHealthCheck().run();
			// Waits up to 10 seconds, since the report arrives on the dispatching thread.
			final JvmHealthCheck.JvmMemoryReport report = reports.poll(10, TimeUnit.SECONDS);
			assertNotNull(report);
			// The report carries the same maximum direct memory that PlatformOperations gives.
			assertEquals(PlatformOperations.getMaxDirectMemory(), report.getMaxDirectMemory());
			assertTrue(report.getMaxHeap() > 0 && report.getThreadCount() > 0);
			assertTrue(report.toString().contains("Direct[used="), report.toString());
		} finally {
			IHealthEventDispatcher.removeHandler(handler);
		}
		// Removing a handler that is no longer registered throws.
		assertThrows(IxdaRoRuntimeException.class, () -> IHealthEventDispatcher.removeHandler(handler));
	}

	@Test
	public void tagAcceptorPrefersExactTagsThenWildcardsThenTheDefault() {
		// An exact tag set, a wildcard prefix and the "all" default, each with its own minimum
		// level.
		final ITagAcceptor acceptor = TagAcceptor.createFromStringSpecification("jvm+memory=FINE,query*=WARNING,all=SEVERE");
		// The lowest level among the entries, FINE here, is the minimum over all.
		assertEquals(Level.FINE, acceptor.getMinimumLevel());
		assertTrue(acceptor.isInterestedIn(Level.FINE, Set.of("jvm", "memory")));
		assertFalse(acceptor.isInterestedIn(Level.INFO, Set.of("jvm")), "not an exact match: the default applies");
		// "query*" covers a tag set containing "query", so WARNING passes and INFO does not.
		assertTrue(acceptor.isInterestedIn(Level.WARNING, Set.of("query", "slow")));
		assertFalse(acceptor.isInterestedIn(Level.INFO, Set.of("query", "slow")));
		// Tags matched by no entry fall back to "all" at SEVERE.
		assertTrue(acceptor.isInterestedIn(Level.SEVERE, Set.of("other")));
		// A wildcard cannot be combined with '+' in one tag set.
		assertThrows(IllegalArgumentException.class, () -> TagAcceptor.createFromStringSpecification("a+*"));
	}

	@Test
	public void aFailingHandlerDoesNotStopTheOthers() throws InterruptedException {
		final HealthEventDispatcher dispatcher = new HealthEventDispatcher();
		// Cleared first, so the two handlers below are the only ones this dispatcher holds.
		dispatcher.clearEventHandlers();
		final ITagAcceptor all = TagAcceptor.createFromStringSpecification("all=INFO");
		final BlockingQueue<IHealthEvent> received = new ArrayBlockingQueue<>(4);
		dispatcher.addEventHandler(new IHealthEventHandler() {
			@Override
			public ITagAcceptor getTagAcceptor() {
				return all;
			}

			@Override
			public void onUnknownEvent(final IHealthEvent event) {
				// Throws on every event it receives.
				throw new IllegalStateException("failing handler");
			}
		});
		dispatcher.addEventHandler(new IHealthEventHandler() {
			@Override
			public ITagAcceptor getTagAcceptor() {
				return all;
			}

			@Override
			public void onUnknownEvent(final IHealthEvent event) {
				received.add(event);
			}
		});
		// Both handlers start at INFO, so a FINE event interests neither.
		assertFalse(dispatcher.isInterestedIn(Level.FINE, Set.of("jvm")));

		final IHealthEvent event = new JvmHealthCheck().createEvent();
		dispatcher.dispatch(event);
		// The second handler gets the event even though the first one threw.
		assertEquals(event, received.poll(10, TimeUnit.SECONDS));
		// The dispatching thread survives the failure.
		dispatcher.dispatch(event);
		assertEquals(event, received.poll(10, TimeUnit.SECONDS));
	}
}
