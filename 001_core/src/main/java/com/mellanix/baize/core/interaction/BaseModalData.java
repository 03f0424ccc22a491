package com.mellanix.baize.core.interaction;

import lombok.Data;

/**
 * Common data of a modal dialog.
 */
@Data
public class BaseModalData {

    private UITemplate type;

    private String title;

    private String content;
}
