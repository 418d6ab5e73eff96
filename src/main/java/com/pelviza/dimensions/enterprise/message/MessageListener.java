/*
 * Names the Message classes that a listener takes from the MessageBus.
 */
package com.pelviza.dimensions.enterprise.message;

import java.util.List;

/**
 * A listener on the MessageBus. For each listed type it declares onMessage(thatType).
 */
public interface MessageListener {

    List<Class<? extends Message>> getMessageClasses();
}
