/*
 * Shows a Databricks explain plan as plain text in a TextArea. The constructor loads
 * explain-databricks-view.fxml with this object as both root and controller, which injects
 * taExplainText. If loading fails, the error is only logged and the field stays null.
 * loadExplainData then copies in the plain text, and does nothing for null data, null text or a
 * missing TextArea.
 */
package com.evdero.plugin.databricks.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExplainDatabricksView extends ExplainView {
    @FXML
    private TextArea taExplainText;

    public ExplainDatabricksView() {
        super();

        FXMLLoader fxmlLoader = new FXMLLoader(
                getClass().getResource("explain-databricks-view.fxml"),
                ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @Override
    public TextArea getTaExplainText() {
        return this.taExplainText;
    }

    @Override
    public void loadExplainData(ExplainData explainData) {
        if (explainData == null) {
            return;
        }

        // When the new plan has no plain text, the previous text stays in place.
        if (taExplainText != null && explainData.getPlainText() != null) {
            taExplainText.setText(explainData.getPlainText());
        }
    }
}
