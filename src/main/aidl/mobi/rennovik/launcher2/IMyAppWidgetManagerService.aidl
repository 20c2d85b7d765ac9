package mobi.rennovik.launcher2;

import android.content.ComponentName;
import android.widget.RemoteViews;

/**
 * The launcher's widget service, bound by MyAppWidgetManager; the launcher implements it.
 */
interface IMyAppWidgetManagerService {
    boolean isRunning();

    void updateAppWidgetIds(in int[] appWidgetIds, in RemoteViews views);

    void updateAppWidgetProvider(in ComponentName provider, in RemoteViews views);

    int[] getAppWidgetIds(in ComponentName provider);
}
