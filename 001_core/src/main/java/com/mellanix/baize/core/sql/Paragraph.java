package com.mellanix.baize.core.sql;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A piece of a script: either an SQL statement or a comment.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Paragraph {
    private ParagraphType type;
    private String content;

    public enum ParagraphType {
        Sql, Comment
    }
}
