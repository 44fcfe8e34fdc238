package ui.tabs;

import com.yandex.div.internal.widget.tabs.p_2;

public final class PagerController {
    private final p_2 pager;

    public PagerController(p_2 pager) {
        this.pager = pager;
    }

    /**
     * Reads the current item from the wrapped pager. setCurrentPosition writes it back with
     * setCurrentItem.
     */
    public final int getCurrentPosition() {
        return this.pager.getCurrentItem();
    }

    public final void setCurrentPosition(int position) {
        this.pager.setCurrentItem(position, true);
    }
}
