/*
 * Handles browser-side events from the WebView showing MRAID ad content. Confirm and prompt
 * dialogs are cancelled and reported as handled, window closes are only logged, and console
 * messages are logged at info level except uncaught ReferenceErrors.
 */
package com.elmelia.ads.lw.mraid;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elmelia.ads.lightweight.ElmeliaLogger;

class MraidWebChromeClient extends WebChromeClient {

	// JavaScript dialogs are cancelled instead of being shown
	private boolean handlePopups(final JsResult result) {
		ElmeliaLogger.d("MraidWebChromeClient", "handlePopups: result: "+result);
		// Cancelling resolves the pending dialog as if dismissed, so the page script gets a
		// negative answer, and returning true stops WebView from showing its own dialog.
		result.cancel();
		return true;
	}
	
	public void onCloseWindow (WebView window)  {
		super.onCloseWindow(window);
		ElmeliaLogger.d("MraidWebChromeClient", "onCloseWindow: webview");
	}
	
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return handlePopups(result);
	}

	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return handlePopups(result);
	}
		
	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		final String errorMsg = cm != null ? cm.message(): "";
		ElmeliaLogger.d("MraidWebChromeClient", "onConsoleMessage: cm: " + errorMsg);
		// A null message returns false, leaving the message to WebView's default console handling.
		if (cm.message() == null) {
			return false;
		}

		// ReferenceError messages skip the info log but are still consumed by the return true
		// below.
		if (!cm.message().contains("Uncaught ReferenceError")) {
			ElmeliaLogger.i("MraidWebChromeClient", "JS console : " + cm.message() + (cm.sourceId() == null ? "" : " at " + cm.sourceId()) + ":" + cm.lineNumber());
		}
		return true;
	}
}
