// Stand-in for the vendor service client API description (com.oplus.ocs.base.common.api.Api): an
// API's name, the builder of its client and the key its clients are cached under.
package com.oplus.ocs.base.common.api;

public class Api<O extends Api.ApiOptions> {
    /** Options a client of the API is built with. */
    public interface ApiOptions {
        /** An API that takes no options. */
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }

    /** A client of the API. */
    public interface Client {
    }

    /** Builds the clients of an API. */
    public abstract static class AbstractClientBuilder<T extends Client, O> {
    }

    /** Identifies the clients of one API. */
    public static final class ClientKey {
    }

    private final String mName;
    private final AbstractClientBuilder<?, O> mBuilder;
    private final ClientKey mClientKey;

    public <C extends Client> Api(String name, AbstractClientBuilder<C, O> builder, ClientKey clientKey) {
        mName = name;
        mBuilder = builder;
        mClientKey = clientKey;
    }

    public ClientKey getClientKey() {
        return mClientKey;
    }
}
