/*
 * Tests the start of the main window: the layout loads as MainLauncher loads it, lists the saved
 * folder's *.cando.msg.db files, and Select All / Clear Selection tick and untick them.
 */
package com.app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.MainLauncher;
import com.app.config.PrefsManager;
import com.app.model.DbFileItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {

    @Test
    void listsSavedFolderFilesAndSelectsAllThenNone(@TempDir Path dir) throws Exception {
        // Two names match the pattern in different letter cases, and other.db does not. The
        // expected list shows matching ignores case.
        for (String name : List.of("a.cando.msg.db", "B.CANDO.MSG.DB", "other.db")) {
            Files.createFile(dir.resolve(name));
        }
        // The folder is saved before the layout loads, because the test expects the window to list
        // the saved folder's files as soon as it loads.
        PrefsManager.saveDirectory(dir.toString());
        try {
            // The toolkit must be started before runLater can be used. The exception only means it
            // is already running.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class started the toolkit in this JVM.
        }

        // Loading the layout and firing buttons must happen on the FX thread. A failed assertion
        // in here is rethrown by check.get() inside an ExecutionException, which fails the test.
        FutureTask<Void> check = new FutureTask<>(() -> {
            FXMLLoader loader = new FXMLLoader(MainLauncher.class.getResource("/com/app/view/MainWindow.fxml"));
            Parent root = loader.load();
            @SuppressWarnings("unchecked")
            TableView<DbFileItem> table = (TableView<DbFileItem>) loader.getNamespace().get("fileTable");
            List<DbFileItem> items = table.getItems();
            // Names are sorted because listing order is not fixed. The uppercase B sorts before
            // the lowercase a.
            assertEquals(List.of("B.CANDO.MSG.DB", "a.cando.msg.db"),
                    items.stream().map(DbFileItem::getName).sorted().toList());

            button(root, "Select All").fire();
            assertTrue(items.stream().allMatch(DbFileItem::isSelected));
            button(root, "Clear Selection").fire();
            assertTrue(items.stream().noneMatch(DbFileItem::isSelected));
            return null;
        });
        Platform.runLater(check);
        check.get();
    }

    /**
     * Buttons are found by style class and then matched on their exact label text.
     */
    private static Button button(Parent root, String text) {
        for (Node node : root.lookupAll(".button")) {
            if (node instanceof Button button && text.equals(button.getText())) return button;
        }
        // Throwing here fails the test when no button carries that label.
        throw new AssertionError("No button " + text);
    }
}
