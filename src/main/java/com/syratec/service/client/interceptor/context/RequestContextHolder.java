package com.syratec.service.client.interceptor.context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps request contexts in a concurrent map keyed by a random UUID id, so several threads can
 * create, look up and drop them. Entries stay until remove is called, and get returns null for an
 * unknown id.
 */
public class RequestContextHolder {

    private final Map<String, RequestContext> requestContextMap = new ConcurrentHashMap<>();

    public RequestContext create() {
        RequestContext requestContext = new RequestContext(UUID.randomUUID().toString());
        requestContextMap.put(requestContext.getId(), requestContext);
        return requestContext;
    }

    public RequestContext get(String id) {
        return requestContextMap.get(id);
    }

    public void remove(String id) {
        requestContextMap.remove(id);
    }
}
