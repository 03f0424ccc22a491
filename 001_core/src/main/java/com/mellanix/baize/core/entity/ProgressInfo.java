package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * Progress of a file download.
 */
@Data
public class ProgressInfo {

    private Long id;

    private Status status;

    /**
     * Total bytes, as the server reports them.
     */
    private Long total;

    /**
     * Bytes received so far.
     */
    private Long current;

    private String errorMsg;

    public enum Status {
        DOWNLOADING,
        COMPLETED,
        CANCELED,
        ERROR
    }
}
