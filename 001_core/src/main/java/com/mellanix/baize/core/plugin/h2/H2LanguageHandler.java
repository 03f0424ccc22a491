/*
 * Supplies an H2 editor with its dialect name, schema-to-table autocompletion data and SQL
 * formatting. getLanguageConfig fills a per-handler cache of table lists keyed by schema name. It
 * fills the session's first schema first, then every database the executor lists, and gives the
 * completion config a copy of the cache. formatParagraph splits content on semicolons into
 * paragraphs. It formats SQL paragraphs with an H2 SqlFormatOption and hands comment paragraphs to
 * ParagraphUtils.
 */
package com.mellanix.baize.core.plugin.h2;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.language.LanguageConfig;
import com.mellanix.baize.core.plugin.language.LanguageHandler;
import com.mellanix.baize.core.plugin.language.SchemaAutoCompletion;
import com.mellanix.baize.core.sql.FormatOption;
import com.mellanix.baize.core.sql.Paragraph;
import com.mellanix.baize.core.sql.ParagraphUtils;
import com.mellanix.baize.core.sql.SqlFormatOption;
import com.mellanix.baize.core.sql.SqlUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2LanguageHandler implements LanguageHandler {
  private static final Logger log = LoggerFactory.getLogger(H2LanguageHandler.class);

  private final H2ConnectExecutor h2ConnectExecutor;

  /**
   * Entries expire two minutes after being written, so calls within that window reuse a schema's
   * table list instead of querying again. The cache is an instance field, so each handler keeps
   * its own.
   */
  private final Cache<String, List<Table>> CACHED_TABLE_SCHEMAS = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES).build();

  public H2LanguageHandler(H2ConnectExecutor h2ConnectExecutor) {
    this.h2ConnectExecutor = h2ConnectExecutor;
  }

  @Override
  public LanguageConfig getLanguageConfig(ConnectionSession session) {
    LanguageConfig languageConfig = new LanguageConfig();
    languageConfig.setDialect("H2");

    SchemaAutoCompletion schemaAutoCompletion = new SchemaAutoCompletion();
    List<String> schemas = session.getSchemas();
    // When the session has no schemas, no default schema is set and nothing is cached before the
    // loop.
    if (CollectionUtils.isNotEmpty(schemas)) {
      schemaAutoCompletion.setDefaultSchema(schemas.get(0));

      // This lookup runs even if the schema is already cached, so the default schema's entry is
      // refreshed and its expiry restarted on every call.
      List<Table> tables = h2ConnectExecutor.listTableByDatabase(new Database(schemas.get(0)));
      // The tables are cached under that schema's name, so the loop below does not list it again.
      CACHED_TABLE_SCHEMAS.put(schemas.get(0), tables);
    }

    List<Database> allDatabases = h2ConnectExecutor.listDatabase();
    for(Database database : allDatabases) {
      // The cache key comes from Database.toString(), so the skip below only works when that
      // string equals the schema name used above.
      String schemaName = database.toString();
      if (CACHED_TABLE_SCHEMAS.getIfPresent(schemaName) != null) {
        continue;
      }
      List<Table> tables = h2ConnectExecutor.listTableByDatabase(database);
      CACHED_TABLE_SCHEMAS.put(schemaName, tables);
    }

    // Copying into a HashMap means later puts or expiries in the cache do not change the config
    // that was returned.
    schemaAutoCompletion.setSchemas(new HashMap<>(CACHED_TABLE_SCHEMAS.asMap()));
    languageConfig.setSchemaAutoCompletion(schemaAutoCompletion);
    return languageConfig;
  }

  @Override
  public SqlResult formatParagraph(ConnectionSession session, String content, FormatOption formatOption) {
    SqlFormatOption option = new SqlFormatOption();
    option.setDialect("H2");
    option.setLinesBetweenQueries(formatOption.getLinesBetween());
    option.setLineSeparator(formatOption.getLineSeparator());
    option.setTabIndent(formatOption.getTabIndent());

    StringBuilder contentBuilder = new StringBuilder();
    List<Paragraph> paragraphs = ParagraphUtils.parseAndSplitContent(content, ';');
    for(Paragraph paragraph : paragraphs) {
      if (paragraph.getType() == Paragraph.ParagraphType.Sql) {
        // Starts as the raw text, so a paragraph whose formatting throws is logged and emitted
        // unformatted rather than dropped.
        String formattedSql = paragraph.getContent();
        try {
          formattedSql = SqlUtils.formatSql(paragraph.getContent(), option);
        } catch (Exception e) {
          log.error("Failed to format SQL for H2", e);
        }

        if (formatOption.getFoldType() == FormatOption.FoldType.inline) {
          contentBuilder.append(ParagraphUtils.formatInLineContent(formattedSql, formatOption));
        } else {
          contentBuilder.append(formattedSql);
        }

        // Appends getLinesBetween separators after each SQL paragraph; for example, 2 with "\n"
        // adds two newlines, and zero or a negative count adds none.
        for(int i = 0; i < formatOption.getLinesBetween(); i++) {
          contentBuilder.append(formatOption.getLineSeparator());
        }
      } else {
        // Comment paragraphs get no trailing separators from this loop.
        contentBuilder.append(ParagraphUtils.formatCommentParagraph(paragraph, formatOption));
      }
    }

    return SqlResult.builder().sql(contentBuilder.toString()).build();
  }

}
