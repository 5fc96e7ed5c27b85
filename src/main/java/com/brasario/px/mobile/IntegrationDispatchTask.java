/*
 * Main-thread task that sendPayload posts to hand one payload's event to every integration through
 * notifyIntegrations.
 */
package com.brasario.px.mobile;

final class IntegrationDispatchTask implements Runnable {
    final BrasarioPX owner;
    final ClientEvent event;
    IntegrationDispatchTask(BrasarioPX owner, ClientEvent event) {
        this.owner = owner;
        this.event = event;

    }

    @Override
    public void run() {
        this.owner.notifyIntegrations(this.event);
    }
}
