// Stands in for the platform: the grid of a tree entry.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends Control {
    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }
}
