package com.pelviza.dimensions.enterprise.message;

/**
 * A message that can be posted on the MessageBus.
 */
public interface Message {
}
