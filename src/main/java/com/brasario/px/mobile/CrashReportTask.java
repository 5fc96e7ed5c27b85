/*
 * Main-thread task that passes a crash report kept from the previous run to every integration
 * through notifyIntegrations.
 */
package com.brasario.px.mobile;

final class CrashReportTask implements Runnable {
    final BrasarioPX owner;
    final ClientEvent event;
    CrashReportTask(BrasarioPX owner, ClientEvent event) {
        this.owner = owner;
        this.event = event;

    }

    @Override
    public void run() {
        this.owner.notifyIntegrations(this.event);
    }
}
