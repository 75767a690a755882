/*
 * Passes server events to GraveManager and turns its answers into changes to the event. A death
 * that made a grave loses its drops and its dropped XP, a handled right-click is cancelled, every
 * break of a grave block is cancelled, and clicks are blocked while a preview is shown. Respawn
 * and inventory close are passed on without checks.
 */
package com.example.moregraves.listener;

import com.example.moregraves.grave.GraveManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Hands the server's events to GraveManager.
 */
public final class GraveListener implements Listener {
    private final GraveManager graveManager;

    public GraveListener(GraveManager graveManager) {
        this.graveManager = graveManager;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        String deathCause = graveManager.formatDeathCause(player, event.getDeathMessage());
        if (graveManager.createGrave(player, player.getLocation(), deathCause, player.getTotalExperience())) {
            // The grave holds the items and XP now, so nothing drops.
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        graveManager.givePendingCompass(event.getPlayer());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The server fires once per hand; only the main hand counts.
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        Player player = event.getPlayer();
        Location location = event.getClickedBlock().getLocation();
        // Sneaking asks for the read-only preview and a plain click asks for a restore. The event
        // is cancelled only when the manager reports that it handled the block, so other clicks go
        // on as usual.
        boolean handled = player.isSneaking()
                ? graveManager.openGravePreview(player, location)
                : graveManager.restoreGrave(player, location);
        if (handled) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        graveManager.getByLocation(event.getBlock().getLocation()).ifPresent(grave -> {
            // The break is cancelled for the owner and for others alike, so the server never
            // removes the block itself; a permitted player's break goes through breakGrave
            // instead.
            event.setCancelled(true);
            if (graveManager.canOpen(player, grave)) {
                graveManager.breakGrave(event.getBlock().getLocation());
            } else {
                graveManager.notifyDenied(player);
            }
        });
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Every click is cancelled while the manager reports a preview for this player, whichever
        // inventory or slot was hit, so nothing can be taken out.
        if (graveManager.isPreviewInventory((Player) event.getWhoClicked())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        graveManager.handlePreviewClose((Player) event.getPlayer());
    }
}
