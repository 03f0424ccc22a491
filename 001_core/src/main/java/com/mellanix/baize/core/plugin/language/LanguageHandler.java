/*
 * Declares what a language handler supplies for a ConnectionSession: its LanguageConfig, and a
 * paragraph formatted under a FormatOption as an SqlResult.
 */
package com.mellanix.baize.core.plugin.language;

import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.sql.FormatOption;

public interface LanguageHandler {
    LanguageConfig getLanguageConfig(ConnectionSession connectionSession);
    SqlResult formatParagraph(ConnectionSession connectionSession, String paragraph, FormatOption formatOption);
}
