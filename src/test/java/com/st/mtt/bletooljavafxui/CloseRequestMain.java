package com.st.mtt.bletooljavafxui;

import com.st.mtt.java8host.Java8Launcher;

import javafx.application.Platform;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Runs the RF monitor through the Java 8 stand-in launcher, then asks its window to close as the
 * window's close button does.
 */
public class CloseRequestMain {

    public static void main(String[] args) {
        Thread closer = new Thread(() -> {
            try {
                while (Window.getWindows().isEmpty()) {
                    Thread.sleep(200);
                }
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return;
            }
            Platform.runLater(() -> {
                Window window = Window.getWindows().get(0);
                window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            });
        });
        closer.setDaemon(true);
        closer.start();
        Java8Launcher.main(args);
    }
}
