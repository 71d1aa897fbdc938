/*
 * Reads and writes the last main destination route; reads may return null.
 */
package com.dormeno.data

interface LastMainDestinationStore {
    fun readLastMainDestination(): String?

    fun writeLastMainDestination(route: String)
}
