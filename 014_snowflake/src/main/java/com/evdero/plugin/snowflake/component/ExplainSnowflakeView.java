/*
 * Shows a query plan as plain text. The constructor loads explain-snowflake-view.fxml with this
 * object as both root and controller, which injects taExplainText, and loadExplainData then copies
 * the plan's plain text into that area.
 */
package com.evdero.plugin.snowflake.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExplainSnowflakeView extends ExplainView {

    @FXML
    private TextArea taExplainText;

    public ExplainSnowflakeView() {
        FXMLLoader fxmlLoader = new FXMLLoader(
                this.getClass().getResource("explain-snowflake-view.fxml"),
                ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        // A failed load is only logged, which leaves taExplainText null; loadExplainData checks
        // for that.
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
        // Null data or null plain text leaves the text shown so far unchanged.
        if (explainData == null) return;
        if (taExplainText != null && explainData.getPlainText() != null) {
            taExplainText.setText(explainData.getPlainText());
        }
    }
}
