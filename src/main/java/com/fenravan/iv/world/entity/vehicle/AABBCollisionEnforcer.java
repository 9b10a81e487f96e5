package com.fenravan.iv.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kollisionserkennung basierend auf AABB
 */
public class AABBCollisionEnforcer {
    private static final Logger LOGGER = LoggerFactory.getLogger(AABBCollisionEnforcer.class);

    /**
     * Prüft ob eine Entity mit dem Fahrzeug kollidiert
     * basierend auf dessen exakter AABB (Vehicle Bounding Box)
     * 
     * @param entity Die Entity die geprüft wird
     * @param vehicleBox Die AABB des Fahrzeugs
     * @return true wenn Kollision vorliegt
     */
    public static boolean checkVehicleCollision(Entity entity, AABB vehicleBox) {
        // A missing vehicle box counts as no collision, the opposite default from
        // canPlayerInteractThroughVehicle.
        if (vehicleBox == null) {
            return false;
        }

        AABB entityBox = entity.getBoundingBox();
        if (entityBox == null) {
            return false;
        }

        // Nutze AABB-Intersection für präzise Kollisionserkennung
        return vehicleBox.intersects(entityBox);
    }

    /**
     * Prüft ob der Spieler mehr als 5 Blöcke von der Fahrzeug-AABB entfernt ist
     * 
     * @param player Der Spieler
     * @param vehicleBox Die AABB des Fahrzeugs
     * @return true wenn Spieler interagieren kann
     */
    public static boolean canPlayerInteractThroughVehicle(Player player, AABB vehicleBox) {
        if (vehicleBox == null) {
            // Without a vehicle box, interaction is allowed.
            return true;
        }

        // Spieler-Position
        AABB playerBox = player.getBoundingBox();

        // Spieler-Box um 5 Blöcke erweitert darf das Fahrzeug nicht schneiden
        return !vehicleBox.intersects(playerBox.inflate(5.0));
    }

    /**
     * Debug: Zeigt Kollisions-Informationen
     * 
     * @param vehicle Das Fahrzeug
     * @param entity Die geprüfte Entity
     */
    public static void logCollisionInfo(VehicleEntity vehicle, Entity entity) {
        AABB vehicleBox = vehicle.getBoundingBox();
        AABB entityBox = entity.getBoundingBox();
        // No null checks here, unlike checkVehicleCollision; both boxes must be present.
        boolean colliding = vehicleBox.intersects(entityBox);

        LOGGER.debug("Collision Check:");
        LOGGER.debug("  Vehicle: {} at {}", vehicle.getClass().getSimpleName(), vehicle.blockPosition());
        LOGGER.debug("  Entity: {} at {}", entity.getClass().getSimpleName(), entity.blockPosition());
        LOGGER.debug("  Vehicle AABB: X[{},{}] Y[{},{}] Z[{},{}]",
                String.format("%.2f", vehicleBox.minX),
                String.format("%.2f", vehicleBox.maxX),
                String.format("%.2f", vehicleBox.minY),
                String.format("%.2f", vehicleBox.maxY),
                String.format("%.2f", vehicleBox.minZ),
                String.format("%.2f", vehicleBox.maxZ));
        LOGGER.debug("  Entity AABB: X[{},{}] Y[{},{}] Z[{},{}]",
                String.format("%.2f", entityBox.minX),
                String.format("%.2f", entityBox.maxX),
                String.format("%.2f", entityBox.minY),
                String.format("%.2f", entityBox.maxY),
                String.format("%.2f", entityBox.minZ),
                String.format("%.2f", entityBox.maxZ));
        // The JA/NEIN marker is only a log label and does not change the collision result computed
        // above.
        LOGGER.debug("  Colliding: {}", colliding ? "JA ✓" : "NEIN ✗");
    }
}
