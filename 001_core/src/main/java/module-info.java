/**
 * Declares the core module as open, so all of its packages are open to deep reflection at run
 * time. Transitive requires pass Lombok, JDBC, Jackson, PF4J, the common module and fastjson on to
 * any module that reads this one. The other required libraries stay internal, and the listed
 * packages make up the exported API.
 */
open module com.mellanix.baize.core {

    requires transitive lombok;
    requires transitive java.sql;
    requires transitive com.fasterxml.jackson.databind;
    requires transitive org.pf4j;
    requires transitive com.mellanix.baize.common;
    requires transitive fastjson;
    requires jsqlparser;
    requires sql.formatter;
    requires com.google.common;
    requires jsch;
    requires com.h2database;
    requires org.apache.poi.ooxml;
    requires org.slf4j;


    exports com.mellanix.baize.core.query;
    exports com.mellanix.baize.core.jdbc;
    exports com.mellanix.baize.core.file;
    exports com.mellanix.baize.core.config4ui;
    exports com.mellanix.baize.core.entity;
    exports com.mellanix.baize.core.entity.query;
    exports com.mellanix.baize.core.support;
    exports com.mellanix.baize.core.sql;
    exports com.mellanix.baize.core.plugin;
    exports com.mellanix.baize.core.interaction;
    exports com.mellanix.baize.core.interaction.ui.dto;
    exports com.mellanix.baize.core.plugin.language;
    exports com.mellanix.baize.core.interaction.ui;

    exports com.mellanix.baize.core.ssh;
    exports com.mellanix.baize.core.codec;
    exports com.mellanix.baize.core.plugin.h2;
}
