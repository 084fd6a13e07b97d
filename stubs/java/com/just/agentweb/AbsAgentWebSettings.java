/* Stand-in for AgentWeb's AbsAgentWebSettings: hands a subclass the WebView's settings to apply. */
package com.just.agentweb;

import android.webkit.WebSettings;
import android.webkit.WebView;

public abstract class AbsAgentWebSettings {

    private WebView webView;

    public AbsAgentWebSettings toSetting(WebView webView) {
        this.webView = webView;
        return this;
    }

    public WebSettings getWebSettings() {
        return webView.getSettings();
    }

    public abstract void bindAgentWebSupport(AgentWeb agentWeb);
}
