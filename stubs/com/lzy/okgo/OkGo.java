// Stand-in for the OkGo HTTP library, which no registry serves: only the calls the app
// makes, doing the real work through OkHttp (see request.PostRequest).
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

public class OkGo {
    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }
}
