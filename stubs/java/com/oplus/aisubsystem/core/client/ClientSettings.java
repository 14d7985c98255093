// Stand-in for the AI subsystem client's settings base (com.oplus.aisubsystem.core.client.ClientSettings).
package com.oplus.aisubsystem.core.client;

public class ClientSettings {
    public static class Builder {
        protected <T extends ClientSettings> T buildSettings(Class<T> type) {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
