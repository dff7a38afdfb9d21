/*
 * Shows a query plan as plain text and as a tree table of MySQL explain rows. The constructor
 * loads the FXML layout with this object as both root and controller, which injects the @FXML
 * controls and binds each column to a MySQLDetail property. loadExplainData replaces the tree on
 * each call and turns the flat, depth-tagged row list into nested nodes under a blank root.
 */
package com.evdero.plugin.mysql55.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExplainMySQL55View extends ExplainView {

    @FXML
    @Getter
    private TextArea taExplainText;

    @FXML
    private TreeTableView<ExplainData.MySQLDetail> ttvExplainTable;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,Long> ttcId;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,String> ttcTable;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,String> ttcPartitions;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,String> ttcType;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,String> ttcPossibleKeys;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,String> ttcKey;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,String> ttcKeyLen;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,String> ttcRef;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,Long> ttcRows;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,Double> ttcFiltered;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,String> ttcExtra;

    @FXML
    private TreeTableColumn<ExplainData.MySQLDetail,Integer> ttcDepth;

    public ExplainMySQL55View() {
        // The layout file is resolved next to this class and localised with the shared bundle. A
        // load failure is only logged, so construction still completes.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("explain-mysql55-view.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        // Each factory looks up the named property on the row's MySQLDetail, for example
        // "possibleKeys" through possibleKeysProperty() or getPossibleKeys(). A name with no
        // matching accessor leaves that column's cells empty.
        ttcId.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));
        ttcTable.setCellValueFactory(new TreeItemPropertyValueFactory<>("table"));
        ttcPartitions.setCellValueFactory(new TreeItemPropertyValueFactory<>("partitions"));
        ttcType.setCellValueFactory(new TreeItemPropertyValueFactory<>("type"));
        ttcPossibleKeys.setCellValueFactory(new TreeItemPropertyValueFactory<>("possibleKeys"));
        ttcKey.setCellValueFactory(new TreeItemPropertyValueFactory<>("key"));
        ttcKeyLen.setCellValueFactory(new TreeItemPropertyValueFactory<>("keyLen"));
        ttcRef.setCellValueFactory(new TreeItemPropertyValueFactory<>("ref"));
        ttcRows.setCellValueFactory(new TreeItemPropertyValueFactory<>("rows"));
        ttcFiltered.setCellValueFactory(new TreeItemPropertyValueFactory<>("filtered"));
        ttcExtra.setCellValueFactory(new TreeItemPropertyValueFactory<>("extra"));
        ttcDepth.setCellValueFactory(new TreeItemPropertyValueFactory<>("depth"));
    }

    @Override
    public void loadExplainData(ExplainData explainData) {
        taExplainText.setText(explainData.getPlainText());

        // The blank root sits at stack index 0, so after popping, a row of depth d is attached to
        // stack index d. setRoot drops any tree left from an earlier call.
        TreeItem<ExplainData.MySQLDetail> parent = new TreeItem<>(new ExplainData.MySQLDetail());
        parent.setExpanded(true);
        ttvExplainTable.setRoot(parent);

        List<TreeItem<ExplainData.MySQLDetail>> stack = new ArrayList<>();
        stack.add(parent);

        for (ExplainData.MySQLDetail mySQLDetail : explainData.getMysqlDetails()) {
            int depth = mySQLDetail.getDepth();

            // Pops until the stack holds depth + 1 entries, which makes the last entry the latest
            // node at depth - 1, or the root for depth 0. For depths 0, 1, 2, 1 the stack reaches
            // size 4 before the last row and then shrinks to 2. The second depth-1 row then
            // becomes a sibling under the first depth-0 node.
            while (depth < stack.size() - 1) {
                stack.removeLast();
            }

            TreeItem<ExplainData.MySQLDetail> node = new TreeItem<>(mySQLDetail);
            node.setExpanded(true);
            stack.getLast().getChildren().add(node);
            // Every node is pushed, so that it receives the rows one level deeper. A jump such as
            // 0 to 3 therefore attaches to the deepest open node instead of creating the missing
            // levels.
            stack.add(node);
        }
    }

}
