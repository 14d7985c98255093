/*
 * Exposes the shared base button action in this package, adding no behavior.
 */
package com.valberen.sauaar.client;

import com.valberen.sau.common.client.BaseButtonAction;

public class ButtonAction extends BaseButtonAction {

    public ButtonAction() {
        super();
    }
}
