/* Stand-in for AgentWeb's WebViewClient: the framework's client, which the app subclasses. */
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
