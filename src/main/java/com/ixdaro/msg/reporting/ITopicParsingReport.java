package com.ixdaro.msg.reporting;

/**
 * The report of the parsing of the messages fetched from a topic.
 */
public interface ITopicParsingReport {
}
