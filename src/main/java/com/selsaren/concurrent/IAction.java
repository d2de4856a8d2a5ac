/*
 * Declares an action that takes no arguments, returns nothing, and runs through execute.
 */
package com.selsaren.concurrent;

public interface IAction {

    void execute();

}
