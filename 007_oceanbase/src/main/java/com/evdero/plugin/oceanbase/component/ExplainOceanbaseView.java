package com.evdero.plugin.oceanbase.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

/**
 * OceanBase explain plan display view
 * <p>
 * Provides dedicated display interface for OceanBase explain plans, including:
 * - Query plan text display
 */
@Slf4j
public class ExplainOceanbaseView extends ExplainView {

    // ==================== FXML controls ====================

    @FXML
    private TextArea taExplainText;

    // ==================== Constructor ====================

    public ExplainOceanbaseView() {
        FXMLLoader fxmlLoader = new FXMLLoader(
                getClass().getResource("explain-oceanbase-view.fxml"),
                ResourceBundleHolder.bundle
        );
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Gets the explain text display area
     */
    public TextArea getTaExplainText() {
        return taExplainText;
    }

    // ==================== ExplainView implementation ====================

    @Override
    public void loadExplainData(ExplainData explainData) {
        if (explainData == null) {
            return;
        }

        // Display plain text explain plan
        if (taExplainText != null && explainData.getPlainText() != null) {
            taExplainText.setText("[Oceanbase]" + "\n" + explainData.getPlainText());
        }
    }
}
