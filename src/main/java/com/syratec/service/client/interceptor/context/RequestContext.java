package com.syratec.service.client.interceptor.context;

import com.syratec.service.client.config.RequestDestination;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

@Getter
@ToString
public class RequestContext {

    private final String id;

    @Setter
    private String url;

    @Setter
    private RequestDestination requestDestination;

    /**
     * Use this headers map to set custom request headers to the request made by the client
     */
    private MultiValuedMap<String, String> additionalRequestHeaders = new ArrayListValuedHashMap<>();

    /**
     * Use this headers map to read response headers (after the request has been executed)
     */
    private MultiValuedMap<String, String> responseHeaders = new ArrayListValuedHashMap<>();

    /**
     * Mid-request storage
     */
    private Map<String, Object> context = new HashMap<>();


    /**
     * Package-private: instances are made through RequestContextHolder.create(), which also
     * registers them under this id.
     */
    RequestContext(String id) {
        this.id = id;
    }

    /**
     * Runs the propagators in list order on this context; a null element throws
     * NullPointerException.
     */
    public void apply(List<ThreadContextPropagator> threadContextPropagators) {
        threadContextPropagators.stream()
                .forEach(propagator -> propagator.accept(this));
    }
}
