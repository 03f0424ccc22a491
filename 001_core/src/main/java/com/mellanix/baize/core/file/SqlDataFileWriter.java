/*
 * Streams SQL text into a UTF-8 .sql file that the constructor creates or truncates under
 * filePath, through one buffered writer that every method shares. writeHeaders puts the column
 * names on a single block-comment line, and writeDataRow writes each non-null string of a row on
 * its own line, so one row may hold several statements. Every IOException is rethrown unchecked,
 * and callers write headers, then rows, then close.
 */
package com.mellanix.baize.core.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes pre-generated SQL statements line by line to a .sql file.
 */
public class SqlDataFileWriter extends DataFileWriter {

    private final BufferedWriter writer;

    /**
     * Adds the suffix only when it is missing: "orders" becomes "orders.sql", while "orders.sql"
     * is kept as is.
     */
    private static String withExtension(String fileName) {
        return fileName.endsWith(".sql") ? fileName : fileName + ".sql";
    }

    protected SqlDataFileWriter(String filePath, String fileName) throws IOException {
        super(filePath, withExtension(fileName));
        File file = new File(filePath, withExtension(fileName));
        // Creates any missing parent directories first; the boolean result is ignored, so a
        // failure shows up as the FileOutputStream error.
        file.getParentFile().mkdirs();
        this.writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    @Override
    public void writeHeaders(List<String> data) {
        // Column names are written as an SQL comment line
        try {
            writer.write("/* columns: " + String.join(", ", data) + " */");
            writer.newLine();
        } catch (IOException e) {
            throw new RuntimeException("Failed to write SQL header comment", e);
        }
    }

    @Override
    public void writeDataRow(List<String> data) {
        try {
            for (String sql : data) {
                // Null entries are skipped, so they leave no blank line in the file.
                if (sql != null) {
                    writer.write(sql);
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to write SQL row", e);
        }
    }

    @Override
    public void flush() {
        try {
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException("Failed to flush SQL writer", e);
        }
    }

    @Override
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to close SQL writer", e);
        }
    }
}
