package com.mellanix.baize.common.util;

/**
 * Display languages.
 */
public enum Language {
    EN_US,
    ZH_CN
}
