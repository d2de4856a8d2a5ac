package com.selsaren.store;

/**
 * Marker interface for droppable components.
 * 
 * 
 */
public interface IDroppableComponent {

}
