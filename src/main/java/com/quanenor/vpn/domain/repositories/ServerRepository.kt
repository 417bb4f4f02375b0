/*
 * Contract for supplying the list of available server locations.
 */
package com.quanenor.vpn.domain.repositories

import com.quanenor.vpn.domain.model.ServerLocation

interface ServerRepository {
    fun locations(): List<ServerLocation>
}
