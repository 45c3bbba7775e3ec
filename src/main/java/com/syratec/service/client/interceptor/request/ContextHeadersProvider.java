package com.syratec.service.client.interceptor.request;

import java.util.Map;

/**
 * Gives the headers of the current context, for example those of the request being served;
 * implemented by the caller.
 */
public interface ContextHeadersProvider {

    Map<String, String> getHeaders();
}
