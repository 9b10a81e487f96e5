/*
 * Models one puff of a simulated mushroom cloud as a point with velocity, size, alpha and color.
 * Each tick call ages the blob and adds forces measured from the cloud's vertical axis and from
 * its spawn height: lift, outward spread above yCap, and swirl around the center. It then damps
 * velocity by drag, moves the point, and recomputes size, fade and cached float color. Ground-wave
 * blobs follow a flatter path and get a separate dust color. applyRepulsion only edits velocity,
 * so its push shows up on the next tick.
 */
package com.fenravan.iv.client.fx;

import net.minecraft.world.phys.Vec3;

public class MushroomCloudBlob {
    public double x, y, z;

    public double vx, vy, vz;

    public float size;
    public float baseSize;

    public float alpha;

    /**
     * Set by updateVisuals and read by getColorRGB and by the particle fallback. The phases are: 0
     * the orange early phase, 1 dark smoke, 2 the light upper phase, 3 ground-wave dust.
     */
    public int colorPhase;

    public boolean groundWave = false;

    /**
     * Float color in 0..1, rewritten by updateVisuals each tick and read directly by the renderer;
     * all three stay 0 until the first tick.
     */
    public float cachedR, cachedG, cachedB;

    public int age;
    public int maxAge;

    public boolean dead;

    public double spawnY;
    public double centerX, centerZ;

    /**
     * Fixed per-blob value in [0,1) that tints the colors and picks the spread heading for a blob
     * sitting on the center axis.
     */
    public float randomOffset;

    public MushroomCloudBlob(double x, double y, double z, double centerX, double centerZ,
                             float size, int maxAge) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.spawnY = y;

        this.vx = 0;
        this.vy = 0;
        this.vz = 0;

        this.size = size;
        this.baseSize = size;
        this.alpha = 1.0f;
        this.colorPhase = 0;

        this.age = 0;
        this.maxAge = maxAge;
        this.dead = false;

        this.randomOffset = (float) Math.random();
    }

    public void tick(double buoyancy, double spreadStrength, double swirlStrength,
                     double yCap, double yTop, double drag) {
        // A dead blob never changes again. Reaching maxAge marks the blob dead before any
        // movement, so a blob with maxAge 1 dies on its first tick.
        if (dead) return;

        age++;
        if (age >= maxAge) {
            dead = true;
            return;
        }

        // These measurements use the position from before this tick's move, and they are reused
        // for the visuals below.
        double relX = x - centerX;
        double relZ = z - centerZ;
        double relativeHeight = y - spawnY;
        double horizontalDistSq = relX * relX + relZ * relZ;
        double horizontalDist = Math.sqrt(horizontalDistSq);

        if (groundWave) {
            // Flat fast expansion at ground level with reduced buoyancy.
            vy += buoyancy * 0.06;

            if (horizontalDist > 0.1) {
                // The outward push fades linearly to zero at 60% of the blob's life. With maxAge
                // 100, age 30 gives fade 0.5, and age 60 or later gives 0.
                double fade = Math.max(0.0, 1.0 - (age / (maxAge * 0.6)));
                vx += relX / horizontalDist * 0.055 * fade;
                vz += relZ / horizontalDist * 0.055 * fade;
            }

            // Slight lift that grows with distance from the center.
            vy += 0.004 * Math.min(1.0, horizontalDist / 14.0);
        } else {

            vy += buoyancy;
        }

        // === SPREAD - outward expansion as cloud rises ===
        // Spread increases with height (gets wider as it rises)
        if (!groundWave && relativeHeight > yCap) {
            // Outward force toward edges
            if (horizontalDist > 0.1) {
                double dirX = relX / horizontalDist;
                double dirZ = relZ / horizontalDist;

                // Spread factor increases with height
                double heightFactor = Math.min(1.0, (relativeHeight - yCap) / (yTop - yCap));
                double actualSpread = spreadStrength * heightFactor;

                vx += dirX * actualSpread;
                vz += dirZ * actualSpread;
            } else {
                // At center, spread in random direction
                double angle = randomOffset * Math.PI * 2;
                vx += Math.cos(angle) * spreadStrength * 0.5;
                vz += Math.sin(angle) * spreadStrength * 0.5;
            }

            // Slow down vertical as it spreads (creates mushroom cap)
            vy *= 0.98;
        }

        // === SWIRLING - rotational movement ===
        // Swirl ramps up from the base and weakens near the very top
        if (horizontalDist > 1.0 && swirlStrength > 0) {
            // Perpendicular to radial direction = rotation
            double tangentX = -relZ / horizontalDist;
            // (-relZ, relX) is the radial direction turned 90 degrees, so a positive swirlStrength
            // turns every blob the same way around the center.
            double tangentZ = relX / horizontalDist;

            // Swirl strength depends on height
            double swirlFactor = 1.0;
            if (relativeHeight < yCap * 0.5) {
                // Below half of yCap, swirl scales with height but never drops under 0.1. With
                // yCap 20, a height of 5 gives 0.5, and a blob at or below spawnY still gets 0.1.
                swirlFactor = Math.max(0.1, relativeHeight / (yCap * 0.5));
            } else if (relativeHeight > yTop * 0.9) {
                swirlFactor = 0.3; // Less swirl at the very top
            }

            vx += tangentX * swirlStrength * swirlFactor;
            vz += tangentZ * swirlStrength * swirlFactor;
        }

        // Apply drag (gradually slow down for realistic dissipation)
        vx *= drag;
        // Drag multiplies every component after all forces and before the move, so a value below 1
        // decays velocity geometrically each tick.
        vy *= drag;
        vz *= drag;

        // Update position
        x += vx;
        y += vy;
        z += vz;

        updateVisuals(relativeHeight, horizontalDist, yCap, yTop);
    }

    private void updateVisuals(double relativeHeight, double horizontalDist,
                               double yCap, double yTop) {

        // ageFactor runs from 0 toward 1 over the blob's life and drives size, fade and color.
        float ageFactor = (float) age / maxAge;
        float heightSizeFactor = 1.0f;
        if (groundWave) {
            // Ground-wave blobs grow with distance from the center instead of height, reaching 2.6
            // times their base size at 19.2 blocks out.
            heightSizeFactor = 1.0f + (float) Math.min(1.6, horizontalDist / 12.0);
        } else if (relativeHeight > yCap) {
            double t = Math.min(1.0, (relativeHeight - yCap) / (yTop - yCap));
            // Smoothstep eases cap growth, so heightSizeFactor goes from 1 at yCap to 2.2 at yTop;
            // at the midpoint t stays 0.5 and the factor is 1.6.
            t = t * t * (3 - 2 * t);
            heightSizeFactor = 1.0f + (float) t * 1.2f;
        }

        // Dissipating spread: small when new (close together), large when old (wide dissipating)
        // Age factor starts at 1.0 and grows to 1.5 as it ages
        float ageSizeFactor = 1.0f + ageFactor * 0.5f;

        // Combine: base size * height spread * aging dissipation
        size = baseSize * heightSizeFactor * ageSizeFactor;

        // Fade in at start, fade out at end
        if (ageFactor < 0.05f) {
            // Alpha fades in over the first 5% of life and out over the last 30%; for example,
            // ageFactor 0.85 gives alpha 0.5.
            alpha = ageFactor / 0.05f;
        } else if (ageFactor > 0.7f) {
            alpha = 1.0f - (ageFactor - 0.7f) / 0.3f;
        } else {
            alpha = 1.0f;
        }
        alpha = Math.max(0, Math.min(1, alpha));

        if (groundWave) {
            // Dust brightens from lift 0.55 at the center to 1 at 28 blocks out.
            float outFactor = Math.min(1.0f, (float) (horizontalDist / 28.0));
            float lift = 0.55f + 0.45f * outFactor;
            cachedR = Math.min(1f, (150f + 70f * lift + 30f * randomOffset) / 255f);
            cachedG = Math.min(1f, (128f + 70f * lift + 25f * randomOffset) / 255f);
            cachedB = Math.min(1f, (108f + 66f * lift + 20f * randomOffset) / 255f);
            colorPhase = 3;
        } else if (relativeHeight < yCap * 0.3 && ageFactor < 0.15f) {

            // Phase 0 needs the blob both low (below 30% of yCap) and young (under 15% of life).
            // Phase 1 takes anything still below yCap or under 40% of life, and everything else
            // becomes phase 2.
            colorPhase = 0;
            cachedR = 1.0f;
            cachedG = (120f + 80f * randomOffset) / 255f;
            cachedB = (20f + 40f * randomOffset) / 255f;
        } else if (relativeHeight < yCap || ageFactor < 0.4f) {

            colorPhase = 1;
            float darkFactor = 0.3f + ageFactor * 0.3f;

            cachedR = (62f + 46f * darkFactor + 22f * randomOffset) / 255f;
            cachedG = (52f + 38f * darkFactor + 16f * randomOffset) / 255f;
            cachedB = (44f + 30f * darkFactor + 12f * randomOffset) / 255f;
        } else {

            colorPhase = 2;
            float lightFactor = 0.5f + ageFactor * 0.3f;

            float base = (105f + 75f * lightFactor + 40f * randomOffset) / 255f;
            cachedR = Math.min(1f, base);
            cachedG = Math.min(1f, base * 0.95f);
            cachedB = Math.min(1f, base * 0.88f);
        }
    }

    public void applyRepulsion(MushroomCloudBlob other, double repelStrength, double minDist) {
        // Only this blob's velocity changes, so both blobs of a pair are pushed only if the call
        // is made in each direction.
        if (other == this || other.dead || this.dead) return;

        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;

        double distSq = dx * dx + dy * dy + dz * dz;
        double minDistSq = minDist * minDist;

        // Pairs closer than 0.1 blocks (distSq 0.01) are skipped, which keeps the division away
        // from a near-zero distance.
        if (distSq < minDistSq && distSq > 0.01) {
            double dist = Math.sqrt(distSq);
            // The push falls off with the square of distance: repelStrength 0.02 at distance 0.5
            // gives a factor of 0.08. The vertical share is then cut to 30%.
            double factor = repelStrength / (dist * dist);

            vx += (dx / dist) * factor;
            vy += (dy / dist) * factor * 0.3;
            vz += (dz / dist) * factor;
        }
    }

    public int getPackedColor() {
        int[] rgb = getColorRGB();
        int a = (int) (alpha * 255);
        // Packs ARGB with alpha in the top byte; alpha is clamped to [0,1] by updateVisuals, which
        // keeps a in 0..255.
        return (a << 24) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    }

    public int[] getColorRGB() {
        // Rebuilds integer color from colorPhase and the current age, matching cachedR/G/B for
        // phases 0 to 2 up to rounding. Phase 3 uses fixed bases with no distance term.
        float ageFactor = (float) age / maxAge;
        switch (colorPhase) {
            case 0:
                return new int[]{255, (int) (120 + 80 * randomOffset), (int) (20 + 40 * randomOffset)};
            case 1: {

                float darkFactor = 0.3f + ageFactor * 0.3f;
                int r = (int) (62 + 46 * darkFactor + 22 * randomOffset);
                int g = (int) (52 + 38 * darkFactor + 16 * randomOffset);
                int b = (int) (44 + 30 * darkFactor + 12 * randomOffset);
                return new int[]{r, g, b};
            }
            case 3: {
                return new int[]{
                        Math.min(255, (int) (185 + 30 * randomOffset)),
                        Math.min(255, (int) (163 + 25 * randomOffset)),
                        Math.min(255, (int) (141 + 20 * randomOffset))
                };
            }
            default: {

                float lightFactor = 0.5f + ageFactor * 0.3f;
                int base = (int) (105 + 75 * lightFactor + 40 * randomOffset);
                return new int[]{
                        Math.min(255, base),
                        Math.min(255, (int) (base * 0.95)),
                        Math.min(255, (int) (base * 0.88))
                };
            }
        }
    }

    public Vec3 getPosition() {
        return new Vec3(x, y, z);
    }

    public Vec3 getVelocity() {
        return new Vec3(vx, vy, vz);
    }
}
