/*
 * Shows a DuckDB query plan as plain text: the constructor loads explain-duckdb-view.fxml with
 * this object as both root and controller, which injects taExplainText, and loadExplainData then
 * copies the plan text into it. If the load fails, the error is only logged and the text area
 * stays null.
 */
package com.evdero.plugin.duckdb.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

/**
 * Explain view of DuckDB.
 */
@Slf4j
public class ExplainDuckDBView extends ExplainView {

	@FXML
	private TextArea taExplainText;

	public ExplainDuckDBView() {
		super();

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("explain-duckdb-view.fxml"), ResourceBundleHolder.bundle);
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			fxmlLoader.load();
		}
		catch (IOException e) {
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

		// Null data, a missing text area or a null plain text leaves the current text unchanged.
		if (taExplainText != null && explainData.getPlainText() != null) {
			taExplainText.setText(explainData.getPlainText());
		}
	}

}
