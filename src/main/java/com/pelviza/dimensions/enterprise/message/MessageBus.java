package com.pelviza.dimensions.enterprise.message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Message bus that allows a Message to be posted.
 * Each Message Listener registered on the bus will then take action based on their listener implementation
 * and the type of Message posted.
 */
public class MessageBus {

    private static final String ON_MESSAGE_METHOD = "onMessage";

    List<MessageListener> listeners = new ArrayList<>();

    private Method getOnMessageMethod(MessageListener listener, Class<? extends Message> messageClass) throws NoSuchMethodException {

        // getDeclaredMethod finds only methods declared on the listener's own class with this
        // exact parameter type, so an inherited onMessage, or one taking a supertype, is not
        // found.
        return listener.getClass().getDeclaredMethod(ON_MESSAGE_METHOD, messageClass);
    }

    private <M extends Message> boolean isListeningTo(MessageListener listener, M message) {
        boolean listensTo = false;
        final Class messageClass = message.getClass();

        final List<Class<? extends Message>> messageTypes = listener.getMessageClasses();
        for (final Class<? extends Message> listenedClass : messageTypes) {
            // Exact class match: a message whose class is a subclass of a listened type is not
            // delivered.
            if (listenedClass.equals(messageClass)) {
                listensTo = true;
                break;
            }
        }

        return listensTo;
    }

    private <M extends Message> void validateListener(MessageListener listener) {

        for (Class messageClass : listener.getMessageClasses()) {
            try {
                getOnMessageMethod(listener, messageClass);

            } catch (NoSuchMethodException e) {
                final String s = "Listener cannot be registered.  It does not implement the method: + "
                        + ON_MESSAGE_METHOD + "(" + messageClass.getSimpleName() + ")";

                throw new IllegalArgumentException(s);
            }
        }
    }

    /**
     * Registers the provided message listener
     *
     * @param listener the message listener to be registered
     * @throws IllegalArgumentException if the message listener does not have the appropriate method for the message
     */
    public synchronized void register(MessageListener listener) {

        // Validation runs first, so a listener lacking a handler for any listed type throws and is
        // never added.
        validateListener(listener);

        // Registering the same listener twice keeps one entry, so it receives each message once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Posts a message to the message bus.  The type of Message posted will determine
     * the behavior of the Listeners.
     *
     * @param message the message to deliver to the listeners registered for its type
     * @param <M>     the type of the message
     */
    public synchronized <M extends Message> void post(M message) {

        final Class messageClass = message.getClass();

        // Handlers must not register or unregister on this bus, because the lock is reentrant and
        // the list would change during this loop.
        for (MessageListener listener : listeners) {
            try {
                if (isListeningTo(listener, message)) {
                    final Method method = getOnMessageMethod(listener, messageClass);
                    method.invoke(listener, message);
                }

            } catch (Exception e) {
                // A failing listener only prints its trace, and delivery to the remaining
                // listeners continues.
                e.printStackTrace();
            }
        }
    }

    public synchronized void unregister(MessageListener listener) {

        listeners.remove(listener);
    }
}
