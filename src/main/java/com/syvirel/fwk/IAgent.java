package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Properties;

/**
 * Interface tracing an agent
 *
 */
public interface IAgent extends IExtendedPluginValue {
	
	/**
	 * Enumeration of possible States of an {@link IAgent}
	 *
	 */	
	enum State {
		/**
		 * Order of the constants is fixed by this declaration, so ordinal comparisons depend on
		 * it.
		 */
		NONE, INIT, STARTED, PAUSED, STOPPED, TRANSIENT
	}
		
	/**
	 * Interface to {@link Runnable} which run on transition 
	 * between two {@link IAgent} status
	 *
	 */	
	interface ITransition {

		/**
		 * Method to run on transition between two states
		 * @param from
		 * @param to
		 * @throws AgentException
		 */
		void run(State from, State to) throws AgentException;
	}

	/**
	 * Initialization method of the {@link IAgent} taking properties values
	 * and defining the state of the agent (only if agent.state is not set) 
	 * 
	 * @param props {@link Properties} usually found in Spring context files, giving {@link IAgent} property values.
	 * @throws AgentException
	 */
	void init(Properties props) throws AgentException;

	/**
	 * @return the properties use at initialization.
	 */
	Properties getProperties();

	/**
	 * @return agent status
	 */
	State getStatus();

	/**
	 * Method to run the agent
	 * @throws AgentException
	 */
	void start() throws AgentException;
	
	/**
	 * Method to put the agent in Pause
	 * @throws AgentException
	 */
	void pause() throws AgentException;
	
	/**
	 * Method to start back an agent in Pause
	 * @throws AgentException
	 */
	void resume() throws AgentException;
	
	/**
	 * Method to Stop an Agent
	 * @throws AgentException
	 */
	void stop() throws AgentException;
	
}
