package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * A stored resource file, such as a driver jar.
 */
@Data
public class ResourceFileInfo {
}
