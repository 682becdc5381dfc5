/*
 * Opens a SQLite file over JDBC and feeds each row of CandoMsg_ to a callback in id_ order,
 * returning a count or the exception instead of throwing.
 */
package com.app.service;

import com.app.model.DbFileItem;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqliteExtractionService {
    private final Logger logger = Logger.getLogger(SqliteExtractionService.class.getName());

    public interface MessageCallback {
        void onMessageExtracted(String topic, String payload) throws Exception;
    }

    /**
     * Holds either a count with a null error or a zero count with the error; isFailure tests only
     * the error.
     */
    public record ExtractionResult(long messagesProcessed, Exception error) {
        public static ExtractionResult success(long count) { return new ExtractionResult(count, null); }
        public static ExtractionResult failure(Exception error) { return new ExtractionResult(0, error); }
        public boolean isFailure() { return error != null; }
    }

    public ExtractionResult streamCandoMessages(DbFileItem fileItem, MessageCallback callback) {
        File file = fileItem.getFile();
        if (!file.exists()) {
            return ExtractionResult.failure(new IllegalArgumentException("Target DB file does not exist."));
        }

        String url = "jdbc:sqlite:" + file.getAbsolutePath();
        long messagesProcessed = 0;

        // Try-with-resources closes the result set, statement and connection in reverse order on
        // both success and failure.
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT topic_, message_ FROM CandoMsg_ ORDER BY id_ ASC")) {

            while (resultSet.next()) {
                String topic = resultSet.getString("topic_");
                String messagePayload = resultSet.getString("message_");

                // Null or whitespace-only payloads are skipped and not counted; a null topic is
                // passed on as an empty string.
                if (messagePayload != null && !messagePayload.trim().isEmpty()) {
                    callback.onMessageExtracted(topic != null ? topic : "", messagePayload);
                    messagesProcessed++;
                }
            }
            return ExtractionResult.success(messagesProcessed);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed executing extraction engine against database: " + file.getName(), e);
            return ExtractionResult.failure(e);
        }
    }
}
