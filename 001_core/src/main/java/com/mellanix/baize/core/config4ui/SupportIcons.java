package com.mellanix.baize.core.config4ui;

/**
 * Lists the icon kinds; each constant has an iconUrl getter.
 */
public enum SupportIcons {
    sql,
    dir,
    python,
    java,
    js,
    lua,
    code,
    databook,
    ;

    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }
}
