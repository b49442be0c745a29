/*
 * Writes rows as comma-separated records with newline separators to a caller-supplied byte stream,
 * using Commons CSV over a writer with the platform default charset. A constructor wraps the
 * stream in a writer and a printer. Each exportData call then prints one record, and close flushes
 * and closes both. I/O errors are logged as warnings and never thrown, so callers are not told
 * when a write fails.
 */
package com.renranor.aardvark.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes records as CSV to an output stream.
 */
public class Export {
    private static final Logger logger = LoggerFactory.getLogger(Export.class);

    private OutputStreamWriter writer = null;

    private CSVFormat csvFormat = null;

    private CSVPrinter csvPrinter = null;

    /**
     * This constructor is private and chained first by both public constructors, so the format
     * exists before createPrinter builds the printer from it.
     */
    private Export() {
        csvFormat = CSVFormat.DEFAULT.withRecordSeparator("\n").withDelimiter(
            ',');
    }

    public Export(OutputStream stream) {
        this();
        createPrinter(stream);
    }

    public Export(OutputStream stream, Object[] data) {
        this();
        createPrinter(stream);
        exportData(data);
    }

    private void createPrinter(OutputStream stream) {
        try {
            writer = new OutputStreamWriter(stream);
            csvPrinter = new CSVPrinter(writer, csvFormat);
        } catch (IOException e) {
            logger.warn("Error generating csvWriter or csvPrinter for " + stream, e);
        }
    }

    /**
     * Each call writes one record, with the array elements becoming its fields in order.
     */
    public void exportData(Object[] data) {
        try {
            csvPrinter.printRecord(data);
        } catch (IOException e) {
            logger.warn("Error exporting " + data.toString(), e);
        }
    }

    public void close() {
        try {
            // Flushing first pushes buffered CSV text to the stream before the writer is closed.
            writer.flush();
            writer.close();

            csvPrinter.close();
        } catch (IOException e) {
            logger.warn("Error closing csv export", e);
        }
    }
}
