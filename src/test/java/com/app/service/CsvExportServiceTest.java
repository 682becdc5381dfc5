/*
 * Tests the CSV rules the export rests on: column order, quoting, empty cells for missing keys and
 * a single header row over several write-and-clear cycles, widened at close by later keys.
 */
package com.app.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvExportServiceTest {

    @Test
    void fixedColumnsFirstThenNewKeysWithQuotedAndEmptyCells(@TempDir Path dir) throws Exception {
        CsvExportService service = new CsvExportService();
        // The rpm key is not one of the ten fixed columns, so it should be appended after them.
        // The unit value holds a double quote and a comma, and sig_name holds a newline, so both
        // cells need quoting.
        service.addRow("a.db", "t", "{\"rpm\":5,\"pgn\":61444,\"unit\":\"a\\\"b,c\",\"sig_name\":\"x\\ny\"}");
        File out = dir.resolve("out.csv").toFile();
        service.writeToCsv(out);

        // Keys absent from the JSON give empty cells. The quote inside unit is doubled in the
        // quoted cell.
        assertEquals("source_db,topic,bus,pgn,pgn_name,sa,sig_name,time,unit,value,rpm\n"
                + "a.db,t,,61444,,,\"x\ny\",,\"a\"\"b,c\",,5\n", Files.readString(out.toPath()));
    }

    @Test
    void headerWrittenOnceOverTwoWriteAndClearCyclesAndWidenedAtClose(@TempDir Path dir) throws Exception {
        CsvExportService service = new CsvExportService();
        File out = dir.resolve("out.csv").toFile();
        service.addRow("a.db", "t", "{\"bus\":1}");
        service.writeToCsv(out);
        service.clear();
        service.addRow("b.db", "u", "{\"bus\":2,\"rpm\":5}");
        // The second write returns 1, which counts only the row added since the clear.
        assertEquals(1, service.writeToCsv(out));
        service.close();

        // The first data row keeps its ten cells, written before rpm was seen. Only the header
        // gains the eleventh column at close.
        assertEquals(List.of("source_db,topic,bus,pgn,pgn_name,sa,sig_name,time,unit,value,rpm",
                "a.db,t,1,,,,,,,", "b.db,u,2,,,,,,,,5"), Files.readAllLines(out.toPath()));
    }
}
