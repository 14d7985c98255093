package com.oplus.oss.server.api;

/**
 * Service provider interface for OplusSearchService, it can provide more
 * complex service.
 * @param <T> data type for result, such as String ,Object, etc.
 */
public interface ServiceProvider<T> {

    /**
     * Create call service according to the service target provided by client.
     *
     * @param request service target, see {@link ServiceTarget}
     * @return {@link CallService} implement of service
     */
    CallService<T> handle(ServiceTarget request);

    /**
     * Get the result callback for this service.
     *
     * @return result callback
     */
    Result.Callback<T> getResultCallback();
}
