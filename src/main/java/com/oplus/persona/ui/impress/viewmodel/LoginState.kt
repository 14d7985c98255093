/*
 * Defines a closed set of four login states. Each state is a singleton data object whose
 * `toString` returns a short name.
 */
package com.oplus.persona.ui.impress.viewmodel

sealed class LoginState {
    data object IdleState : LoginState() {
        override fun toString() = "Idle"
    }

    data object LoginSuccessState : LoginState() {
        override fun toString() = "LoginSuccess"
    }

    data object LoginErrorState : LoginState() {
        override fun toString() = "LoginErr"
    }

    data object NoNetworkState : LoginState() {
        override fun toString() = "NoNetwork"
    }
}
