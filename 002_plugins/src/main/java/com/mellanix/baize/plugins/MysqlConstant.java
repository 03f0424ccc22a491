/*
 * Holds the MySQL dialect's fixed data and small SQL text helpers. These are the column types
 * offered with their display kinds, the keywords, the quoting characters and the queries that
 * select from information_schema for schema sizes, tables, views, events, columns and indexes.
 * Most queries take ? placeholders for a schema and sometimes a table, while the size query is a
 * format template. The wrap helpers turn names and values into SQL text, and unwrapString strips
 * single quotes back off. All members are static, and the list and set are filled during class
 * initialisation.
 */
package com.mellanix.baize.plugins;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.DisplayDataType;
import com.mellanix.baize.core.entity.ColumnTypeDef;
import com.mellanix.baize.core.jdbc.CommonJdbcConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MysqlConstant {

	public static final String Dialect = "Mysql";

	/**
	 * One entry per lowercase type name; entries given a second argument carry a display kind
	 * (number, date, binary or json), the rest use the one-argument form.
	 */
	public static final List<ColumnTypeDef> COL_TYPE_DEFS = new ArrayList<>();

	static {
		COL_TYPE_DEFS.add(ColumnTypeDef.of("tinyint", DisplayDataType.number));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("smallint", DisplayDataType.number));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("mediumint", DisplayDataType.number));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("int", DisplayDataType.number));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("bigint", DisplayDataType.number));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("float", DisplayDataType.number));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("double", DisplayDataType.number));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("decimal", DisplayDataType.number));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("numeric", DisplayDataType.number));

		COL_TYPE_DEFS.add(ColumnTypeDef.of("date", DisplayDataType.date));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("time"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("datetime", DisplayDataType.date));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("timestamp"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("year"));

		COL_TYPE_DEFS.add(ColumnTypeDef.of("char"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("varchar"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("text"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("tinytext"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("mediumtext"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("longtext"));

		COL_TYPE_DEFS.add(ColumnTypeDef.of("binary"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("varbinary"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("tinyblob", DisplayDataType.binary));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("blob", DisplayDataType.binary));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("mediumblob", DisplayDataType.binary));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("longblob", DisplayDataType.binary));

		COL_TYPE_DEFS.add(ColumnTypeDef.of("enum"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("set"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("bool"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("bit"));

		COL_TYPE_DEFS.add(ColumnTypeDef.of("json", DisplayDataType.json));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("geometry"));
		COL_TYPE_DEFS.add(ColumnTypeDef.of("geometrycollection"));
	}

	/**
	 * Splits the space-separated words, all lowercase, into a set and merges it with the shared
	 * JDBC keyword set.
	 */
	public static final Set<String> KEY_WORDS = CollectionUtils.mergeSet(
	    Stream.of("accessible algorithm analyze asensitive authors auto_increment autocommit avg avg_row_length binlog btree cache catalog_name chain change changed checkpoint checksum class_origin client_statistics coalesce code collations columns comment committed completion concurrent consistent contains contributors convert database databases day_hour day_microsecond day_minute day_second delay_key_write delayed delimiter des_key_file dev_pop dev_samp deviance directory disable discard distinctrow div dual dumpfile enable enclosed ends engine engines enum errors escaped even event events every explain extended fast field fields flush force found_rows fulltext grants handler hash high_priority hosts hour_microsecond hour_minute hour_second ignore ignore_server_ids import index index_statistics infile innodb insensitive insert_method install invoker iterate keys kill linear lines list load lock logs low_priority master master_heartbeat_period master_ssl_verify_server_cert masters max max_rows maxvalue message_text middleint migrate min min_rows minute_microsecond minute_second mod mode modify mutex mysql_errno no_write_to_binlog offline offset one online optimize optionally outfile pack_keys parser partition partitions password phase plugin plugins prev processlist profile profiles purge query quick range read_write rebuild recover regexp relaylog remove rename reorganize repair repeatable replace require resume rlike row_format rtree schedule schema_name schemas second_microsecond security sensitive separator serializable server share show slave slow snapshot soname spatial sql_big_result sql_buffer_result sql_cache sql_calc_found_rows sql_no_cache sql_small_result ssl starting starts std stddev stddev_pop stddev_samp storage straight_join subclass_origin sum suspend table_name table_statistics tables tablespace terminated triggers truncate uncommitted uninstall unlock upgrade use use_frm user_resources user_statistics utc_date utc_time utc_timestamp variables views warnings xa xor year_month zerofill".split(" "))
		    .collect(Collectors.toSet()), CommonJdbcConstant.COMMON_KEY_WORDS);
	public static final String QUOTE = "`";

	public static final String SPLIT = ".";

	/**
	 * Template for String.format: %s takes an already quoted, comma-separated list of schema
	 * names, e.g. 'shop','logs'. One row comes back per schema with its summed data and index
	 * lengths in bytes.
	 */
	public static final String QUERY_DATABASE_SIZE = "SELECT \n" +
	    "    TABLE_SCHEMA , \n" +
	    "    SUM(DATA_LENGTH) DATA_LENGTH , \n" +
	    "    SUM(INDEX_LENGTH) INDEX_LENGTH \n" +
	    "FROM \n" +
	    "    information_schema.TABLES\n" +
	    "WHERE TABLE_SCHEMA IN (%s)\n" +
	    "GROUP BY \n" +
	    "    TABLE_SCHEMA;\n\n";

	/**
	 * The single ? is bound to the schema name; the views, events and columns queries follow the
	 * same pattern.
	 */
	public static final String QUERY_TABLES_SQL = "    SELECT *\n" +
	    "    FROM information_schema.`TABLES`\n" +
	    "    WHERE TABLE_SCHEMA =  ?\n";

	public static final String QUERY_VIEW_SQL = "    SELECT *\n" +
	    "    FROM information_schema.`VIEWS`\n" +
	    "    WHERE TABLE_SCHEMA =  ?\n";

	public static final String QUERY_EVENT_SQL = "    SELECT *\n" +
	    "    FROM information_schema.`EVENTS`\n" +
	    "    WHERE EVENT_SCHEMA =  ?\n";

	/**
	 * Takes no parameters and returns every row of the view.
	 */
	public static final String QUERY_COLLATION_CHARACTER_SET_APPLICABILITY_SQL = "    SELECT *\n" +
	    "    FROM information_schema.`COLLATION_CHARACTER_SET_APPLICABILITY`\n";

	public static final String QUERY_SCHEMATA_SQL = "    SELECT *\n" +
	    "    FROM information_schema.`SCHEMATA`\n";

	public static final String QUERY_COLUMNS_SQL = "    SELECT *\n" +
	    "    FROM information_schema.`COLUMNS`\n" +
	    "    WHERE TABLE_SCHEMA = ?\n";

	/**
	 * Binds the schema first, then the table; the index query below uses the same order.
	 */
	public static final String QUERY_COLUMNS_SQL_BY_TABLE = "    SELECT *\n" +
	    "    FROM information_schema.`COLUMNS`\n" +
	    "    WHERE TABLE_SCHEMA = ? AND  TABLE_NAME = ?\n";

	public static final String QUERY_INDEX_SQL_BY_TABLE = "SELECT *\n" +
	    "FROM information_schema.`STATISTICS`\n" +
	    "WHERE `TABLE_SCHEMA` = ? AND `TABLE_NAME` = ?\n";

	/**
	 * Puts the name between backticks as given, e.g. orders becomes `orders`; wrapping a.b whole
	 * yields `a.b`, which MySQL reads as one identifier.
	 */
	public static String wrapQuote(String name) {
		return MysqlConstant.QUOTE + name + MysqlConstant.QUOTE;
	}

	/**
	 * Wraps text in single quotes, backslash and single quote escaped: it's becomes 'it\'s'.
	 */
	public static String wrapString(String name) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again. String.valueOf turns a null name into the text null, giving 'null' rather than
		// SQL NULL.
		return "'" + String.valueOf(name).replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * Renders a value as SQL literal text by column type. Null becomes the unquoted keyword null,
	 * only the exact lowercase numeric names listed print the value unquoted, and every other type
	 * goes through wrapString. For example ("int", 5) gives 5, ("varchar", "it's") gives 'it\'s',
	 * and ("bit", 1) gives '1'.
	 */
	public static String wrapValue(String type, Object value) {
		if (value == null) {
			return "null";
		}
		String s;
		switch (type) {
			case "tinyint":
			case "smallint":
			case "mediumint":
			case "bigint":
			case "float":
			case "double":
			case "decimal":
			case "numeric":
			case "int":
				s = value.toString();
				break;
			default:
				s = MysqlConstant.wrapString(value.toString());
				break;
		}
		return s;
	}

	/**
	 * Strips at most one leading and one trailing single quote and leaves backslash escapes in
	 * place, e.g. 'it\'s' becomes it\'s. Null and blank input come back unchanged, and a lone '
	 * becomes empty.
	 */
	public static String unwrapString(String value) {
		if (StringUtils.isBlank(value)) {
			return value;
		}
		if (value.startsWith("'")) {
			value = value.substring(1);
		}
		if (value.endsWith("'")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}
}
