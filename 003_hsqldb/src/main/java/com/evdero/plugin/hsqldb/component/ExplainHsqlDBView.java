/*
 * Shows a query plan as plain text in a TextArea built from explain-hsqldb-view.fxml. The instance
 * is both the FXML root and its controller, so taExplainText is injected during load.
 */
package com.evdero.plugin.hsqldb.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExplainHsqlDBView extends ExplainView {

  @FXML
  private TextArea taExplainText;

  public ExplainHsqlDBView() {

    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("explain-hsqldb-view.fxml"), ResourceBundleHolder.bundle);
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

    // Null data, missing plain text, or a failed FXML load that left the field null all leave the
    // current text unchanged.
    if (explainData == null) {
      return;
    }

    if (taExplainText != null && explainData.getPlainText() != null) {
      taExplainText.setText(explainData.getPlainText());
    }
  }
}
