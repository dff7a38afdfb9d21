/*
 * Shows a Trino query plan as plain text. The constructor loads explain-trino-view.fxml with this
 * object as root and controller, which injects taExplainText. If loading fails, the error is
 * logged and the field stays null.
 */
package com.evdero.plugin.trino.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExplainTrinoView extends ExplainView {

    @FXML
    private TextArea taExplainText;

    public ExplainTrinoView() {
        FXMLLoader fxmlLoader = new FXMLLoader(
                getClass().getResource("explain-trino-view.fxml"),
                ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    public TextArea getTaExplainText() {
        return taExplainText;
    }

    @Override
    public void loadExplainData(ExplainData explainData) {
        // A null plan, a missing text area or null plain text leaves the current text unchanged.
        if (explainData == null) {
            return;
        }
        if (taExplainText != null && explainData.getPlainText() != null) {
            taExplainText.setText(explainData.getPlainText());
        }
    }
}
