// Stand-in for androidx.webkit's WebViewAssetLoader, which Cordova 10 needs and Maven Central does
// not serve: only the members Cordova calls. It routes http(s)://<domain>/<prefix>... requests to
// the path handler registered for that prefix.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;

public final class WebViewAssetLoader {

    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private final String domain;
    private final boolean httpAllowed;
    private final List<String> prefixes;
    private final List<PathHandler> handlers;

    private WebViewAssetLoader(Builder builder) {
        domain = builder.domain;
        httpAllowed = builder.httpAllowed;
        prefixes = new ArrayList<>(builder.prefixes);
        handlers = new ArrayList<>(builder.handlers);
    }

    /** The first handler whose prefix matches and that answers, or null. */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        boolean schemeAllowed = "https".equals(url.getScheme()) || (httpAllowed && "http".equals(url.getScheme()));
        String path = url.getPath();
        if (!schemeAllowed || !domain.equals(url.getAuthority()) || path == null) {
            return null;
        }
        for (int i = 0; i < prefixes.size(); i++) {
            if (path.startsWith(prefixes.get(i))) {
                WebResourceResponse response = handlers.get(i).handle(path.substring(prefixes.get(i).length()));
                if (response != null) {
                    return response;
                }
            }
        }
        return null;
    }

    public static final class Builder {
        private String domain = "appassets.androidplatform.net";
        private boolean httpAllowed;
        private final List<String> prefixes = new ArrayList<>();
        private final List<PathHandler> handlers = new ArrayList<>();

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setHttpAllowed(boolean httpAllowed) {
            this.httpAllowed = httpAllowed;
            return this;
        }

        /** The prefix starts and ends with "/". */
        public Builder addPathHandler(String path, PathHandler handler) {
            prefixes.add(path);
            handlers.add(handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(this);
        }
    }
}
