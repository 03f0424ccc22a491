package com.mellanix.baize.core.file;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes rows as text cells to one sheet of an .xlsx file. Rows are streamed through a
 * SXSSFWorkbook, which keeps only a window of rows in memory and spills the rest to a temporary
 * file; the workbook is written to the target file on close.
 */
public class ExcelDataFileWriter extends DataFileWriter {

    private static final int ROW_WINDOW = 100;

    private final OutputStream out;
    private final SXSSFWorkbook workbook;
    private final SXSSFSheet sheet;
    private int rowIndex;

    private static String withExtension(String fileName) {
        return fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
    }

    protected ExcelDataFileWriter(String filePath, String fileName) throws IOException {
        super(filePath, withExtension(fileName));
        File file = new File(filePath, withExtension(fileName));
        file.getParentFile().mkdirs();
        // Opened now so an unwritable path fails here, like the other writers.
        this.out = new FileOutputStream(file);
        this.workbook = new SXSSFWorkbook(ROW_WINDOW);
        this.sheet = workbook.createSheet();
    }

    @Override
    public void writeHeaders(List<String> data) {
        writeRow(data);
    }

    @Override
    public void writeDataRow(List<String> data) {
        writeRow(data);
    }

    /**
     * Null values leave their cell empty.
     */
    private void writeRow(List<String> data) {
        Row row = sheet.createRow(rowIndex++);
        for (int i = 0; i < data.size(); i++) {
            String value = data.get(i);
            if (value != null) {
                row.createCell(i).setCellValue(value);
            }
        }
    }

    /**
     * Moves the rows written so far out of memory into the temporary file.
     */
    @Override
    public void flush() {
        try {
            sheet.flushRows();
        } catch (IOException e) {
            throw new RuntimeException("Failed to flush Excel rows", e);
        }
    }

    @Override
    public void close() {
        try (OutputStream target = out) {
            workbook.write(target);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write Excel file", e);
        } finally {
            // Deletes the temporary files and releases the workbook.
            workbook.dispose();
            try {
                workbook.close();
            } catch (IOException e) {
                throw new RuntimeException("Failed to close Excel workbook", e);
            }
        }
    }
}
