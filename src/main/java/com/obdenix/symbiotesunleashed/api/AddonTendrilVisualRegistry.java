/*
 * Stores up to 32 tendril socket offsets and an optional texture for each addon species. Sockets
 * are turned into world positions around a player for rendering. resolve and textureFor both look
 * up a variantId string through find, which accepts full IDs and bare paths that match only one
 * species. Registering a species again replaces its earlier profile.
 */
package com.obdenix.symbiotesunleashed.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Optional generated-tendril socket placement and texture for a species ID. */
public final class AddonTendrilVisualRegistry {
    private AddonTendrilVisualRegistry() {}
    /**
     * Concurrent map; register overwrites by key.
     */
    private static final Map<ResourceLocation, Profile> PROFILES = new ConcurrentHashMap<>();

    /**
     * Each offset must be finite and within ±128; resolve treats the values as sixteenths of a
     * block.
     */
    public record Socket(double x, double y, double z) {
        public Socket {
            if (!Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z) || Math.abs(x) > 128
                || Math.abs(y) > 128 || Math.abs(z) > 128)
                throw new IllegalArgumentException(
                    "Invalid tendril socket position"
                );
        }
    }
    private record Profile(
        List<Socket> sockets,
        ResourceLocation texture
    ) {}

    public static void register(
        ResourceLocation speciesId,
        List<Socket> sockets,
        ResourceLocation texture
    ) {
        // Requires 1..32 sockets and a species ID; the texture may be null, and textureFor then
        // returns null.
        if (speciesId == null
            || sockets == null
            || sockets.isEmpty()
            || sockets.size() > 32
        )
            throw new IllegalArgumentException(
                "Tendril visual profile requires 1..32 sockets and a species ID"
            );
        PROFILES.put(speciesId, new Profile(List.copyOf(sockets), texture));
    }

    private static Profile find(String variantId) {
        if (variantId == null || variantId.isBlank()) return null;
        // A null parse result leaves no direct match and falls through to the bare-path search.
        ResourceLocation id = ResourceLocation.m_135820_(variantId);
        Profile profile = id == null ? null : PROFILES.get(id);
        // Bare paths match only when exactly one registered species has that path.
        if (profile == null && !variantId.contains(":")) {
            for (Map.Entry<ResourceLocation, Profile> e
                : PROFILES.entrySet())
                if (e.getKey().m_135815_().equals(variantId)) {
                    // A second match makes the bare path ambiguous, so null is returned. Example:
                    // with "a:web" and "b:web" registered, "web" resolves to nothing.
                    if (profile != null) return null;
                    profile = e.getValue();
                }
        }
        return profile;
    }

    public static Vec3 resolve(
        String variantId,
        Player owner,
        int armIndex,
        float partialTick
    ) {
        Profile profile = find(variantId);
        if (profile == null || owner == null) return null;
        // floorMod wraps any arm index, negatives included: with 3 sockets, arm 4 uses socket 1
        // and arm -1 uses socket 2.
        Socket socket = profile.sockets().get(
            Math.floorMod(armIndex, profile.sockets().size())
        );
        // Yaw and position are blended by partialTick between two owner values each, so the point
        // follows the owner between ticks.
        float yaw = Mth.m_14189_(
            partialTick,
            owner.f_20884_,
            owner.f_20883_
        );
        double radians = Math.toRadians(yaw);
        // Horizontal unit vectors from the yaw; at yaw 0, right is (1, 0) and back is (0, -1) in x
        // and z.
        double rightX = Math.cos(radians);
        double rightZ = Math.sin(radians);
        double backX = Math.sin(radians);
        double backZ = -Math.cos(radians);
        double x = Mth.m_14139_(
            partialTick,
            owner.f_19790_,
            owner.m_20185_()
        );
        double y = Mth.m_14139_(
            partialTick,
            owner.f_19791_,
            owner.m_20186_()
        );
        double z = Mth.m_14139_(
            partialTick,
            owner.f_19792_,
            owner.m_20189_()
        );
        // Socket x moves along right, z along back and y straight up, all divided by 16, with y
        // lowered by 2 first. Example: socket (4, 10, 2) at yaw 0 lands 0.25 along +x, 0.5 above
        // the owner and 0.125 along -z.
        return new Vec3(
            x + rightX * socket.x() / 16D
                + backX * socket.z() / 16D,
            y + (socket.y() - 2D) / 16D,
            z + rightZ * socket.x() / 16D
                + backZ * socket.z() / 16D
        );
    }

    /**
     * Returns null for unknown or ambiguous IDs and for species registered without a texture.
     */
    public static ResourceLocation textureFor(String variantId) {
        Profile profile = find(variantId);
        return profile == null ? null : profile.texture();
    }
}
