// Stand-in for the Bukkit server API (not the real server): the damage a player last took.
package org.bukkit.event.entity;

/**
 * Not an event here, so it is never dispatched; Bukkit's is a cancellable entity event.
 */
public class EntityDamageEvent {
    public enum DamageCause { ENTITY_ATTACK, ENTITY_EXPLOSION }

    private final DamageCause cause;

    public EntityDamageEvent(DamageCause cause) {
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }
}
