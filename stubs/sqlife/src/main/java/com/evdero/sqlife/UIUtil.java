package com.evdero.sqlife;

// Stand-in for the host application's API: small helpers of the desktop views.

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;

import org.controlsfx.control.textfield.CustomTextField;

public final class UIUtil {

  private UIUtil() {
  }

  /** The icon of a connection type; the stand-in shows a blank square. */
  public static Node getIcon(String dbTypeCode) {

    Region icon = new Region();
    icon.setPrefSize(16, 16);
    return icon;
  }

  /** Gives each field a clear mark that empties it, shown while the field holds text. */
  public static void setupClearButtonField(CustomTextField... fields) {

    for (CustomTextField field : fields) {
      Label clear = new Label("\u00d7");
      clear.setCursor(Cursor.HAND);
      clear.setOnMouseClicked(e -> field.clear());
      clear.visibleProperty().bind(field.textProperty().isNotEmpty());
      field.setRight(clear);
    }
  }
}
