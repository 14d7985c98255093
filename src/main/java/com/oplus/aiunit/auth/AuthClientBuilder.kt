/*
 * Declares the client builder passed to AuthClient's API.
 */
package com.oplus.aiunit.auth

import com.oplus.ocs.base.common.api.Api

internal class AuthClientBuilder : Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>()
