/*
 * Writes rows to a CSV file through one buffered UTF-8 writer that is opened in the constructor
 * and owned by this object. The constructor adds the extension, creates any missing parent
 * directories and opens the file. Headers and data rows are written the same way by one shared
 * line writer. Every I/O failure in writing, flushing or closing is rethrown unchecked, so callers
 * need no throws clause.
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
 * Writes rows to a UTF-8 .csv file, one line per row. Fields holding a comma, quote or line
 * break are quoted, with inner quotes doubled; null is written as an empty field.
 */
public class CsvDataFileWriter extends DataFileWriter {

    private final BufferedWriter writer;

    /**
     * Case-sensitive: "report" becomes "report.csv", "report.csv" stays as it is, and "report.CSV"
     * becomes "report.CSV.csv".
     */
    private static String withExtension(String fileName) {
        return fileName.endsWith(".csv") ? fileName : fileName + ".csv";
    }

    protected CsvDataFileWriter(String filePath, String fileName) throws IOException {
        super(filePath, withExtension(fileName));
        // The same name is computed again, so the file opened is the one passed to the superclass;
        // the result of mkdirs is ignored.
        File file = new File(filePath, withExtension(fileName));
        file.getParentFile().mkdirs();
        this.writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    @Override
    public void writeHeaders(List<String> data) {
        writeLine(data);
    }

    @Override
    public void writeDataRow(List<String> data) {
        writeLine(data);
    }

    private void writeLine(List<String> data) {
        try {
            // The separator goes before every field but the first, so there is no trailing comma;
            // an empty list writes only the line break.
            for (int i = 0; i < data.size(); i++) {
                if (i > 0) {
                    writer.write(',');
                }
                writer.write(escape(data.get(i)));
            }
            // Every row ends with CRLF, whatever the platform.
            writer.write("\r\n");
        } catch (IOException e) {
            throw new RuntimeException("Failed to write CSV row", e);
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // A value with none of the four characters is written as it is; He said "hi" becomes "He
        // said ""hi""".
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    @Override
    public void flush() {
        try {
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException("Failed to flush CSV writer", e);
        }
    }

    @Override
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to close CSV writer", e);
        }
    }
}
