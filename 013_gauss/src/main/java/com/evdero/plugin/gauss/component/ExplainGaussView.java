/*
 * Shows a query plan as text: the constructor loads an FXML layout with this object as both root
 * and controller, which injects taExplainText, and loadExplainData later writes the plain-text
 * plan into it under a "[Gauss]" header line.
 */
package com.evdero.plugin.gauss.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

/**
 * GaussDB explain view.
 */
@Slf4j
public class ExplainGaussView extends ExplainView {

    @FXML
    private TextArea taExplainText;

    // ========== Constructor ==========

    public ExplainGaussView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("explain-gauss-view.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A failed load is only logged and the constructor still returns, so taExplainText can
            // stay null and loadExplainData then shows nothing.
            log.error("Load FXML failed", e);
        }
    }

    // ========== Getters ==========

    public TextArea getTaExplainText() {
        return taExplainText;
    }

    // ========== Data Loading ==========

    /**
     * Load explain data into the view.
     */
    @Override
    public void loadExplainData(ExplainData explainData) {
        if (explainData == null) {
            return;
        }

        // Load text format
        if (taExplainText != null && explainData.getPlainText() != null) {
            taExplainText.setText("[Gauss]\n" + explainData.getPlainText());
        }
    }
}
