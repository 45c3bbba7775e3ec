package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.interceptor.context.RequestContext;

/**
 * Runs before each request is sent, for example to add headers to it.
 */
public interface RequestInterceptor {

    void processRequest(RequestContext requestContext);
}
