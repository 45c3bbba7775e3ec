package com.syratec.service.client.interceptor.response;

import com.syratec.service.client.interceptor.context.RequestContext;

/**
 * Runs after each response is received; its headers are in the request context.
 */
public interface ResponseInterceptor {

    void processResponse(RequestContext requestContext);
}
