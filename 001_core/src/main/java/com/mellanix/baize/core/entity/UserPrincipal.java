package com.mellanix.baize.core.entity;

import lombok.Data;

/**
 * The user of the current thread.
 */
@Data
public class UserPrincipal {
}
