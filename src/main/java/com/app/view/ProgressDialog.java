/*
 * Modal utility window that shows a task's progress: the bar and status label are exposed so a
 * caller can bind them to a Task, and errors collect in a read-only text area. The close button
 * starts disabled and closes the window only after a caller enables it.
 */
package com.app.view;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ProgressDialog extends Stage {
    private final ProgressBar progressBar;
    private final Label statusLabel;
    private final TextArea errorTextArea;
    private final Button closeButton;

    public ProgressDialog(Stage owner) {
        this.initOwner(owner);
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is open.
        this.initModality(Modality.APPLICATION_MODAL);
        this.initStyle(StageStyle.UTILITY);
        this.setTitle("Processing CAN Data Pipelines");

        this.progressBar = new ProgressBar(0);
        // The unbounded max width lets the VBox stretch the bar across the full row.
        this.progressBar.setMaxWidth(Double.MAX_VALUE);

        this.statusLabel = new Label("Preparing processing environment...");

        this.errorTextArea = new TextArea();
        this.errorTextArea.setEditable(false);
        this.errorTextArea.setPromptText("Live error execution notifications will compile here...");
        this.errorTextArea.setPrefHeight(120);
        this.errorTextArea.setStyle("-fx-text-fill: #cc0000; -fx-font-family: monospace;");

        this.closeButton = new Button("Close");
        // Disabled at first so the user cannot close the dialog mid-run; the caller enables it
        // when the task ends.
        this.closeButton.setDisable(true);
        this.closeButton.setOnAction(e -> this.close());

        VBox layout = new VBox(12, statusLabel, progressBar, new Label("Execution Logs & Exceptions:"), errorTextArea, closeButton);
        layout.setPadding(new Insets(20));
        layout.setAlignment(Pos.CENTER_LEFT);
        layout.setPrefWidth(460);

        this.setScene(new Scene(layout));
    }

    public ProgressBar getProgressBar() { return progressBar; }
    public Label getStatusLabel() { return statusLabel; }
    public Button getCloseButton() { return closeButton; }

    public void appendError(String errorMessage) {
        // Scene-graph nodes may only be changed on the JavaFX thread, so appends are queued with
        // runLater; this lets the worker thread call the method, and messages appear in call
        // order.
        Platform.runLater(() -> {
            errorTextArea.appendText(errorMessage + "\n");
        });
    }
}
