// Stand-in for the update dialog's button action (com.valberen.sau.common.client.BaseButtonAction).
package com.valberen.sau.common.client;

public class BaseButtonAction {
}
