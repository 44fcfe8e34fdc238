/*
 * Holds a tab's position, its DivNode and its View in final fields set once by the constructor;
 * div and view have getters, position has none.
 */
package ui.tabs;

import android.view.View;

import model.DivNode;

final class TabItemHolder {
    private final DivNode div;
    private final int position;
    private final View view;

    public TabItemHolder(int position, DivNode div, View view) {
        this.position = position;
        this.div = div;
        this.view = view;
    }

    public final DivNode getDiv() {
        return this.div;
    }

    public final View getView() {
        return this.view;
    }
}
