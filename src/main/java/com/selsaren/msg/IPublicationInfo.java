/*
 * Empty marker type passed to the message-published callbacks.
 */
package com.selsaren.msg;

public interface IPublicationInfo {

}
