package com.syratec.service.client.auth;

/**
 * Gives the token sent in the Authorization header; implemented by the caller.
 */
public interface AuthTokenProvider {

    String getToken();
}
