/*
 * Declares an empty MySQL options class with no members.
 */
package com.mellanix.baize.plugins;

public class MysqlOptions {
}
