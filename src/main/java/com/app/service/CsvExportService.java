/*
 * Buffers extracted messages as ordered maps and writes them as CSV rows. addRow parses a JSON
 * object and puts its source and topic in front, writeToCsv writes everything buffered, and clear
 * empties the buffer so the next write covers only new rows. The header set, the open writer and
 * the header flag live on the instance and outlast clear, so repeated write-and-clear cycles
 * append batches to one writer and the header row is written once; close ends that file, widening
 * its header by the keys first seen after it was written, so the next write opens the file it is
 * given afresh, with a header.
 */
package com.app.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CsvExportService {

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Insertion order fixes the column order: these ten come first and each new JSON key is
     * appended after them, e.g. a payload with keys pgn and rpm adds only rpm, at the end.
     */
    private final Set<String> headers = new LinkedHashSet<>(
            List.of("source_db", "topic", "bus", "pgn", "pgn_name", "sa", "sig_name", "time", "unit", "value"));
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private boolean addHeaders = true;
    private BufferedWriter fileWriter = null;
    private File openFile = null;
    private String writtenHeader = null;

    /**
     * Parses a JSON message string and appends it as a row model entity.
     * @return The current total number of rows parsed in memory.
     */
    public int addRow(String sourceDbName, String topic, String jsonPayload) throws IOException {
        Map<String, Object> parsed = objectMapper.readValue(
                jsonPayload, new TypeReference<LinkedHashMap<String, Object>>() {});

        Map<String, Object> fullRow = new LinkedHashMap<>();
        fullRow.put("source_db", sourceDbName);
        fullRow.put("topic", topic);
        // putAll runs after the two fixed entries, so a JSON key named source_db or topic
        // overwrites them.
        fullRow.putAll(parsed);

        headers.addAll(fullRow.keySet());
        rows.add(fullRow);

        return this.rows.size();
    }

    /**
     * Writes the buffered rows out to the CSV file target, opening the writer on first use.
     * @return The number of rows currently buffered in memory.
     */
    public int writeToCsv(File outputFile) throws IOException {
        List<String> columnList = new ArrayList<>(headers);

        if (fileWriter == null){
            // The writer is opened once and kept until close: FileWriter truncates the file at that
            // moment, and later calls ignore outputFile.
            fileWriter = new BufferedWriter(new FileWriter(outputFile, StandardCharsets.UTF_8));
            openFile = outputFile;
        }

        try {
            // 1. Write headers only on the first flush call
            if (addHeaders) {
                writtenHeader = String.join(",", columnList);
                fileWriter.write(writtenHeader);
                fileWriter.newLine();
                addHeaders = false;
            }

            // 2. Write all row entries
            for (Map<String, Object> row : rows) {
                List<String> cells = new ArrayList<>(columnList.size());
                for (String col : columnList) {
                    // A column the row lacks gives null, which escapeCsv writes as an empty cell.
                    cells.add(escapeCsv(row.get(col)));
                }
                fileWriter.write(String.join(",", cells));
                fileWriter.newLine();
            }
            
            fileWriter.flush();
        } catch (Exception e){
            throw new RuntimeException(e);
        }
        return this.rows.size();
    }

    /**
     * Closes the open writer, if any, and rearms the header for the next file. Keys first seen
     * after the header was written are added to it here, so every cell has a column; rows written
     * before them end early.
     */
    public void close() throws IOException {
        if (fileWriter != null) {
            fileWriter.close();
            fileWriter = null;
            String header = String.join(",", headers);
            if (!writtenHeader.equals(header)) {
                Path path = openFile.toPath();
                Path widened = Files.createTempFile(path.toAbsolutePath().getParent(), "csv", ".tmp");
                try (InputStream in = Files.newInputStream(path); OutputStream out = Files.newOutputStream(widened)) {
                    out.write((header + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
                    in.skipNBytes((writtenHeader + System.lineSeparator()).getBytes(StandardCharsets.UTF_8).length);
                    in.transferTo(out);
                }
                Files.move(widened, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        addHeaders = true;
    }

    /**
     * Clears the memory list values entirely.
     */
    public void clear() {
        this.rows.clear();
    }

    private String escapeCsv(Object value) {
        if (value == null) return "";
        String text = String.valueOf(value);
        // Quotes a cell holding a comma, quote or line break and doubles inner quotes, e.g. a"b,c
        // becomes "a""b,c".
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
