package com.brasario.px.example;

import android.app.Activity;
import android.os.Bundle;

import com.brasario.px.mobile.Account;
import com.brasario.px.mobile.BrasarioPX;
import com.brasario.px.mobile.User;

import java.util.HashMap;
import java.util.Map;

/**
 * The example's one screen: it tells the client who the user is and what they do.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrasarioPX client = BrasarioPX.with(this);
        User user = new User("user-42");
        user.put("email", "user42@example.org");
        client.identify(user, new Account("account-7"));
        Map<String, Object> screenProperties = new HashMap<>();
        screenProperties.put("tab", "overview");
        client.screen("Dashboard", screenProperties);
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("plan", "gold");
        client.custom("Plan Chosen", eventProperties);
        client.flush();
        System.out.println("example: identified user-42 (account-7), sent screen Dashboard and event Plan Chosen, flushed");
    }

    /**
     * Sent once the server has answered, so the upload carries the id it gave.
     */
    void sendFollowUp() {
        BrasarioPX client = BrasarioPX.with(this);
        client.custom("Report Opened");
        client.flush();
        System.out.println("example: sent event Report Opened, flushed");
    }
}
