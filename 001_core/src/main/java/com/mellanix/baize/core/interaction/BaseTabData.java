package com.mellanix.baize.core.interaction;

import lombok.Data;

/**
 * Common data of a tab.
 */
@Data
public class BaseTabData {

    private UITemplate type;

    private String key;

    private String title;
}
