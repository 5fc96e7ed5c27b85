package com.brasario.px.mobile;

import android.content.SharedPreferences;
import android.os.Message;

import com.brasario.px.mobile.integrations.InnerPayload;
import com.brasario.px.mobile.integrations.PayloadVisitor;
import com.brasario.px.mobile.utils.Preconditions;

import java.util.LinkedHashMap;

/**
 * Runs on the main thread after every settings load. It applies any "proxyOverride" to the
 * transport, passes the settings to the session manager, builds the integrations on the first load
 * or notifies them otherwise, and then schedules the next refresh.
 */
final class SettingsApplier implements Runnable {

    final BrasarioPX owner;
    final boolean forceUpdate;

    SettingsApplier(BrasarioPX owner, boolean forceUpdate) {
        this.owner = owner;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void run() {
        String override = Settings.getSection(owner.settings, "connection").getString("proxyOverride");
        if (!Preconditions.isNullOrEmpty(override)) {
            owner.settingsClient.config.setBaseUrl(override);
        }
        owner.sessionManager.updateSettings(owner.settings);
        if (forceUpdate) {
            initClient();
        } else {
            owner.dispatchEvent(ClientEvent.SETTINGS_UPDATED);
        }
        // For example, an expiry of 1,600,000 with now at 1,000,000 gives 600,000 ms. Settings
        // already past expiry wait only the retry interval.
        long delay = BrasarioPX.getExpiryTime(owner.settings) - System.currentTimeMillis();
        if (delay < 0) {
            owner.logger.debug("settings already expired");
            delay = BrasarioPX.getRetryInterval(owner.settings);
        }
        owner.logger.debug("schedule in milli: " + delay);
        // Uses the same what code 123 as BrasarioPX.scheduleNextUpdate, so only one refresh is
        // ever pending.
        if (!owner.settingsHandler.hasMessages(123)) {

            owner.logger.info("Setting next update: %s ms.", delay);
            Message message = Message.obtain(owner.settingsHandler, owner.new SettingsRefresher());
            message.what = 123;
            owner.settingsHandler.sendMessageDelayed(message, delay);
        } else {
            owner.logger.info("Setting next update already exists. waiting");
        }
    }

    /**
     * Requires integrationFactories to still be set; it is cleared at the end. A factory that
     * returns null registers no integration and no readiness entry. An existing brasario id is
     * passed to each new visitor.
     */
    private void initClient() {
        Settings settings = owner.settings;
        owner.integrations = new LinkedHashMap<>(owner.integrationFactories.size());
        for (int i = 0; i < owner.integrationFactories.size(); i++) {
            PayloadVisitor.Factory factory = owner.integrationFactories.get(i);
            String key = factory.getKey(); // integration Key
            PayloadVisitor<?> visitor = factory.create(settings, owner); // call to actual creation
            if (visitor == null) {
                owner.logger.info("Factory %s couldn't create integration.", factory);
                continue;
            }
            // The brasario id may be null or already active.
            String brasarioId = owner.sessionManager.brasarioId;
            if (brasarioId != null) {
                visitor.onEvent(brasarioId);
            }
            owner.integrations.put(key, visitor);
            owner.integrationReady.put(key, false);
        }
        // it's no more needed as the integration instances completed
        owner.integrationFactories = null;

        // send a crash report stored by the previous run, if any
        SharedPreferences sharedPreferences = Preconditions.getPreferences(owner.application, owner.tag);
        // The stored report is removed in finally whether it was sent or unreadable, so it is
        // never replayed twice.
        try {
            String serializedData = sharedPreferences.getString("brasario_crash_report", null);
            if (!Preconditions.isNullOrEmpty(serializedData)) {

                InnerPayload payload = PropertyMap.createInstance(owner.jsonSerializer.fromJson(serializedData), InnerPayload.class);
                ClientEvent integrationEvent = ClientEvent.appEvent(payload);
                BrasarioPX.mainThreadHandler.post(new CrashReportTask(owner, integrationEvent));
                owner.logger.debug("Sending crash event");
            }
        } catch (Throwable ignored) {
        } finally {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("brasario_crash_report");
            editor.apply();
        }
    }
}
