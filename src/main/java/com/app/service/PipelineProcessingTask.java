/*
 * Background job that turns the selected database files into one CSV. For each file it streams
 * messages from the extraction service into the export service, flushing the buffer to disk
 * whenever it passes 1000 rows, then writes the remainder after the loop and closes the file, so
 * each run writes its own. Status and progress go through Task properties, and per-message errors
 * go to the dialog, both shown on the UI thread.
 */
package com.app.service;

import com.app.model.DbFileItem;
import com.app.view.ProgressDialog;

import java.io.File;
import java.util.List;

import javafx.concurrent.Task;

public class PipelineProcessingTask extends Task<Void> {
    private final List<DbFileItem> targets;
    private final File outputCsvFile;
    private final CsvExportService csvExportService;
    private final SqliteExtractionService extractionService;
    private final ProgressDialog progressUi;
    /** Rows written to the CSV by this run, added up over the mid-run flushes and the last write. */
    private int rowsWritten;

    public PipelineProcessingTask(List<DbFileItem> targets, File outputCsvFile,
                                 CsvExportService csvExportService, SqliteExtractionService extractionService,
                                 ProgressDialog progressUi) {
        this.targets = targets;
        this.outputCsvFile = outputCsvFile;
        this.csvExportService = csvExportService;
        this.extractionService = extractionService;
        this.progressUi = progressUi;
    }

    @Override
    protected Void call() throws Exception {
        // The export service is shared across runs, so rows left from an earlier run are dropped
        // first.
        csvExportService.clear();
        int size = targets.size();
        try {
            for (int i = 0; i < size; i++) {
                if (isCancelled()) break;
                DbFileItem item = targets.get(i);

                updateMessage("Extracting Target File [" + (i + 1) + " / " + size + "]: " + item.getName());
                // Progress counts files, not messages: while on the third of four files it
                // reports 2 of 4.
                updateProgress(i, size); // Report progress by file index

                SqliteExtractionService.ExtractionResult extractionResult =
                        extractionService.streamCandoMessages(item, (topic, msgPayload) -> {
                            try {
                                int rows = csvExportService.addRow(item.getName(), topic, msgPayload);
                                // addRow returns the buffer size, so a flush happens at the 1001st
                                // row; with 2500 messages, batches of 1001 and 1001 are written
                                // mid-run and 498 at the end.
                                if (rows > 1000) {
                                    // Flush and clear the buffer once it exceeds 1000 rows
                                    rowsWritten += csvExportService.writeToCsv(outputCsvFile);
                                    csvExportService.clear();
                                }
                            } catch (Exception parseEx) {
                                progressUi.appendError("[" + item.getName() + "] JSON Parse Failure: " + parseEx.getMessage());
                            }
                        });

                if (extractionResult.isFailure()) {
                    progressUi.appendError("Corrupted or Empty File Skip: " + item.getName() + " -> " + extractionResult.error().getMessage());
                }
            }

            if (!isCancelled()) {
                updateMessage("Writing CSV output to " + outputCsvFile.getName() + "...");
                rowsWritten += csvExportService.writeToCsv(outputCsvFile);
                updateProgress(size, size);
                updateMessage("Export completed successfully (" + rowsWritten + " rows written).");
            }
        } finally {
            // Each run ends its own file, so the next run writes the file chosen for it afresh.
            csvExportService.close();
        }
        return null;
    }
}
