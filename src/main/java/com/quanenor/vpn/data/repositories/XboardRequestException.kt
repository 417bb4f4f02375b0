/*
 * Panel HTTP failure carrying session-expiry flag and status code.
 */
package com.quanenor.vpn.data.repositories

import java.io.IOException

class XboardRequestException(
    val sessionExpired: Boolean,
    val httpCode: Int? = null,
    message: String
) : IOException(message)
