package app.antitheft;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.alsatra.donttouchmyphone.R;
import com.alsatra.donttouchmyphone.utils.NewAppWidget;

/**
 * init must run before setImageResource, otherwise the fields are still null.
 */
public class WidgetUpdater {

    AppWidgetManager widgetManager;
    RemoteViews views;
    ComponentName component;
    public void init(Context context){
        widgetManager = AppWidgetManager.getInstance(context);
        views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);
        component = new ComponentName(context, NewAppWidget.class);
    }

    public void setImageResource(int id,int resource){
        // The same RemoteViews is reused, so earlier image changes are sent again with every
        // update. The update goes to every NewAppWidget instance; it is partial, so the icons
        // other services set stay as they are.
        views.setImageViewResource(id, resource);
        widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(component), views);
    }

}
