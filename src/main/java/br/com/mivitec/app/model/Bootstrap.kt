/*
 * Bundles channels, communicators, routing rules, a refresh interval in seconds and application
 * content.
 */
package br.com.mivitec.app.model

data class Bootstrap(
    val channels: List<Channel>,
    val communicators: List<Communicator>,
    val routing: RoutingRules,
    val refreshSeconds: Int,
    val application: ApplicationContent
)
