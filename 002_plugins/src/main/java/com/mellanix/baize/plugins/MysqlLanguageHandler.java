/*
 * Supplies the MySQL editor with autocompletion data and formats SQL text. getLanguageConfig
 * collects per-database table lists through the connect executor into a two-minute cache. Repeated
 * calls within that window query only databases that have no cached entry. formatParagraph splits
 * content on semicolons into SQL and comment paragraphs and formats each SQL paragraph. If
 * formatting throws, it keeps the original text.
 */
package com.mellanix.baize.plugins;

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

public class MysqlLanguageHandler implements LanguageHandler {

    private static final Logger log = LoggerFactory.getLogger(MysqlLanguageHandler.class);
    private MysqlConnectExecutor mysqlConnectExecutor;

    public MysqlLanguageHandler(MysqlConnectExecutor mysqlConnectExecutor) {
        this.mysqlConnectExecutor = mysqlConnectExecutor;
    }

    /**
     * Per handler instance, shared by all calls. Entries expire two minutes after they are
     * written, which limits how stale a table list offered for completion can get.
     */
    private final Cache<String, List<Table>> CACHED_TABLE_SCHEMAS =
            CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES).build();


    @Override
    public LanguageConfig getLanguageConfig(ConnectionSession session) {
        LanguageConfig languageConfig = new LanguageConfig();
        languageConfig.setDialect("Mysql");
        SchemaAutoCompletion schemaAutoCompletion = new SchemaAutoCompletion();
        List<String> schemas = session.getSchemas();
        if (CollectionUtils.isNotEmpty(schemas)) {
            // The first session schema becomes the default, and its tables are reloaded on every
            // call, overwriting any entry under the same key. The key joins all session schemas
            // with dots; for schemas [shop] the key is shop.
            schemaAutoCompletion.setDefaultSchema(schemas.get(0));
            List<Table> tables = mysqlConnectExecutor.listTableByDatabase(new Database(schemas.get(0)));
            CACHED_TABLE_SCHEMAS.put(String.join(".", schemas), tables);
        }
        for (Database database : mysqlConnectExecutor.listDatabase()) {
            String schemaName = database.toString();
            // Only databases whose toString name has no live entry are queried. A second call
            // within two minutes therefore issues no table queries for them.
            if (CACHED_TABLE_SCHEMAS.getIfPresent(schemaName) == null) {
                List<Table> tables = mysqlConnectExecutor.listTableByDatabase(database);
                CACHED_TABLE_SCHEMAS.put(schemaName, tables);
            }

        }
        // A copied snapshot is handed out, so later cache writes or expirations do not alter the
        // map already placed in the config.
        schemaAutoCompletion.setSchemas(new HashMap<>(CACHED_TABLE_SCHEMAS.asMap()));
        languageConfig.setSchemaAutoCompletion(schemaAutoCompletion);

        return languageConfig;
    }

    @Override
    public SqlResult formatParagraph(ConnectionSession session, String content, FormatOption formatOption) {
        SqlFormatOption option = new SqlFormatOption();
        option.setDialect("MySql");
        option.setLinesBetweenQueries(formatOption.getLinesBetween());
        option.setLineSeparator(formatOption.getLineSeparator());
        option.setTabIndent(formatOption.getTabIndent());

        StringBuilder contentBuilder = new StringBuilder();

        List<Paragraph> paragraphs = ParagraphUtils.parseAndSplitContent(content, ';');
        for (Paragraph paragraph : paragraphs) {
            if(paragraph.getType() == Paragraph.ParagraphType.Sql) {
                String formattedSql = paragraph.getContent();
                try {
                    // On failure the error is logged and the unformatted paragraph is used, so one
                    // bad statement does not stop the rest from being formatted.
                    formattedSql = SqlUtils.formatSql(paragraph.getContent(), option);
                } catch (Exception e) {
                    log.error("", e);
                }
                // With the inline fold type, the formatted SQL goes through formatInLineContent;
                // any other fold type appends it unchanged.
                if (formatOption.getFoldType() == FormatOption.FoldType.inline) {
                    contentBuilder.append(ParagraphUtils.formatInLineContent(formattedSql, formatOption));
                } else {
                    contentBuilder.append(formattedSql);
                }
                // Each SQL paragraph is followed by getLinesBetween separators; for example, 2
                // gives two separators. This loop adds none after comment paragraphs.
                for (int i = 0; i < formatOption.getLinesBetween(); i++) {
                    contentBuilder.append(formatOption.getLineSeparator());
                }
            } else {
               contentBuilder.append(ParagraphUtils.formatCommentParagraph(paragraph, formatOption));
            }
        }
        return SqlResult.builder().sql(contentBuilder.toString()).build();
    }
}
