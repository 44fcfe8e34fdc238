/*
 * Keeps the nine collaborators a tab container was given at construction, each in a final field
 * that is set once and never changes.
 */
package ui.tabs;

import android.content.Context;

import com.yandex.div.internal.widget.tabs.t_2;

import core.DivComponent;
import core.DivConfig;
import gesture.GestureHandler;
import image.ImageLoader;
import runtime.ExpressionEvaluator;
import runtime.ResourceResolver;
import widget.TabsPool;

/**
 * The tabs of one div, with the dependencies it was built from.
 */
public final class DivTabs {
    private final DivConfig config;
    private final ExpressionEvaluator expressions;
    private final TabsPool tabsPool;
    private final t_2 tabsStyle;
    private final DivComponent div;
    private final GestureHandler gestures;
    private final ResourceResolver resources;
    private final ImageLoader images;
    /**
     * Holding a Context here keeps it reachable for as long as this object lives.
     */
    private final Context context;

    /**
     * Each argument is stored as given, with no null checks.
     */
    public DivTabs(DivConfig config, ExpressionEvaluator expressions, TabsPool tabsPool, t_2 tabsStyle, DivComponent div, GestureHandler gestures, ResourceResolver resources, ImageLoader images, Context context) {
        this.config = config;
        this.expressions = expressions;
        this.tabsPool = tabsPool;
        this.tabsStyle = tabsStyle;
        this.div = div;
        this.gestures = gestures;
        this.resources = resources;
        this.images = images;
        this.context = context;
    }
}
