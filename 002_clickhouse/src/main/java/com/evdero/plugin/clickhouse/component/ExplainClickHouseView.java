/*
 * Shows an explain plan as plain text. The constructor loads explain-clickhouse-view.fxml with
 * this object as both root and controller, which injects taExplainText. loadExplainData then
 * copies the plan's plain text into that area.
 */
package com.evdero.plugin.clickhouse.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExplainClickHouseView extends ExplainView {

    @FXML
    private TextArea taExplainText;

    public ExplainClickHouseView() {
        var fxmlLoader = new FXMLLoader(getClass().getResource("explain-clickhouse-view.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A failed load is only logged, which leaves taExplainText null; loadExplainData
            // checks for that.
            log.error("Load FXML failed", e);
        }
    }

    public TextArea getTaExplainText() {
        return taExplainText;
    }

    @Override
    public void loadExplainData(ExplainData explainData) {
        if (explainData == null) {
            return;
        }
        // If the plain text is null, the area keeps whatever it showed before.
        if (taExplainText != null && explainData.getPlainText() != null) {
            taExplainText.setText(explainData.getPlainText());
        }
    }
}
