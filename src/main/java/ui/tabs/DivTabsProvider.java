/*
 * Factory that holds one provider per DivTabs dependency and, on each get, pulls a value from
 * every provider and builds a new DivTabs from them. create mirrors the constructor, and
 * newInstance builds directly from values already resolved, so the entry points differ only in
 * when dependencies are looked up.
 */
package ui.tabs;

import android.content.Context;

import com.yandex.div.internal.widget.tabs.t_2;

import core.DivComponent;
import core.DivConfig;
import factory.ObjectFactory;
import gesture.GestureHandler;
import image.ImageLoader;
import provider.ObjectProvider;
import runtime.ExpressionEvaluator;
import runtime.ResourceResolver;
import widget.TabsPool;

public final class DivTabsProvider implements ObjectFactory<DivTabs> {

    /**
     * Fields are final and set once; their order matches the DivTabs constructor arguments, which
     * get must keep in step.
     */
    private final ObjectProvider<DivConfig> configProvider;
    private final ObjectProvider<ExpressionEvaluator> expressionProvider;
    private final ObjectProvider<TabsPool> tabsProvider;
    private final ObjectProvider<t_2> tabsStyleProvider;
    private final ObjectProvider<DivComponent> divProvider;
    private final ObjectProvider<GestureHandler> gesturesProvider;
    private final ObjectProvider<ResourceResolver> resourcesProvider;
    private final ObjectProvider<ImageLoader> imageProvider;
    private final ObjectProvider<Context> contextProvider;

    public DivTabsProvider(ObjectProvider<DivConfig> configProvider, ObjectProvider<ExpressionEvaluator> expressionProvider, ObjectProvider<TabsPool> tabsProvider, ObjectProvider<t_2> tabsStyleProvider, ObjectProvider<DivComponent> divProvider, ObjectProvider<GestureHandler> gesturesProvider, ObjectProvider<ResourceResolver> resourcesProvider, ObjectProvider<ImageLoader> imageProvider, ObjectProvider<Context> contextProvider) {
        this.configProvider = configProvider;
        this.expressionProvider = expressionProvider;
        this.tabsProvider = tabsProvider;
        this.tabsStyleProvider = tabsStyleProvider;
        this.divProvider = divProvider;
        this.gesturesProvider = gesturesProvider;
        this.resourcesProvider = resourcesProvider;
        this.imageProvider = imageProvider;
        this.contextProvider = contextProvider;
    }

    /**
     * Static form of the constructor taking the same nine providers in the same order.
     */
    public static DivTabsProvider create(ObjectProvider<DivConfig> configProvider, ObjectProvider<ExpressionEvaluator> expressionProvider, ObjectProvider<TabsPool> tabsProvider, ObjectProvider<t_2> tabsStyleProvider, ObjectProvider<DivComponent> divProvider, ObjectProvider<GestureHandler> gesturesProvider, ObjectProvider<ResourceResolver> resourcesProvider, ObjectProvider<ImageLoader> imageProvider, ObjectProvider<Context> contextProvider) {
        return new DivTabsProvider(configProvider, expressionProvider, tabsProvider, tabsStyleProvider, divProvider, gesturesProvider, resourcesProvider, imageProvider, contextProvider);
    }

    /**
     * Takes already resolved dependencies in the DivTabs constructor order and passes them through
     * without checks.
     */
    public static DivTabs newInstance(DivConfig config, ExpressionEvaluator expressions, TabsPool tabsPool, t_2 tabsStyle, DivComponent div, GestureHandler gestures, ResourceResolver resources, ImageLoader images, Context context) {
        return new DivTabs(config, expressions, tabsPool, tabsStyle, div, gestures, resources, images, context);
    }

    @Override
    public DivTabs get() {
        // Every call asks each provider again, so each DivTabs is new; whether its dependencies
        // are shared between calls depends only on what each provider returns.
        return newInstance(configProvider.get(), expressionProvider.get(), tabsProvider.get(), tabsStyleProvider.get(), divProvider.get(), gesturesProvider.get(), resourcesProvider.get(), imageProvider.get(), contextProvider.get());
    }
}
