/*
 * Evaluates JavaScript in a WebView and routes each result, with the name it was run under, to a
 * BridgeCallback. Names the callback reports at construction count as interfaces: scripts run
 * under those names are wrapped in JSON.parse, and detach removes those interfaces from the
 * WebView.
 */
package com.lanmetra.thechurchapp.api;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanmetra.util.FormatUtil;

public class JavascriptBridge {
	
	public interface BridgeCallback {
		String[] getInterfaceNames();
		void onResult(String result, String interfaceName);
	}
	
	private BridgeCallback callback = null;
	private WebView webView = null;
	private String[] interfaceNames = null;
	
	/**
	 * Interface names are captured only when both webView and callback are non-null; otherwise
	 * indexOfInterface always returns -1.
	 */
	public JavascriptBridge(WebView webView, BridgeCallback callback) {
		this.webView = webView;
		this.callback = callback;
		if (this.webView != null && this.callback != null) {
			this.interfaceNames = callback.getInterfaceNames();
		}
	}
	
	private int indexOfInterface(String name) {
		if (interfaceNames == null) return -1;
		
		int n = interfaceNames.length;
		for (int i = 0; i < n; ++i) {
			boolean matches = FormatUtil.equalsNullable(interfaceNames[i], name);
			if (matches) return i;
		}
		
		return -1;
	}
	
	public void detach() {
		if (callback != null && webView != null) {
			int n = interfaceNames.length;
			for (int i = 0; i < n; ++i) {
				removeJavascriptInterface(interfaceNames[i]);
			}
		}
		// Clearing both makes later evaluate calls no-ops and drops results still pending from
		// earlier ones.
		callback = null;
		webView = null;
	}
	
	private void removeJavascriptInterface(final String name) {
		
		webView.removeJavascriptInterface(name);
	}	
	
	public void evaluate(String scriptOriginal, final String name) {
		if (webView == null || scriptOriginal == null) return;
		
		String script = scriptOriginal;
		boolean isJsReturnValue = (indexOfInterface(name) != -1);
		if (isJsReturnValue) {
			script = String.format("JSON.parse(%s)", scriptOriginal);
		}
		
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String ret) {
            	if (callback != null) {
            		callback.onResult(ret, name);
            	}
            }
        });
	}
}
