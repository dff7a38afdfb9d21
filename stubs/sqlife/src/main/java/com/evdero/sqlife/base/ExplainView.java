package com.evdero.sqlife.base;

// Stand-in for the host application's API: the desktop view of a statement's plan; the host hands
// it the worker's explain data.

import com.evdero.common.dto.ExplainData;

import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public abstract class ExplainView extends VBox {

  public abstract void loadExplainData(ExplainData explainData);

  public abstract TextArea getTaExplainText();
}
