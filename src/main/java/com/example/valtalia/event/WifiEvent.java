/*
 * Carries a private ip string, left unset by the no-argument constructor.
 */
package com.example.valtalia.event;

public class WifiEvent {
    private String ip;

    public WifiEvent() {}
}
