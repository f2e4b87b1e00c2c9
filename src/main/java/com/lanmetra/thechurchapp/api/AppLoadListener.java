/*
 * Callbacks for loading an ApplicationInstance: start, completion, and failure with the
 * AppLoadContext and the exception raised.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

public interface AppLoadListener {
	public void onLoadStarted(ApplicationInstance appInstance);
	public void onLoadFailed(ApplicationInstance appInstance, AppLoadContext context, Exception e);
	public void onLoadCompleted(ApplicationInstance appInstance);
}
