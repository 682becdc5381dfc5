/*
 * Starts the JavaFX application: launch hands control to the toolkit, which calls start on its UI
 * thread, where the layout is loaded from an FXML resource and shown in a fixed-size titled
 * window.
 */
package com.app;

import java.util.Objects;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class MainLauncher extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Load Main Screen Graphic Layout definition
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/app/view/MainWindow.fxml"));
        Parent root = loader.load();

        primaryStage.setTitle("Datalogger CAN DB CSV Exporter");
        // requireNonNull turns a missing icon resource into an immediate NullPointerException
        // instead of passing null to Image.
        primaryStage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/app.png"))));
        primaryStage.setScene(new Scene(root));
        primaryStage.setResizable(false);
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
