package com.syvirel.fwk.impl;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent.ITransition;
import com.syvirel.fwk.IAgent.State;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>
 * Agent state. Thread-safe holder of an agent state.
 * </p>
 *
 */
public class AgentState {

	/** Agent state */
	protected final AtomicReference<State> ref;

	/**
	 * Default constructor using {@link State#NONE} as first value.
	 */
	public AgentState() {
		this(State.NONE);
	}

	/**
	 * Default constructor.
	 *
	 * @param state
	 *            Initial state
	 */
	public AgentState(State state) {
		// A null initial state falls back to NONE, so the reference never holds null from
		// construction.
		ref = new AtomicReference<>(state == null ? State.NONE : state);
	}

	/**
	 * @return Agent state
	 */
	public State getState() {
		return ref.get();
	}

	/**
	 * Throws an exception when the current agent state doesn't match the
	 * specified state.
	 *
	 * @param expected
	 *            Expected state
	 * @throws AgentException
	 *             In case of state mismatch
	 */
	public void assertState(State expected) throws AgentException {
		final State s = getState();
		if (s != expected) {
			throw new AgentException("Invalid agent state: expected {0} but actually is {1}.", expected, s);
		}
	}

	/**
	 * Throws an exception when the current agent state doesn't match the
	 * specified state.
	 *
	 * @param allowedState1
	 *            State
	 * @param allowedState2
	 *            State
	 * @throws AgentException
	 *             In case of state mismatch
	 */
	public void assertState(State allowedState1, State allowedState2) throws AgentException {
		final State s = getState();
		if (s != allowedState1 && s != allowedState2) {
			throw new AgentException("Invalid agent state: expected {0} but actually is {1}.", Arrays.toString(new Object[] {
					allowedState1, allowedState2
	                }), s);
		}
	}

	/**
	 * Throws an exception when the current agent state is not one of allowed
	 * states.
	 *
	 * @param allowedStates
	 *            List of allowed states
	 * @throws AgentException
	 *             In case of state mismatch
	 */
	public void assertState(State... allowedStates) throws AgentException {
		final State s = getState();
		// A null allowedStates array matches nothing, so this always throws in that case.
		if (!contains(allowedStates, s)) {
			throw new AgentException("Invalid agent state: expected {0} but actually is {1}.", Arrays.toString(allowedStates), s);
		}
	}

	/**
	 * Sets an agent state whatever its current state is.
	 *
	 * @param newState
	 *            Agent new state
	 * @return Previous agent state
	 */
	public State setState(State newState) {
		State current;
		do {
			current = ref.get();
			// Even this unconditional set refuses to overwrite TRANSIENT, so it cannot break an
			// ongoing transition.
			if (State.TRANSIENT == current) {
				throw new IllegalStateException("Blocking transition state", new TransientAgentException(newState));
			}
		} while (!ref.compareAndSet(current, newState));
		return current;
	}

	/**
	 * Sets an agent state, but throws an exception if the current state is
	 * not allowed.
	 *
	 * @param newState
	 *            Agent new state
	 * @param allowedStates
	 *            Allowed previous states
	 * @return Previous agent state
	 * @throws AgentException
	 *             In case of state mismatch
	 */
	public State setState(State newState, State... allowedStates) throws AgentException {
		State current;
		do {
			// Compare-and-set loop: if another thread changes the state between the read and the
			// CAS, the checks run again against the new value.
			current = ref.get();

			// Throws an exception when a transition is in progress and immediately fails
			if (State.TRANSIENT == current) {
				throw new TransientAgentException(allowedStates, newState);
			}

			// Tests if the current state allows the state transition
			if (!contains(allowedStates, current)) {
				// Checked inside the loop so the allowed-state test always applies to the exact
				// value that the CAS replaces.
				throw new AgentException(
	                    "Agent illegal state transition detected: "
	                            + "trying to change from {0} to {1} but the authorized previous states are {2}.",
	                    current,
	                    newState,
	                    Arrays.toString(allowedStates));
			}
		} while (!ref.compareAndSet(current, newState));

		return current;
	}

	/**
	 * Executes a transition from an allowed set of states using a transient
	 * state.
	 *
	 * @param onTransition
	 *            Transition behavior
	 * @param newState
	 *            Agent new state
	 * @param allowedStates
	 *            Allowed previous states
	 * @return Previous agent state
	 * @throws AgentException
	 *             In case of state mismatch or transition failure
	 */
	public State transitionState(ITransition onTransition, State newState, State... allowedStates) throws AgentException {
		State current;
		do {
			// The CAS moves the state to TRANSIENT before the callback runs, so a concurrent
			// transition sees TRANSIENT and fails at once instead of waiting.
			current = ref.get();

			// Throws an exception when a transition is in progress and immediately fails
			if (State.TRANSIENT == current) {
				throw new TransientAgentException(allowedStates, newState);
			}

			// Tests if the current state allows the state transition
			if (!contains(allowedStates, current)) {
                throw new AgentException(
                        "Agent illegal state transition detected: "
                                + "trying to change from {0} to {1} but the authorized previous states are {2}.",
                                current,
                                newState,
                                Arrays.toString(allowedStates));
            }

		} while (!ref.compareAndSet(current, State.TRANSIENT));

		// Execute transition action
		if (onTransition != null) {
			// The callback receives the previous state and the target state, in that order.
			try {
				onTransition.run(current, newState);
			} catch (Throwable t) {
				// Any Throwable, including Errors, puts back the pre-transition state so the agent
				// does not stay stuck in TRANSIENT.
				ref.set(current);
                throw new AgentException(t, "State transition {0} => {1} failed because of an internal exception.", current,
                        newState);
			}
		}

		// Set the new state
		ref.set(newState);

		// The state was set to newState just before this return, with a plain set, because only
		// this thread can leave TRANSIENT.
		return current;
	}

	/**
	 * @param allowedStates List of allowed states
	 * @param state State
	 * @return true if state is in allowedStates
	 */
	protected static boolean contains(State[] allowedStates, State state) {
		// Identity comparison is enough because State values are compared with ==.
		if (allowedStates != null) {
			for (State value : allowedStates) {
				if (value == state) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Exception thrown when two concurrent transitions come in collision.
	 */
	public static class TransientAgentException extends AgentException {

		/** SerialVersionUID. */
		private static final long serialVersionUID = 50800L;


		/**
		 * Constructor.
		 *
		 * @param newState
		 *            new state.
		 */
		public TransientAgentException(final State newState) {
			super("Cannot transition agent in " + State.TRANSIENT + " to " + newState);
		}

		/**
		 * Constructor.
		 *
         * @param allowedStates
         *            expected previous states
		 * @param newState
		 *            new state.
		 */
		public TransientAgentException(final State[] allowedStates, final State newState) {
			super(
                    "Cannot transition agent in " + State.TRANSIENT + " state from one of " + Arrays.toString(allowedStates) + " to "
                            + newState);
		}

	}

	@Override
	public String toString() {
		return Objects.toString(ref.get());
	}
}
