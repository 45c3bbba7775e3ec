package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.ThreadContextDependent;
import com.syratec.service.client.interceptor.ThreadContextPropagatorProvider;
import com.syratec.service.client.interceptor.context.RequestContext;
import com.syratec.service.client.interceptor.context.ThreadContextPropagator;

import java.util.UUID;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds an Authorization header, made of the auth type's prefix followed by a token, to the request
 * context. The token comes from a value cached in the context if one is there, and otherwise
 * straight from the token provider. When the provider is a ThreadContextDependent reporting
 * isDependent, it also supplies a propagator that fetches the token on the thread applying it and
 * caches it in the context for processRequest to use later.
 */
@Slf4j
@RequiredArgsConstructor
@ToString(onlyExplicitlyIncluded = true)
public class AuthorizationHeaderAppender implements RequestInterceptor, ThreadContextPropagatorProvider {

    public static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Random per class load, so it cannot clash with other string keys put into the context map.
     */
    public static final String CACHED_TOKEN_KEY = UUID.randomUUID().toString();

    @NonNull
    private final AuthTokenProvider authTokenProvider;
    @NonNull
    @ToString.Include
    private final AuthType authType;

    @Override
    public void processRequest(RequestContext requestContext) {
        String token = getActualToken(requestContext);
        if (StringUtils.isNotBlank(token)) {
            String authZ = authType.getPrefix() + token;
            // put on the multi-valued map adds a value, so an Authorization value already present
            // stays alongside the new one.
            requestContext.getAdditionalRequestHeaders().put(AUTHORIZATION_HEADER, authZ);
        } else {
            log.warn("Auth token is empty");
        }
    }

    private String getActualToken(RequestContext requestContext) {
        // Uses remove rather than get, so a cached token is used only once; a second call on the
        // same context falls through to the provider.
        String cachedToken = (String) requestContext.getContext().remove(CACHED_TOKEN_KEY);
        return (cachedToken != null) ? cachedToken : authTokenProvider.getToken();
    }

    @Nullable
    @Override
    public ThreadContextPropagator getContextPropagator() {
        if (authTokenProvider instanceof ThreadContextDependent && ((ThreadContextDependent) authTokenProvider).isDependent()) {
            return requestContext -> requestContext.getContext().put(CACHED_TOKEN_KEY, authTokenProvider.getToken());
        } else {
            return null;
        }
    }
}
