package com.mellanix.baize.core.interaction.ui;

/**
 * @description: UI action handler
 */
public interface UIActionComponent {
}
