package com.syratec.service.client.config;

import com.syratec.service.client.auth.AuthTokenProviderFactory;
import com.syratec.service.client.auth.AuthType;

import java.util.Map;

import lombok.Data;

/**
 * The Authorization header of a definition: its type and the factory of the token provider.
 */
@Data
public class AuthorizationConfig {

  public static final AuthType DEFAULT_AUTH_TYPE = AuthType.BEARER;

  private AuthType authType = DEFAULT_AUTH_TYPE;
  private AuthTokenProviderFactory factory;
  private Map<String, String> params;

}
