/*
 * Declares two callbacks for a Kafka view: accept a session id string, and refresh.
 */
package com.evdero.plugin.kafka.dto;

public interface KafkaSection {
    void setSessionId(String sessionId);

    void refresh();
}
