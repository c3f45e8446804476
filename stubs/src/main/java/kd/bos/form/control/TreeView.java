// Stands in for the platform: a tree beside a list, with its selected nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The tree's state; each selected node is a map with "id" and "text". */
    public static class TreeState {
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }
    }
}
