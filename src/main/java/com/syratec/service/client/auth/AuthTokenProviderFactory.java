package com.syratec.service.client.auth;

import java.util.Map;

/**
 * Makes the token provider of an AuthorizationConfig from its params; implemented by the caller.
 */
public interface AuthTokenProviderFactory {

    AuthTokenProvider create(Map<String, String> params);
}
