/*
 * Adapts a string callback into a FlowCollector that passes each emitted value to handler.
 */
package dev.jalroto.authoritynotifier.ui

import kotlinx.coroutines.flow.FlowCollector

internal class AdminScreenFlowCollector(
    private val handler: (String) -> Unit
) : FlowCollector<String> {
    override suspend fun emit(value: String) = handler(value)
}
