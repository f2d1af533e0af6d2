// Stand-in for OkGo's Response (no registry serves OkGo): the body of a reply.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
