package com.ixdaro.health.monitor;

import java.util.Set;
import java.util.logging.Level;

/**
 * Implementation of this interface may decide to allow and/or skip events, based on their {@link
 * IHealthEvent#getTags()} set.
 */
public interface ITagAcceptor {

  /**
   * @return the minimum level this acceptor is interested in.
   */
  Level getMinimumLevel();

  /**
   * @param level the "level" of a potentially interested event
   * @param tags the set of tags of the potentially interested event
   * @return <code>true</code> if the handler is interested in the event given in parameter.
   */
  boolean isInterestedIn(Level level, Set<String> tags);
}
