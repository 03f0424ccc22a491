package com.mellanix.baize.core.interaction.ui.dto;

import lombok.Data;

/**
 * Keys of a key-value database.
 */
@Data
public class KeysResult {
}
