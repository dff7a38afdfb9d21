/*
 * Shows a Hive explain plan as plain text in a text area loaded from an FXML layout, with this
 * object acting as both the layout root and its controller.
 */
package com.evdero.plugin.hive.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Hive 执行计划详情视图。
 */
@Slf4j
public class ExplainHiveView extends ExplainView {

    /**
     * 执行计划文本区域
     */
    @FXML
    @Getter
    private TextArea taExplainText;

    /**
     * Instantiates a new Explain hive view.
     */
    public ExplainHiveView() {
        super();
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("explain-hive-view.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // Loading injects the @FXML text area; if it fails, the error is only logged and the
            // field stays null, which loadExplainData tolerates.
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Load explain data.
     */
    public void loadExplainData(ExplainData explainData) {
        if (explainData == null) return;
        if ((taExplainText != null) && (explainData.getPlainText() != null)) {
            // Replaces any earlier text and puts a "[Hive]" header line above the plan.
            taExplainText.setText("[Hive]\n" + explainData.getPlainText());
        }
    }

}
