package com.mellanix.baize.core.interaction;

import lombok.Data;

/**
 * An event raised by the user on an object, e.g. a catalog node.
 */
@Data
public class ActionEvent<T> {

    /**
     * Event name: an {@link ActionEventName} or a custom one such as "createTable".
     */
    private String event;

    private T data;
}
