package com.mellanix.baize.core.file;

import java.io.IOException;
import java.util.List;

/**
 * Unified streaming writer for export files.
 * Usage: writeHeaders once, then writeDataRow for each row, then close.
 */
public abstract class DataFileWriter {

    private final String filePath;
    private final String fileName;

    /**
     * Create a writer for the given format and file path.
     */
    public static DataFileWriter create(Format format, String filePath,
                                        String fileName, String tableName) throws IOException {
        // The switch has no default, so adding a Format constant will not compile until a writer
        // is added here. A null format throws NullPointerException.
        return switch (format) {
            case CSV -> new CsvDataFileWriter(filePath, fileName);
            case EXCEL -> new ExcelDataFileWriter(filePath, fileName);
            case SQL -> new SqlDataFileWriter(filePath, fileName);
        };
    }

    /**
     * Subclasses may pass an adjusted name; SqlDataFileWriter adds ".sql", so getFileName can
     * differ from the name given to create.
     */
    protected DataFileWriter(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public abstract void writeHeaders(List<String> data);

    public abstract void writeDataRow(List<String> data);

    public abstract void flush();

    public abstract void close();

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Format {
        CSV, EXCEL, SQL
    }
}
