/*
 * Controller for the main window: it lists matching database files from a chosen directory in a
 * checkbox table, remembers the directory and output path through PrefsManager, and starts the
 * export. handleProcessFiles builds a PipelineProcessingTask from the checked items, binds a
 * ProgressDialog to it, runs it on a daemon thread and waits in the modal dialog until it is
 * closed. One export service and one extraction service are created with the controller and shared
 * by every run.
 */
package com.app.view;

import com.app.config.PrefsManager;
import com.app.model.DbFileItem;
import com.app.service.CsvExportService;
import com.app.service.PipelineProcessingTask;
import com.app.service.SqliteExtractionService;

import java.io.File;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class MainWindowController {

    @FXML private TextField outputCsvField;

    @FXML private TextField mqttHostField, mqttPortField, mqttUserField;
    @FXML private PasswordField mqttPasswordField;
    @FXML private TextField directoryPathField;
    @FXML private TableView<DbFileItem> fileTable;
    @FXML private TableColumn<DbFileItem, Boolean> selectColumn;
    @FXML private TableColumn<DbFileItem, String> nameColumn;
    @FXML private TableColumn<DbFileItem, Long> sizeColumn;

    /**
     * Backing list of the table; clearing or adding here changes the rows shown.
     */
    private final ObservableList<DbFileItem> fileList = FXCollections.observableArrayList();
    private final CsvExportService exportService = new CsvExportService();
    private final SqliteExtractionService extractionService = new SqliteExtractionService();

    @FXML
    public void initialize() {
        // Map table structures directly onto bound getters values
        selectColumn.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        selectColumn.setCellFactory(CheckBoxTableCell.forTableColumn(selectColumn));
        // PropertyValueFactory looks up the named property by reflection on DbFileItem, so these
        // strings must match its accessors.
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        sizeColumn.setCellValueFactory(new PropertyValueFactory<>("sizeKb"));

        fileTable.setItems(fileList);
        // CheckBoxTableCell lets the user toggle cells only when the table is editable.
        fileTable.setEditable(true);

        // Restore last selected directory
        String lastDir = PrefsManager.getDirectory();
        // An empty value means nothing was saved; a stale directory is tolerated because
        // loadFilesFromDirectory checks that it exists.
        if (!lastDir.isEmpty()) {
            directoryPathField.setText(lastDir);
            loadFilesFromDirectory(new File(lastDir));
        }

        // Restore previously selected output CSV path
        String lastCSV = PrefsManager.getOutputCsvPath();
        if (!lastCSV.isEmpty()) {
            outputCsvField.setText(lastCSV);
        }
    }

    @FXML
    private void handleOpenDirectory() {
        DirectoryChooser chooser = new DirectoryChooser();

        // Pre-load the directory selection dialog to the path currently visible in the textfield
        String currentDir = directoryPathField.getText();
        if (currentDir != null && !currentDir.isEmpty()) {
            File existingDir = new File(currentDir);
            // A missing directory is not passed to the chooser as its starting point.
            if (existingDir.exists()) {
                chooser.setInitialDirectory(existingDir);
            }
        }

        File selectedDir = chooser.showDialog(fileTable.getScene().getWindow());
        if (selectedDir != null) {
            directoryPathField.setText(selectedDir.getAbsolutePath());
            PrefsManager.saveDirectory(selectedDir.getAbsolutePath());
            loadFilesFromDirectory(selectedDir);
        }
    }

    private void loadFilesFromDirectory(File dir) {
        // The list is cleared first, so an invalid directory leaves the table empty.
        fileList.clear();
        if (dir.exists() && dir.isDirectory()) {
            // The whole suffix is matched case-insensitively, so a.CANDO.MSG.DB is listed but a.db
            // is not; listFiles returns null on an I/O error, which the check below handles.
            File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".cando.msg.db"));
            if (files != null) {
                for (File file : files) {
                    fileList.add(new DbFileItem(file));
                }
            }
        }
    }

    @FXML
    private void handleSelectAll() {
        fileList.forEach(item -> item.setSelected(true));
    }

    @FXML
    private void handleClearSelection() {
        fileList.forEach(item -> item.setSelected(false));
    }

    @FXML
    private void handleSelectOutputCsv() {
        FileChooser chooser = new FileChooser();
        FileChooser.ExtensionFilter csvFilter = new FileChooser.ExtensionFilter("CSV Files (*.csv)", "*.csv");
        chooser.getExtensionFilters().add(csvFilter);
        chooser.setSelectedExtensionFilter(csvFilter);

        // Pre-fill the dialog with the currently entered output path
        String currentFile = outputCsvField.getText();
        if (currentFile != null && !currentFile.isEmpty()) {
            File existingFile = new File(currentFile);
            if (existingFile.exists()) {
                chooser.setInitialFileName(existingFile.getAbsolutePath());
            }
        }

        File selectedFile = chooser.showSaveDialog(outputCsvField.getScene().getWindow());
        if (selectedFile != null) {
            // Appends the extension when missing, e.g. report becomes report.csv in the same
            // folder.
            if (!selectedFile.getName().toLowerCase().endsWith(".csv")) {
                selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".csv");
            }
            outputCsvField.setText(selectedFile.getAbsolutePath());
            PrefsManager.saveOutputCsvPath(selectedFile.getAbsolutePath());
        }
    }

    @FXML
    private void handleProcessFiles() {
        // Only checked rows are exported, in table order.
        List<DbFileItem> targets = fileList.stream().filter(DbFileItem::isSelected).toList();
        if (targets.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "Please select at least one SQLite configuration data file (.db).", ButtonType.OK);
            alert.showAndWait();
            return;
        }

        File outputFile = new File(outputCsvField.getText());
        ProgressDialog dialog = new ProgressDialog((Stage) fileTable.getScene().getWindow());

        // Run the extraction pipeline on a background worker thread
        PipelineProcessingTask task = new PipelineProcessingTask(targets, outputFile, exportService, extractionService, dialog);
        dialog.getProgressBar().progressProperty().bind(task.progressProperty());
        dialog.getStatusLabel().textProperty().bind(task.messageProperty());

        // These handlers run on the UI thread; the close button stays disabled until the task
        // succeeds or fails.
        task.setOnSucceeded(e -> dialog.getCloseButton().setDisable(false));
        task.setOnFailed(e -> {
            dialog.getCloseButton().setDisable(false);
            dialog.appendError("System Process Execution Failure: " + task.getException().getMessage());
        });

        Thread worker = new Thread(task);
        // A daemon thread does not keep the JVM alive after the windows close.
        worker.setDaemon(true);
        worker.start();

        // showAndWait runs a nested event loop, so the task's bound updates and queued errors
        // still appear while this handler waits for the dialog to close.
        dialog.showAndWait();
    }
}
