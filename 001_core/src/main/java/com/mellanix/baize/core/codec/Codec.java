/*
 * Two-way conversion contract: to maps TO into FROM, and from maps FROM back.
 */
package com.mellanix.baize.core.codec;

public interface Codec<FROM, TO> {

    FROM to(TO instance);

    TO from(FROM source);

}
