/*
 * Server-side handling of a gun shot, where the client sends only its yaw and pitch. The handler
 * runs on the server thread and checks the main-hand gun and its cooldown, then spends one round.
 * It spawns projectiles whose count, speed, damage and piercing depend on the GunType, plays a
 * report sound and sends muzzle particles. Ammo is stored on the ItemStack through GunDataHelper,
 * and the cooldown is added only at the very end, after a shot has actually been made.
 */
package com.fenravan.iv.net.c2s.weapon;

import com.fenravan.iv.world.entity.BulletEntity;
import com.fenravan.iv.world.entity.StarShotEntity;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sent when the player fires a gun.
 * Contains the player's exact look angle so the bullet trajectory is precise.
 */
public record GunFireC2S(float yaw, float pitch) implements CustomPacketPayload {

    /** How many mobs each rifle bullet can pierce through. */
    private static final int LONGBOW_PIERCE = 3;

    private static final Logger LOGGER = LoggerFactory.getLogger(GunFireC2S.class);

    /**
     * Registration key for this payload; the sender and this handler are matched by the same
     * namespace and path.
     */
    public static final Type<GunFireC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "gun_fire"));

    /**
     * Writes yaw then pitch as two floats and reads them back in that order into the record
     * constructor, so this field order is the wire format.
     */
    public static final StreamCodec<ByteBuf, GunFireC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, GunFireC2S::yaw,
            ByteBufCodecs.FLOAT, GunFireC2S::pitch,
            GunFireC2S::new
    );

    @Override
    public Type<GunFireC2S> type() {
        return TYPE;
    }

    /**
     * Work is queued onto the main server thread so the world, inventory and cooldowns are changed
     * from the game loop, not the network thread.
     */
    public static void handle(final GunFireC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Drops the packet unless the sender is a server-side player.
            if (!(context.player() instanceof ServerPlayer player)) return;

            ItemStack mainHand = player.getMainHandItem();
            // Only the main hand counts; a gun held in the off hand is ignored.
            if (!(mainHand.getItem() instanceof GunItem gunItem)) return;
            GunType type = gunItem.getGunType();

            // The cooldown is checked before ammo is touched, so a packet that arrives too early
            // costs no ammo and spawns nothing.
            if (player.getCooldowns().isOnCooldown(gunItem)) return;

            int ammo = GunDataHelper.getAmmoCount(mainHand);
            // An empty magazine plays a click to everyone nearby (a null player excludes nobody)
            // and returns before the cooldown is set, so dry clicks add no cooldown.
            if (ammo <= 0) {
                // Dry-fire dispenser click
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.5f, 1.5f);
                return;
            }
            // The round is spent before any projectile exists; for the shotgun this one decrement
            // pays for all eight pellets.
            GunDataHelper.setAmmoCount(mainHand, ammo - 1);

            // Direction built from the pitch/yaw sent by the client
            Vec3 look = Vec3.directionFromRotation(packet.pitch(), packet.yaw());

            // Aim comes from the angles in the packet, not the server's copy of the player's
            // rotation. Any type not matched by these branches, such as PISTOL or BLAZE_CROSSBOW,
            // falls through to the single-bullet branch at the end.
            if (type == GunType.STAR_THROWER) {
                // ── Exploding star throw ──────────────────────────────────────────────────
                StarShotEntity star = new StarShotEntity(player.level(), player, type.damage);
                // Speed 3.4 is the slowest of all branches; spread comes unchanged from the
                // GunType.
                star.shoot(look.x, look.y, look.z, 3.4f, type.spread);
                player.level().addFreshEntity(star);

                // Particles are broadcast through a ServerLevel; the instanceof also binds it for
                // the loops below.
                if (player.level() instanceof ServerLevel sl) {
                    // Smoke blown out behind the player
                    Vec3 backDir = look.scale(-1.0);
                    // Only the horizontal parts of the reversed look are used, plus 1 block up
                    // from the feet. Looking level along +z gives backDir (0, 0, -1) and backPos
                    // at position plus (0, 1, -1.5). Looking steeply down shrinks the horizontal
                    // offset toward zero.
                    Vec3 backPos = player.position().add(backDir.x * 1.5, 1.0, backDir.z * 1.5);
                    for (int i = 0; i < 10; i++) {
                        // One particle per call, placed with a Gaussian jitter of 0.4 horizontally
                        // and 0.3 vertically around backPos.
                        sl.sendParticles(ParticleTypes.SMOKE,
                                backPos.x + player.getRandom().nextGaussian() * 0.4,
                                backPos.y + player.getRandom().nextGaussian() * 0.3,
                                backPos.z + player.getRandom().nextGaussian() * 0.4,
                                1, backDir.x * 0.25, 0.08, backDir.z * 0.25, 0.04);
                    }
                    // Sparks at the tip
                    Vec3 tip2 = player.getEyePosition().add(look.scale(1.0));
                    // Eight sparks around a point one block ahead of the eyes along the aim line.
                    for (int i = 0; i < 8; i++) {
                        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                                tip2.x + player.getRandom().nextGaussian() * 0.15,
                                tip2.y + player.getRandom().nextGaussian() * 0.15,
                                tip2.z + player.getRandom().nextGaussian() * 0.15,
                                1, look.x * 0.2, look.y * 0.2, look.z * 0.2, 0.05);
                    }
                }

            } else if (type == GunType.SHOTGUN) {
                // ── Shotgun — 8 pellets ───────────────────────────────────────────────────
                for (int i = 0; i < 8; i++) {
                    // Each pellet carries half the gun's damage: if type.damage were 6, each of
                    // the eight pellets deals 3, up to 24 if all land.
                    BulletEntity pellet = new BulletEntity(player.level(), player, type.damage * 0.5f);
                    // The extra 0.10 is added on top of the type's spread, and each shoot call
                    // draws its own random deviation, which fans the pellets apart.
                    pellet.shoot(look.x, look.y, look.z, 4.5f, type.spread + 0.10f);
                    player.level().addFreshEntity(pellet);
                }
            } else if (type == GunType.RIFLE) {
                // ── Rifle — single high-damage piercing bullet ────────────────────────────
                BulletEntity spartanArrow = new BulletEntity(player.level(), player, type.damage);
                // Only this branch sets a pierce value, using LONGBOW_PIERCE, which is 3.
                spartanArrow.setPierce(LONGBOW_PIERCE);
                // Speed 9.0 is the highest of all branches.
                spartanArrow.shoot(look.x, look.y, look.z, 9.0f, type.spread);
                player.level().addFreshEntity(spartanArrow);

                if (player.level() instanceof ServerLevel sl) {
                    // The trail starts 0.8 blocks ahead of the eyes.
                    Vec3 tip = player.getEyePosition().add(look.scale(0.8));
                    // Spectral trail along the shot line
                    for (int i = 0; i < 26; i++) {
                        // Points step 0.9 blocks along the aim, so i from 0 to 25 puts the last
                        // one 0.8 + 25 × 0.9 = 23.3 blocks from the eyes. The whole line is drawn
                        // at once rather than following the bullet.
                        Vec3 pos = tip.add(look.scale(i * 0.9));
                        sl.sendParticles(ParticleTypes.END_ROD,
                                pos.x, pos.y, pos.z, 1, 0.01, 0.01, 0.01, 0.0);
                    }
                    // Subtle smoke ring at the muzzle to show the shot fired
                    sl.sendParticles(ParticleTypes.CLOUD,
                            tip.x, tip.y, tip.z, 12, 0.18, 0.18, 0.18, 0.02);
                }
            } else {
                // ── Single bullet (pistol / blaze crossbow) ───────────────────────────────
                BulletEntity bullet = new BulletEntity(player.level(), player, type.damage);
                // Speed 5.0, with the type's own spread and full damage.
                bullet.shoot(look.x, look.y, look.z, 5.0f, type.spread);
                player.level().addFreshEntity(bullet);
            }

            // ── Sound — heavy artillery report ───────────────────────────────────────
            float soundPitch = switch (type) {
                // Lower pitch for heavier guns. These switch expressions have no default, so a new
                // GunType constant will not compile until it has a case in each.
                case PISTOL          -> 0.80f;
                case SHOTGUN         -> 0.30f;
                case RIFLE           -> 0.35f;
                case BLAZE_CROSSBOW  -> 0.40f;
                case STAR_THROWER    -> 0.25f;
            };
            // Volume above 1.0 widens the range at which the report can be heard.
            float soundVolume = switch (type) {
                case PISTOL          -> 1.00f;
                case SHOTGUN         -> 2.00f;
                case RIFLE           -> 2.00f;
                case BLAZE_CROSSBOW  -> 1.50f;
                case STAR_THROWER    -> 3.00f;
            };
            // The star thrower uses the crossbow sound, the shotgun the large firework blast, and
            // every other type the normal firework blast.
            player.level().playSound(null, player.blockPosition(),
                    type == GunType.STAR_THROWER ? SoundEvents.CROSSBOW_SHOOT
                    : type == GunType.SHOTGUN    ? SoundEvents.FIREWORK_ROCKET_LARGE_BLAST
                    :                               SoundEvents.FIREWORK_ROCKET_BLAST,
                    SoundSource.PLAYERS, soundVolume, soundPitch);

            // ── Particles — bright bullet-exit flash ──────────────────────────────────
            if (player.level() instanceof ServerLevel sl) {
                // Shared flash point 1.2 blocks ahead of the eyes, a little beyond the
                // star-thrower sparks at 1.0.
                Vec3 muzzle = player.getEyePosition().add(look.scale(1.2)); // slightly in front of face
                // Sideways vector: look crossed with the up axis
                Vec3 bulletRight = look.cross(new Vec3(0, 1, 0)).normalize();

                // Core yellow-white flash — burst of FLAME, gun-specific intensity
                int flashCount = switch (type) {
                    case BLAZE_CROSSBOW  -> 3;
                    case PISTOL          -> 2;
                    case SHOTGUN         -> 5;
                    case RIFLE           -> 3;
                    case STAR_THROWER    -> 0;
                };
                // STAR_THROWER maps to a count of 0, so this loop runs no times for it and it gets
                // no flame.
                for (int i = 0; i < flashCount; i++) {
                    sl.sendParticles(ParticleTypes.FLAME,
                            muzzle.x + player.getRandom().nextGaussian() * 0.05,
                            muzzle.y + player.getRandom().nextGaussian() * 0.05,
                            muzzle.z + player.getRandom().nextGaussian() * 0.05,
                            1, look.x * 0.1, look.y * 0.1, look.z * 0.1, 0.02);
                }
                // Gunsmoke — short puff (star_thrower handles its own smoke above)
                if (type != GunType.STAR_THROWER) {
                    // Two smoke particles at the muzzle for every type except the star thrower.
                    sl.sendParticles(ParticleTypes.SMOKE,
                            muzzle.x, muzzle.y, muzzle.z, 2, look.x * 0.05, look.y * 0.05, look.z * 0.05, 0.01);
                }

                // Brass shell — CRIT particle ejected to the side, slightly below eye level
                // Skipped for star_thrower and shotgun
                if (type != GunType.STAR_THROWER && type != GunType.SHOTGUN) {
                    // The shell spot is 0.3 to the right of the eyes, 0.3 forward along the aim
                    // and 0.1 below. bulletRight is level because crossing with the up axis gives
                    // (-look.z, 0, look.x); looking along +z that is (-1, 0, 0).
                    Vec3 shellPos = player.getEyePosition()
                            .add(bulletRight.x * 0.30 + look.x * 0.30,
                                    -0.10            + look.y * 0.30,
                                    bulletRight.z * 0.30 + look.z * 0.30);
                    sl.sendParticles(ParticleTypes.CRIT,
                            shellPos.x, shellPos.y, shellPos.z,
                            1, bulletRight.x * 0.15, 0.05, bulletRight.z * 0.15, 0.08);
                }
            }

            // ── Cooldown ──────────────────────────────────────────────────────────────
            player.getCooldowns().addCooldown(gunItem, type.fireRateTicks);
        });
    }
}
