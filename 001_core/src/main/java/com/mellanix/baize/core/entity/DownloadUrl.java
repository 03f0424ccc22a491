package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * Where a resource file is downloaded from.
 */
@Data
public class DownloadUrl {
}
