/*
 * Input kinds for an InputComponent: string, number or password.
 */
package com.mellanix.baize.core.config4ui;

public enum InputType {

    String,

    Number,

    Password;
}
