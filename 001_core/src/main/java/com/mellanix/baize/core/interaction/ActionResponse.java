package com.mellanix.baize.core.interaction;

import lombok.Data;

/**
 * Answer to an action event: what the front end should do and its data.
 */
@Data
public class ActionResponse<T> {

    private String actionName;

    private T data;
}
