/*
 * Stand-in for Android's content service, which Robolectric lacks: ContentResolver's sync status
 * listeners go to it. It keeps the observers it is given and reports a sync setting change to them,
 * as the service does. Nothing else of it is called here.
 */
package mobi.rennovik.switchwidget;

import android.content.ContentResolver;
import android.content.IContentService;
import android.content.ISyncStatusObserver;
import android.os.RemoteException;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers IContentService calls through a dynamic proxy, so only the methods it checks by name do
 * anything.
 */
class ContentServiceStandIn implements InvocationHandler {
	/**
	 * Package-visible so tests can check that every listener was removed.
	 */
	final List<ISyncStatusObserver> observers = new ArrayList<ISyncStatusObserver>();

	/** Makes ContentResolver use a new stand-in, and returns it. */
	static ContentServiceStandIn install() {
		ContentServiceStandIn standIn = new ContentServiceStandIn();
		// Replaces a static field, so every ContentResolver in the process uses this proxy until
		// the next install. Each test installs again before the toggles register.
		ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService",
				Proxy.newProxyInstance(IContentService.class.getClassLoader(),
						new Class<?>[] { IContentService.class }, standIn));
		return standIn;
	}

	/** Reports a change of the sync settings to every observer, as the content service does. */
	void syncSettingsChanged() throws RemoteException {
		// Loops over a copy, so an observer that adds or removes a listener during its callback
		// does not disturb the loop.
		for (ISyncStatusObserver observer : new ArrayList<ISyncStatusObserver>(observers)) {
			observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().equals("addStatusChangeListener")) {
			// The observer is the second argument of addStatusChangeListener and the only argument
			// of removeStatusChangeListener.
			observers.add((ISyncStatusObserver) args[1]);
		} else if (method.getName().equals("removeStatusChangeListener")) {
			observers.remove(args[0]);
		}
		return null;
	}
}
