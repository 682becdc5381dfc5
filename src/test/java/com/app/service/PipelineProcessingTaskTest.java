/*
 * Tests the export job as the controller joins it: the real services and a progress dialog, run
 * on SQLite files made here. Covers the CSV it writes, the row count, a second run, and the
 * errors it logs or fails on.
 */
package com.app.service;

import static com.app.service.SqliteExtractionServiceTest.makeDb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.model.DbFileItem;
import com.app.view.ProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PipelineProcessingTaskTest {
    /**
     * These are the ten fixed columns. The messages built here carry no other key, so no columns
     * are added after them.
     */
    private static final String HEADER = "source_db,topic,bus,pgn,pgn_name,sa,sig_name,time,unit,value";

    private final CsvExportService exportService = new CsvExportService();
    private final SqliteExtractionService extractionService = new SqliteExtractionService();
    private ProgressDialog dialog;

    @BeforeAll
    static void startFx() {
        try {
            // startup throws IllegalStateException when the toolkit is already running. It must be
            // running before the dialog is built or runLater is used.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class started the toolkit in this JVM.
        }
    }

    private static String message(int id) {
        return "{\"bus\":0,\"pgn\":61444,\"pgn_name\":\"EEC1\",\"sa\":0,\"sig_name\":\"rpm\",\"time\":" + id
                + ".5,\"unit\":\"rpm\",\"value\":812}";
    }

    /**
     * Runs the action on the FX thread and blocks the test thread in get() until it finishes. An
     * exception thrown there is rethrown wrapped in ExecutionException. The dialog and the task's
     * state, message and log are read this way because they belong to the FX thread.
     */
    private static <T> T onFx(Callable<T> action) throws Exception {
        FutureTask<T> future = new FutureTask<>(action);
        Platform.runLater(future);
        return future.get();
    }

    /** Runs the job to its end; its state, status and log are read on the FX thread after it. */
    private PipelineProcessingTask run(File output, File... dbs) throws Exception {
        // The dialog is made once per test instance, on the FX thread. A test that runs the job
        // twice therefore reuses it, along with both service fields.
        if (dialog == null) dialog = onFx(() -> new ProgressDialog(null));
        List<DbFileItem> items = Arrays.stream(dbs).map(DbFileItem::new).toList();
        PipelineProcessingTask task = new PipelineProcessingTask(items, output, exportService, extractionService, dialog);
        // run() executes the job on the test thread. Its state and message updates are posted to
        // the FX thread. runLater runs actions in the order posted, so a later onFx call sees
        // them.
        task.run();
        return task;
    }

    @Test
    void exportsSelectedFilesInFileAndIdOrder(@TempDir Path dir) throws Exception {
        // Row 2 is inserted before row 1, yet the expected output lists id 1 first.
        File a = makeDb(dir, "a.cando.msg.db", new Object[] {2, "t", message(2)}, new Object[] {1, "t", message(1)});
        File b = makeDb(dir, "b.cando.msg.db", new Object[] {7, "u", message(7)});
        File out = dir.resolve("out.csv").toFile();

        // b is passed before a, and its row comes first in the file, so files are exported in list
        // order.
        PipelineProcessingTask task = run(out, b, a);

        assertEquals(List.of(HEADER, "b.cando.msg.db,u,0,61444,EEC1,0,rpm,7.5,rpm,812",
                "a.cando.msg.db,t,0,61444,EEC1,0,rpm,1.5,rpm,812", "a.cando.msg.db,t,0,61444,EEC1,0,rpm,2.5,rpm,812"),
                Files.readAllLines(out.toPath()));
        assertEquals("Export completed successfully (3 rows written).", onFx(task::getMessage));
    }

    @Test
    void everyRunWritesAndCountsAllItsRowsIntoItsOwnFile(@TempDir Path dir) throws Exception {
        // Both runs share the same export service. Each run must still produce its own header plus
        // all 2500 rows (2501 lines) and report 2500 rows written, with nothing carried over from
        // the first run.
        File db = makeDb(dir, "big.cando.msg.db", IntStream.rangeClosed(1, 2500)
                .mapToObj(i -> new Object[] {i, "t", message(i)}).toArray(Object[][]::new));

        for (String name : List.of("one.csv", "two.csv")) {
            File out = dir.resolve(name).toFile();
            PipelineProcessingTask task = run(out, db);
            List<String> lines = Files.readAllLines(out.toPath());
            assertEquals(2501, lines.size(), name);
            assertEquals(HEADER, lines.get(0));
            assertEquals("Export completed successfully (2500 rows written).", onFx(task::getMessage));
        }
    }

    @Test
    void badMessagesAndFilesAreLoggedWhileOtherRowsAreWritten(@TempDir Path dir) throws Exception {
        // Row 1 is not JSON and row 2 is valid, so the output holds the header and one data row.
        File db = makeDb(dir, "a.cando.msg.db", new Object[] {1, "t", "not json"}, new Object[] {2, "t", message(2)});
        // b is plain text rather than a database. c is never created, so the third file passed is
        // missing.
        File notDb = Files.writeString(dir.resolve("b.cando.msg.db"), "plain text, not a database").toFile();
        File out = dir.resolve("out.csv").toFile();

        PipelineProcessingTask task = run(out, db, notDb, dir.resolve("c.cando.msg.db").toFile());

        // A bad message or file is only logged, and the job still ends in SUCCEEDED.
        assertEquals(Worker.State.SUCCEEDED, onFx(task::getState));
        assertEquals(2, Files.readAllLines(out.toPath()).size());
        // The log is read from the dialog's text area, found by its style class.
        String log = onFx(() -> ((TextArea) dialog.getScene().getRoot().lookup(".text-area")).getText());
        assertTrue(log.contains("[a.cando.msg.db] JSON Parse Failure"), log);
        assertTrue(log.contains("Skip: b.cando.msg.db"), log);
        assertTrue(log.contains("Skip: c.cando.msg.db"), log);
    }

    @Test
    void unwritableOutputEndsInFailure(@TempDir Path dir) throws Exception {
        File db = makeDb(dir, "a.cando.msg.db", new Object[] {1, "t", message(1)});

        // The parent folders do not exist, so writing the CSV fails and the job ends in FAILED.
        PipelineProcessingTask task = run(dir.resolve("no/such/folder/out.csv").toFile(), db);

        assertEquals(Worker.State.FAILED, onFx(task::getState));
    }
}
