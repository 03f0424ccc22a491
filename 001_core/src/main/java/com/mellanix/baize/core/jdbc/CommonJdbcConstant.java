/*
 * Holds two fixed word sets for SQL handling: common SQL type names and common SQL key words. Both
 * are built once, when the class loads, by splitting a space-separated literal and collecting the
 * pieces into a set. Every entry is lowercase, and set lookups are case-sensitive, so a caller
 * must lowercase a word before checking it.
 */
package com.mellanix.baize.core.jdbc;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CommonJdbcConstant {
	/**
	 * Multi-word types such as "double precision" or "character varying" appear only as single
	 * tokens, so a caller must test each word on its own; duplicates, if any were added, would
	 * collapse in the set.
	 */
	public static final Set<String> SQL_TYPES = Stream.of("array binary bit boolean char character clob date decimal double float int integer interval large national nchar nclob numeric object precision real smallint time timestamp varchar varying".split(" ")).collect(Collectors.toSet());

	/**
	 * Each string fragment ends in a space before the next is appended, which keeps the last word
	 * of one fragment apart from the first word of the next after the split; dropping that space
	 * would merge two words into one entry. Tokens such as "end-exec" and "current_date" are kept
	 * whole, because only spaces split the text.
	 */
	public static final Set<String> COMMON_KEY_WORDS = Stream.of(("absolute action add after all allocate alter and any are as asc assertion at authorization "
			+ "before begin between both breadth by call cascade cascaded case cast catalog check close collate collation column commit condition "
			+ "connect connection constraint constraints constructor continue corresponding count create cross cube current current_date "
			+ "current_default_transform_group current_transform_group_for_type current_path current_role current_time current_timestamp "
			+ "current_user cursor cycle data day deallocate declare default deferrable deferred delete depth deref desc describe descriptor "
			+ "deterministic diagnostics disconnect distinct do domain drop dynamic each else elseif end end-exec equals escape except "
			+ "exception exec execute exists exit external fetch first for foreign found from free full function general get global go "
			+ "goto grant group grouping handle having hold hour identity if immediate in indicator initially inner inout input insert "
			+ "intersect into is isolation join key language last lateral leading leave left level like limit local localtime "
			+ "localtimestamp locator loop map match method minute modifies module month names natural nesting new next no none not "
			+ "of old on only open option or order ordinality out outer output overlaps pad parameter partial path prepare preserve "
			+ "primary prior privileges procedure public read reads recursive redo ref references referencing relative release repeat "
			+ "resignal restrict result return returns revoke right role rollback rollup routine row rows savepoint schema scroll "
			+ "search second section select session session_user set sets signal similar size some space specific specifictype sql "
			+ "sqlexception sqlstate sqlwarning start state static system_user table temporary then timezone_hour timezone_minute to "
			+ "trailing transaction translation treat trigger under undo union unique unnest until update usage user using value "
			+ "values view when whenever where while with without work write year zone").split(" ")).collect(Collectors.toSet());
}
