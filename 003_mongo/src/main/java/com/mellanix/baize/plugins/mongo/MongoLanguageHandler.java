/*
 * Supplies the editor language configuration and the formatter for the mongoShell query language.
 * getLanguageConfig parses a bundled syntax resource into a LanguageConfig. When the session has
 * schemas, it adds that database's collection names as builtin words and completions under the
 * alias "db". Collection lists are fetched through the shared MongoConnectExecutor and cached for
 * five minutes, keyed by the joined schema path. formatParagraph splits shell text into one
 * chained call per line in a single regex pass.
 */
package com.mellanix.baize.plugins.mongo;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.FileUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.core.plugin.language.BaseAutoCompletion;
import com.mellanix.baize.core.plugin.language.LanguageConfig;
import com.mellanix.baize.core.plugin.language.LanguageHandler;
import com.mellanix.baize.core.plugin.language.SchemaAutoCompletion;
import com.mellanix.baize.core.sql.FormatOption;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MongoLanguageHandler implements LanguageHandler {

    private MongoConnectExecutor mongoConnectExecutor;

    /**
     * Raw syntax text shared by all instances and read from the class path on first use.
     * Concurrent first calls may each read the resource, but each stores the same text.
     */
    private static volatile String mongoSyntaxFileContent = null;
    public MongoLanguageHandler(MongoConnectExecutor mongoConnectExecutor) {
        this.mongoConnectExecutor = mongoConnectExecutor;
    }

    /**
     * Per-instance cache keyed by the session schemas joined with ".", so ["shop"] gives "shop".
     * Entries expire five minutes after they are written, so newly created collections appear
     * within that time.
     */
    private final Cache<String, List<Table>> CACHED_TABLE_SCHEMAS = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    @Override
    public LanguageConfig getLanguageConfig(ConnectionSession session) {
        if (Objects.isNull(mongoSyntaxFileContent)) {
            mongoSyntaxFileContent = FileUtils.readInputStreamContent(
                    this.getClass().getClassLoader().getResourceAsStream("mongoSyntax.txt"));
        }
        // Parsed again on every call. The collection names added below therefore change a fresh
        // object, never the shared text.
        LanguageConfig languageConfig =
                JSONObject.parseObject(mongoSyntaxFileContent, Feature.AllowUnQuotedFieldNames)
                        .toJavaObject(LanguageConfig.class);
        SchemaAutoCompletion schemaAutoCompletion = new SchemaAutoCompletion();
        List<String> schemas = session.getSchemas();
        if (CollectionUtils.isNotEmpty(schemas)) {
            // Tables are registered under the name "db", the name the shell uses for the current
            // database.
            schemaAutoCompletion.setDefaultSchema("db");
            // An empty cached list counts as a miss, so a database with no collections is queried
            // again on every call. Only the first schema names the database that is listed, though
            // the cache key uses all of them.
            List<Table> tables = CACHED_TABLE_SCHEMAS.getIfPresent(String.join(".", schemas));
            if(CollectionUtils.isEmpty(tables)){
                tables = mongoConnectExecutor.listTableByDatabase(new Database(schemas.get(0)));
                CACHED_TABLE_SCHEMAS.put(String.join(".", schemas),tables);
            }
            Set<String> builtinWords = tables.stream().map(Table::getName).collect(Collectors.toSet());
            // Collection names join the builtin words read from the syntax file.
            languageConfig.getDialectSpec().getBuiltin().addAll(builtinWords);
            HashMap<String, List<Table>> schemaTables = new HashMap<>();
            schemaTables.put("db",tables);
            schemaAutoCompletion.setSchemas(schemaTables);
            Set<String> propertiesWords = new HashSet<>();
            List<BaseAutoCompletion> properties = new ArrayList<>(propertiesWords.stream().map(
                    prop -> new BaseAutoCompletion(prop, prop, String.format("\"%s\"", prop), null, null, null))
                    .toList());
            // Every builtin word, including the collection names just added, becomes a completion
            // tagged "function".
            properties.addAll(languageConfig.getDialectSpec().getBuiltin().stream().map(prop -> new BaseAutoCompletion(prop, prop, prop, null, null,
                    "function")).collect(Collectors.toSet()));
            // This replaces the syntax file's property completions with the list built above.
            languageConfig.getSyntaxAutoCompletion().setProperties(properties);
        }
        // Set even when the session has no schemas; in that case it carries no default schema and
        // no tables.
        languageConfig.setSchemaAutoCompletion(schemaAutoCompletion);
        return languageConfig;
    }

    /**
     * Example: db.c.find({}).sort({a:1}); db.c.count() becomes db.c.find({}), then .sort({a:1});
     * on the next line, then db.c.count() on a third. The ";" rule also consumes the whitespace
     * after it. Empty content returns an empty SqlResult.
     */
    @Override
    public SqlResult formatParagraph(ConnectionSession session, String content, FormatOption formatOption) {
        if (StringUtils.isEmpty(content)) {
            return new SqlResult();
        }
        // One call a line: a break before each "." that follows a call's ")", and after each ";".
        // Quoted strings are matched first and kept as they are.
        return new SqlResult(Pattern.compile("'(?:\\\\.|[^'\\\\])*'|\"(?:\\\\.|[^\"\\\\])*\"|(\\))\\s*\\.\\s*(?=[A-Za-z_$])|;\\s*(?=\\S)")
                .matcher(content.trim()).replaceAll(m -> m.group(1) != null ? ")\n." : m.group().startsWith(";") ? ";\n" : Matcher.quoteReplacement(m.group())));
    }
}
