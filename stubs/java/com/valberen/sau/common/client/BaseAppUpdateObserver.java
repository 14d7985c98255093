// Stand-in for the update client's app-update observer (com.valberen.sau.common.client.BaseAppUpdateObserver).
package com.valberen.sau.common.client;

public class BaseAppUpdateObserver {
}
