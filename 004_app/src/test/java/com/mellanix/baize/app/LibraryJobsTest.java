/*
 * Calls core library classes directly, without Main: the MySQL DDL converters for H2 and
 * PostgreSQL, DataFileWriter for CSV, Excel and SQL files, and FileDownloader over HTTP. The
 * converter tests run the converted DDL on a real database and check how the table behaves
 * (generated keys, unique and foreign keys, comments, types, index names) rather than its text,
 * apart from one exact string for PostgreSQL. The PostgreSQL test needs a reachable server, found
 * through PG* system properties or environment variables with local defaults. Export files go to a
 * per-test temporary directory, and the download tests use the JDK HttpServer on a free port plus
 * a port that was just closed.
 */
package com.mellanix.baize.app;

import com.mellanix.baize.core.entity.ProgressInfo;
import com.mellanix.baize.core.file.DataFileWriter;
import com.mellanix.baize.core.sql.MysqlDDL2PostgreSql;
import com.mellanix.baize.core.sql.MysqlDDl2H2DB;
import com.mellanix.baize.core.support.FileDownloader;
import com.sun.net.httpserver.HttpServer;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The core's library jobs called as a caller would: DDL converters, export files and download.
 */
class LibraryJobsTest {

    /**
     * Holds what the converters must map: backquotes, AUTO_INCREMENT, unsigned in both letter
     * cases, COLLATE, text, a bit default of b'1', unique and plain keys, a foreign key to the
     * same table, table options and comments. Column order matters for the col_description checks
     * later: id is 1, age 2 and name 4.
     */
    static final String MYSQL_DDL = "CREATE TABLE `lib_user` (\n"
            + "  `id` bigint NOT NULL AUTO_INCREMENT COMMENT 'key',\n"
            + "  `age` int unsigned DEFAULT NULL COMMENT 'age in years',\n"
            + "  `score` INT UNSIGNED NOT NULL DEFAULT '0',\n"
            + "  `name` varchar(64) COLLATE utf8mb4_bin NOT NULL COMMENT 'login name',\n"
            + "  `bio` text,\n"
            + "  `parent` bigint DEFAULT NULL,\n"
            + "  `flag` bit(1) NOT NULL DEFAULT b'1',\n"
            + "  PRIMARY KEY (`id`),\n"
            + "  UNIQUE KEY `uk_name` (`name`),\n"
            + "  KEY `idx_age` (`age`),\n"
            + "  CONSTRAINT `fk_parent` FOREIGN KEY (`parent`) REFERENCES `lib_user` (`id`)\n"
            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='library users'";

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** A system property, else the environment variable, else the default. */
    static String setting(String name, String defaultValue) {
        // The environment value is only the property's default, and an empty result counts as
        // unset, so an empty PGPASSWORD falls back to the default.
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Reads the first column of every row as a string; the ResultSet is closed here, the Statement
     * is left to the caller.
     */
    static List<String> column(Statement st, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** Two rows without an id get keys 1 and 2; a second row with the same name breaks the unique key, an unknown parent the foreign key. */
    static void insertTwoUsersAndADuplicate(Statement st, String table) throws SQLException {
        // Ids are left out so they must come from the converted auto-increment; the expected 1 and
        // 2 hold only on a new table.
        st.execute("INSERT INTO " + table + " (age, score, name, bio) VALUES (30, 5, 'ann', 'likes books')");
        st.execute("INSERT INTO " + table + " (age, score, name) VALUES (41, 7, 'bob')");
        assertEquals(List.of("1:ann:30:likes books", "2:bob:41:null"),
                column(st, "SELECT id || ':' || name || ':' || age || ':' || COALESCE(bio, 'null') FROM " + table + " ORDER BY id"));
        // A second 'ann' breaks uk_name; age may be left out because it defaults to NULL.
        assertThrows(SQLException.class, () -> st.execute("INSERT INTO " + table + " (score, name) VALUES (1, 'ann')"));
        // No row has id 9, so fk_parent rejects the insert.
        assertThrows(SQLException.class, () -> st.execute("INSERT INTO " + table + " (score, name, parent) VALUES (1, 'cy', 9)"));
    }

    @Test
    void mysqlDdlConvertedForH2CreatesTheTable() throws Exception {
        String sql = new MysqlDDl2H2DB().convertCreate(MYSQL_DDL);
        // Without DB_CLOSE_DELAY this in-memory database goes away when the connection closes, so
        // each run starts empty.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:ddl_h2", "sa", "");
             Statement st = c.createStatement()) {
            st.execute(sql);
            insertTwoUsersAndADuplicate(st, "lib_user");
            // H2 stores the unquoted names in upper case, hence LIB_USER and NAME; the column
            // comment shows up as REMARKS.
            assertEquals(List.of("login name"), column(st, "SELECT REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_NAME = 'LIB_USER' AND COLUMN_NAME = 'NAME'"));
            assertEquals(List.of("CHARACTER LARGE OBJECT"), column(st, "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_NAME = 'LIB_USER' AND COLUMN_NAME = 'BIO'"));
            // The converted index name starts with the table name, so KEY idx_age becomes
            // LIB_USER_IDX_AGE.
            assertEquals(List.of("AGE"), column(st, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.INDEX_COLUMNS"
                    + " WHERE TABLE_NAME = 'LIB_USER' AND INDEX_NAME = 'LIB_USER_IDX_AGE'"));
        }
    }

    @Test
    void mysqlDdlConvertedForPostgreSqlCreatesTableSequenceIndexesAndComments() throws Exception {
        // An exact check on a small table: a DROP TABLE IF EXISTS comes first, int becomes int4
        // and the table comment becomes COMMENT ON TABLE.
        assertEquals("DROP TABLE IF EXISTS t ; \nCREATE TABLE t (id int4 PRIMARY KEY, name varchar (20));\nCOMMENT ON TABLE  t is 't table';\n",
                new MysqlDDL2PostgreSql("CREATE TABLE t (id int PRIMARY KEY, name varchar(20)) COMMENT 't table'").convetCreate());
        String sql = new MysqlDDL2PostgreSql(MYSQL_DDL).convetCreate();
        String url = "jdbc:postgresql://" + setting("PGHOST", "127.0.0.1") + ":" + setting("PGPORT", "5432")
                + "/" + setting("PGDATABASE", "test");
        try (Connection c = DriverManager.getConnection(url, setting("PGUSER", "postgres"), setting("PGPASSWORD", ""));
             Statement st = c.createStatement()) {
            st.execute(sql);
            // The finally block drops the table and its sequence, so a later run on the same
            // server starts clean and ids begin at 1 again.
            try {
                insertTwoUsersAndADuplicate(st, "lib_user");
                // Sorted names: the primary key index is lib_user_px and the other two are
                // prefixed with the table name.
                assertEquals(List.of("lib_user_idx_age", "lib_user_px", "lib_user_uk_name"),
                        column(st, "SELECT indexname FROM pg_indexes WHERE tablename = 'lib_user' ORDER BY indexname"));
                // Both the lower-case and the upper-case unsigned int came out as integer.
                assertEquals(List.of("integer", "integer"), column(st, "SELECT data_type FROM information_schema.columns"
                        + " WHERE table_name = 'lib_user' AND column_name IN ('age', 'score')"));
                // Columns 1, 2 and 4 are id, age and name by position in MYSQL_DDL; bio at 5 has
                // no comment and is not read.
                assertEquals(List.of("library users|key|age in years|login name"), column(st,
                        "SELECT obj_description('lib_user'::regclass) || '|' || col_description('lib_user'::regclass, 1)"
                                + " || '|' || col_description('lib_user'::regclass, 2) || '|' || col_description('lib_user'::regclass, 4)"));
            } finally {
                // The sequence name lib_user_id_seq is the one made for the AUTO_INCREMENT column,
                // and it has to be dropped separately from the table.
                st.execute("DROP TABLE lib_user; DROP SEQUENCE lib_user_id_seq");
            }
        }
    }

    static DataFileWriter writeRows(DataFileWriter.Format format, Path dir, List<String> headers,
                                    List<List<String>> rows) throws Exception {
        // Writes base name export into dir; the file name it reports adds the format's extension,
        // as in export.csv.
        DataFileWriter writer = DataFileWriter.create(format, dir.toString(), "export", "lib_user");
        writer.writeHeaders(headers);
        for (List<String> row : rows) {
            writer.writeDataRow(row);
        }
        writer.flush();
        // The writer is answered already closed, so callers only read getFileName from it.
        writer.close();
        return writer;
    }

    @Test
    void csvExportHoldsTheRowsQuotedWhereNeeded() throws Exception {
        DataFileWriter writer = writeRows(DataFileWriter.Format.CSV, dir, List.of("id", "name", "note"),
                List.of(List.of("1", "ann", "plain"), Arrays.asList("2", "bob \"b\"", null),
                        List.of("3", "cy", "a,b\nc")));
        String text = Files.readString(dir.resolve(writer.getFileName()), StandardCharsets.UTF_8);
        assertEquals("export.csv", writer.getFileName());
        // Rows end in CRLF, a quote is doubled inside a quoted field, a null becomes an empty
        // field, and a field with a comma or newline is quoted with the newline kept as is.
        assertEquals("id,name,note\r\n1,ann,plain\r\n2,\"bob \"\"b\"\"\",\r\n3,cy,\"a,b\nc\"\r\n", text);
    }

    @Test
    void excelExportHoldsTheRowsAsTextCells() throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // 250 data rows, so the header and the last row land at known row numbers.
        for (int i = 1; i <= 250; i++) {
            rows.add(List.of(String.valueOf(i), "name " + i));
        }
        DataFileWriter writer = writeRows(DataFileWriter.Format.EXCEL, dir, List.of("id", "name"), rows);
        File file = dir.resolve(writer.getFileName()).toFile();
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = book.getSheetAt(0);
            // DataFormatter gives each cell's text as displayed, whatever the cell type.
            DataFormatter fmt = new DataFormatter();
            // getLastRowNum is zero-based: 250 means 251 rows, the header at 0 and data at 1 to
            // 250.
            assertEquals(250, sheet.getLastRowNum());
            assertEquals("name", fmt.formatCellValue(sheet.getRow(0).getCell(1)));
            assertEquals("1", fmt.formatCellValue(sheet.getRow(1).getCell(0)));
            assertEquals("name 250", fmt.formatCellValue(sheet.getRow(250).getCell(1)));
        }
    }

    @Test
    void sqlExportRunsAsAScript() throws Exception {
        // Each row holds whole statements, and one row holds two; the test only needs the written
        // file to run as an H2 script.
        DataFileWriter writer = writeRows(DataFileWriter.Format.SQL, dir, List.of("id", "name"), List.of(
                List.of("CREATE TABLE item(id INT, name VARCHAR(20));"),
                List.of("INSERT INTO item VALUES (1, 'ann');", "INSERT INTO item VALUES (2, 'bob');")));
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:sql_export", "sa", "");
             Statement st = c.createStatement()) {
            // RUNSCRIPT runs every statement in the file, so the two SELECTed rows prove the
            // inserts were written in order after the CREATE.
            st.execute("RUNSCRIPT FROM '" + dir.resolve(writer.getFileName()) + "'");
            assertEquals(List.of("1 ann", "2 bob"), column(st, "SELECT id || ' ' || name FROM item ORDER BY id"));
        }
    }

    @Test
    void downloadStoresTheBodyAndReportsSizeAndMd5() throws Exception {
        byte[] body = new byte[20_000];
        for (int i = 0; i < body.length; i++) {
            // The bytes vary along the body, for example i = 9 gives 279, kept as 23, so a
            // misplaced chunk changes the content.
            body[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port, which the URL reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            // The declared length is what the progress total is expected to equal.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The down directory does not exist yet, so the download has to create it.
            Path target = dir.resolve("down/file.bin");
            FileDownloader downloader = new FileDownloader(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin", target.toString());
            // The download runs on this thread, so the progress read next is final.
            downloader.executeDownload();
            ProgressInfo progress = downloader.getProgressInfo();
            assertEquals(ProgressInfo.Status.COMPLETED, progress.getStatus());
            assertEquals(body.length, progress.getTotal());
            assertEquals(body.length, progress.getCurrent());
            assertArrayEquals(body, Files.readAllBytes(target));
            // md5 must be the Base64 of the raw digest, not a hex string.
            assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)), downloader.md5());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void downloadFromAnUnreachableUrlEndsInError() throws Exception {
        int closedPort;
        // Opening and then closing a socket on port 0 yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        FileDownloader downloader = new FileDownloader("http://127.0.0.1:" + closedPort + "/x", dir.resolve("x").toString());
        // No exception is expected; the failure shows only in the ERROR status and its message.
        downloader.executeDownload();
        assertEquals(ProgressInfo.Status.ERROR, downloader.getProgressInfo().getStatus());
        assertNotNull(downloader.getProgressInfo().getErrorMsg());
    }
}
