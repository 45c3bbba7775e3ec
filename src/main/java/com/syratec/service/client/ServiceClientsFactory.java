/*
 * Builds service clients from definitions by pairing each definition with an interceptor adapter
 * and handing both to a RetrofitClientFactory that this class creates itself. The list form runs
 * the single form for each definition and keys the results by definition name.
 */
package com.syratec.service.client;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.InterceptorAdapter;
import com.syratec.service.client.interceptor.InterceptorAdapterFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

public class ServiceClientsFactory {

    private final RetrofitClientFactory retrofitClientFactory;

    private final InterceptorAdapterFactory interceptorAdapterFactory;

    /**
     * Lombok's NonNull makes a null factory fail here with a NullPointerException before either
     * field is set.
     */
    public ServiceClientsFactory(@NonNull InterceptorAdapterFactory interceptorAdapterFactory) {
        this.retrofitClientFactory = new RetrofitClientFactory();
        this.interceptorAdapterFactory = interceptorAdapterFactory;
    }

    /**
     * @return Map of service name to service client
     */
    public Map<String, Object> create(
            @NonNull List<ServiceClientDefinition> serviceClientDefinitions) {
        // Collectors.toMap throws IllegalStateException when two definitions share a name, and
        // NullPointerException if a created client is null.
        return serviceClientDefinitions.stream()
                .collect(
                        Collectors.toMap(
                                serviceClientDefinition -> serviceClientDefinition.getName(),
                                serviceClientDefinition -> create(serviceClientDefinition)));
    }

    /**
     * @return the service client
     */
    public <T> T create(@NonNull ServiceClientDefinition serviceClientDefinition) {
        // The unchecked cast lets the caller choose T, so a wrong choice shows up as a
        // ClassCastException where the result is assigned.
        return (T) retrofitClientFactory.createClient(
                serviceClientDefinition, createInterceptorAdapter(serviceClientDefinition));
    }

    private InterceptorAdapter createInterceptorAdapter(
            ServiceClientDefinition serviceClientDefinition) {
        return interceptorAdapterFactory != null
                ? interceptorAdapterFactory.create(serviceClientDefinition)
                : null;
    }
}
