package com.syratec.service.client.auth;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Authorization schemes, each with the prefix sent before the token.
 */
@Getter
@RequiredArgsConstructor
public enum AuthType {
    BEARER("Bearer "),
    BASIC("Basic ");

    private final String prefix;
}
