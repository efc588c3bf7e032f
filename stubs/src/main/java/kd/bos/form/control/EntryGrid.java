// Stand-in of the platform's entry grid: its state (selected rows).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    private final EntryState entryState = new EntryState();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void selectRows(int[] rows) {
        entryState.setSelectedRows(rows);
    }
}
