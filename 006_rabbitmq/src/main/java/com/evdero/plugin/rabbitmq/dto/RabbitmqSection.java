/*
 * Contract for a view section that takes a session id and can be refreshed.
 */
package com.evdero.plugin.rabbitmq.dto;

public interface RabbitmqSection {
    void setSessionId(String sessionId);

    void refresh();
}
