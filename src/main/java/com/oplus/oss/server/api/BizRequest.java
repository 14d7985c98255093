package com.oplus.oss.server.api;

import android.os.Bundle;

public interface BizRequest {
    /**
     * Get name of service.
     *
     * @return name of service
     */
    String getName();

    /**
     * Get Id for service, {@link ServiceProvider#handle(ServiceTarget)}
     *
     * @return a {@link ServiceTarget}
     */
    ServiceTarget getTarget();

    /**
     * Get the extras associated with request.
     *
     * @return extras bundle
     */
    Bundle getExtras();
}
