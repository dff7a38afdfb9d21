/*
 * Shows a DM execution plan as plain text in a TextArea defined in explain-dm-view.fxml. The
 * constructor loads that file with this object as both root and controller, which is how
 * taExplainText gets injected. loadExplainData puts a "[Dameng]" header line before the plan text.
 * Null data, null text or a failed FXML load (which leaves the field null) all leave the area
 * unchanged.
 */
package com.evdero.plugin.dm.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

/**
 * explain the view of SQL for DM
 *
 */
@Slf4j
public class ExplainDMView extends ExplainView {
    @FXML
    private TextArea taExplainText;

    public ExplainDMView() {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("explain-dm-view.fxml"), ResourceBundleHolder.bundle);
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
        if (explainData == null) return;
        if (taExplainText != null && explainData.getPlainText() != null) {
            taExplainText.setText("[Dameng]\n" + explainData.getPlainText());
        }
    }
}
