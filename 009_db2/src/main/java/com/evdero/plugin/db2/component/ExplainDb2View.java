package com.evdero.plugin.db2.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

/**
 * UI component for explain db2 result.
 *
 * <p>Purpose: shows the plain-text DB2 explain result in a text area.</p>
 * <p>Inputs: explain data supplied by the host component.</p>
 */
@Slf4j
public class ExplainDb2View extends ExplainView {

    @FXML
    private TextArea taExplainText;

    public ExplainDb2View() {
        // The FXML sits beside this class and is resolved against the shared resource bundle for
        // its text keys.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("explain-db2-view.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // A load failure is only logged, leaving taExplainText null; the null check in
            // loadExplainData covers that case.
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @Override
    public TextArea getTaExplainText() {
        return taExplainText;
    }

    @Override
    public void loadExplainData(ExplainData explainData) {
        if (explainData == null) {
            return;
        }
        // Null plain text leaves the previous text in place rather than clearing it.
        if (taExplainText != null && explainData.getPlainText() != null) {
            taExplainText.setText(explainData.getPlainText());
        }
    }
}
