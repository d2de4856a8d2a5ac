package com.syvirel.fwk.impl;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;

import java.util.Properties;

/**
 * <p>
 * Basic atomic agent : Atomic lifecycle operations. <br/>
 * <br/>
 * Simplification compared to the generic consistency model of {@link IAgent} :
 * no composite agent support.<br/>
 * <br/>
 * The lifecycle operations move the agent between the following states:
 * <ul>
 * <li>{@link AAtomicAgent#init(Properties)}: from {@link IAgent.State#NONE} or
 * {@link IAgent.State#PAUSED} to {@link IAgent.State#INIT}.</li>
 * <li>{@link AAtomicAgent#start()}: from {@link IAgent.State#INIT} to
 * {@link IAgent.State#STARTED}.</li>
 * <li>{@link AAtomicAgent#pause()}: from {@link IAgent.State#STARTED} to
 * {@link IAgent.State#PAUSED}.</li>
 * <li>{@link AAtomicAgent#resume()}: from {@link IAgent.State#PAUSED} to
 * {@link IAgent.State#STARTED}.</li>
 * <li>{@link AAtomicAgent#stop()}: from {@link IAgent.State#STARTED} or
 * {@link IAgent.State#PAUSED} to {@link IAgent.State#STOPPED}.</li>
 * </ul>
 * </p>
 *
 * @see AgentState
 *
 */
public abstract class AAtomicAgent implements IAgent {

    /** Agent state. */
    protected final AgentState state = new AgentState();

    /** Properties. */
    protected Properties properties;

    @Override
    public State getStatus() {
        return state.getState();
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    /**
     * @throws AgentException
     *             In case another state is expected.
     */
    @Override
    public void init(final Properties properties) throws AgentException {
        // The lambda's first argument is the previous state, so doInit receives NONE or PAUSED.
        // The state reads TRANSIENT while doInit runs, and other lifecycle calls fail fast
        // meanwhile.
        transitionState((t, s) -> doInit(t, properties), IAgent.State.INIT, IAgent.State.NONE, IAgent.State.PAUSED);
        // Hooks run only after the new state is set. An exception from a hook does not roll the
        // state back, so the agent stays in INIT here.
        afterInit();
    }

    protected void afterInit() {}

    /**
     * Requires {@link IAgent.State#STARTED} state.
     */
    @Override
    public void pause() throws AgentException {
        // Only a STARTED agent can pause. doPause receives STARTED as its argument.
        transitionState((t, s) -> doPause(t), IAgent.State.PAUSED, IAgent.State.STARTED);
        afterPause();
    }

    protected void afterPause() {}

    /**
     * Requires {@link IAgent.State#PAUSED} state.
     */
    @Override
    public void resume() throws AgentException {
        transitionState((t, s) -> doResume(t), IAgent.State.STARTED, IAgent.State.PAUSED);
        afterResume();
    }

    protected void afterResume() {}

    /**
     * Requires {@link IAgent.State#INIT} state.
     */
    @Override
    public void start() throws AgentException {
        transitionState((t, s) -> doStart(t), IAgent.State.STARTED, IAgent.State.INIT);
        afterStart();
    }

    protected void afterStart() {}

    /**
     * Requires {@link IAgent.State#STARTED} or {@link IAgent.State#PAUSED}
     * state.
     */
    @Override
    public void stop() throws AgentException {
        // Stop is accepted from both STARTED and PAUSED. Any other state, including STOPPED
        // itself, throws AgentException.
        transitionState((t, s) -> doStop(t), IAgent.State.STOPPED, IAgent.State.STARTED, IAgent.State.PAUSED);
        afterStop();
    }

    protected void afterStop() {}

    /**
     * Stores the given properties.
     *
     * @throws AgentException
     *             In case of trouble while initializing the agent
     */
    protected void doInit(final IAgent.State tState, final Properties properties) throws AgentException {
        // Runs inside the transition. If a subclass throws here, the state goes back to its
        // previous value, but properties set before the throw stay set.
        this.properties = properties;
    }

    /**
     * Default implementation do nothing.
     *
     * @throws AgentException
     *             In case of trouble while pausing the agent
     */
    protected void doPause(final IAgent.State tState) throws AgentException {
        // Nothing to do by default
    }

    /**
     * Default implementation do nothing.
     *
     * @throws AgentException
     *             In case of trouble while resuming the agent
     */
    protected void doResume(final IAgent.State tState) throws AgentException {
        // Nothing to do by default
    }

    /**
     * Default implementation do nothing.
     *
     * @throws AgentException
     *             In case of trouble while starting the agent
     */
    protected void doStart(final IAgent.State tState) throws AgentException {
        // Nothing to do by default
    }

    /**
     * Default implementation do nothing.
     *
     * @throws AgentException
     *             In case of trouble while stopping the agent
     */
    protected void doStop(final IAgent.State tState) throws AgentException {
        // Nothing to do by default
    }

    /**
     * Update the Agent state atomically, running the transition in between.
     *
     * @param onTransition
     *            Transition behavior
     * @param state
     *            New Agent state
     * @param expected
     *            Allowed previous states
     * @throws AgentException
     *             In case the state can't be set up to this value
     */
    protected void transitionState(
            final IAgent.ITransition onTransition,
            final IAgent.State state,
            final IAgent.State... expected)
            throws AgentException {
        // Delegates to AgentState, which holds TRANSIENT during the callback, restores the old
        // state on failure, and sets the new state on success.
        this.state.transitionState(onTransition, state, expected);
    }
}
