/*
 * Tests the extraction from CandoMsg_ on SQLite files made here: id_ order, skipped blank payloads,
 * null topics, and failures returned instead of thrown. makeDb is shared with the pipeline test.
 */
package com.app.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.model.DbFileItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteExtractionServiceTest {

    /** Makes a SQLite file with a CandoMsg_ table holding the given {id_, topic_, message_} rows. */
    static File makeDb(Path dir, String name, Object[]... rows) throws Exception {
        File file = dir.resolve(name).toFile();
        // The SQLite driver creates the file when the URL names one that does not exist yet.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            connection.createStatement().execute(
                    "CREATE TABLE CandoMsg_ (id_ INTEGER PRIMARY KEY, topic_ TEXT, message_ TEXT)");
            // Turning auto-commit off puts all the inserts in one transaction, committed after the
            // loop.
            connection.setAutoCommit(false);
            PreparedStatement insert = connection.prepareStatement("INSERT INTO CandoMsg_ VALUES (?, ?, ?)");
            for (Object[] row : rows) {
                // A null array entry binds SQL NULL, which the tests use for a missing topic or
                // payload.
                for (int i = 0; i < 3; i++) insert.setObject(i + 1, row[i]);
                insert.executeUpdate();
            }
            connection.commit();
        }
        return file;
    }

    private final SqliteExtractionService service = new SqliteExtractionService();

    @Test
    void streamsInIdOrderSkippingBlankPayloads(@TempDir Path dir) throws Exception {
        // The ids are inserted out of order. Id 2 has a whitespace-only payload, and id 4 has a
        // null payload.
        File db = makeDb(dir, "a.cando.msg.db",
                new Object[] {3, "t3", "{\"c\":3}"}, new Object[] {1, null, "{\"a\":1}"},
                new Object[] {2, "t2", "  "}, new Object[] {4, "t4", null});
        List<String> seen = new ArrayList<>();

        SqliteExtractionService.ExtractionResult result =
                service.streamCandoMessages(new DbFileItem(db), (topic, payload) -> seen.add(topic + "|" + payload));

        // Only ids 1 and 3 reach the callback, in id order. A null topic would print as "null"
        // here, so the empty text before the bar shows the service passes an empty string for it.
        assertEquals(List.of("|{\"a\":1}", "t3|{\"c\":3}"), seen);
        // The result counts the two delivered messages and carries no failure.
        assertEquals(new SqliteExtractionService.ExtractionResult(2, null), result);
    }

    @Test
    void missingNonDatabaseAndTablelessFilesComeBackAsFailures(@TempDir Path dir) throws Exception {
        // A text file that is not a database, and an empty file that can open as a database but
        // has no CandoMsg_ table.
        File notDb = Files.writeString(dir.resolve("b.cando.msg.db"), "not a database file at all").toFile();
        File empty = dir.resolve("c.cando.msg.db").toFile();
        empty.createNewFile();

        for (File file : List.of(dir.resolve("missing.cando.msg.db").toFile(), notDb, empty)) {
            SqliteExtractionService.ExtractionResult result =
                    service.streamCandoMessages(new DbFileItem(file), (topic, payload) -> { });
            // Each of the three cases, including the missing file, comes back as a failure result
            // rather than an exception, with zero messages processed.
            assertTrue(result.isFailure(), file.getName());
            assertEquals(0, result.messagesProcessed());
        }
    }
}
