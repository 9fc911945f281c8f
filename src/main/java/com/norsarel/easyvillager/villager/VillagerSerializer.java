/*
 * Captures a villager as an entity snapshot string, stored gzip-compressed and Base64-encoded,
 * together with a SHA-256 hex fingerprint of the uncompressed text, serialized trades and a few
 * summary fields. restore reverses the encoding and spawns the entity at a location.
 * fingerprintPayload recomputes the hash from a stored payload, giving the same value capture
 * produced for that text. Trade encoding goes through one shared VillagerTradeSerializer instance.
 */
package com.norsarel.easyvillager.villager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntitySnapshot;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.MerchantRecipe;

public final class VillagerSerializer {

    /**
     * fingerprint hashes the uncompressed snapshot text, not payload, and trades holds the recipe
     * count.
     */
    public record Data(String payload, String fingerprint, String tradeData, String name, String profession, int level, int experience, int trades) {
    }

    private final VillagerTradeSerializer trades = new VillagerTradeSerializer();

    public Data capture(Villager v) {
        EntitySnapshot s = v.createSnapshot();
        if (s == null) throw new IllegalStateException("No EntitySnapshot");
        String nbt = s.getAsString();
        if (nbt == null || nbt.isBlank()) throw new IllegalStateException("Empty snapshot");

        // A null custom name is stored as an empty string.
        return new Data(compress(nbt), sha(nbt), trades.serialize(v.getRecipes()),
                v.getCustomName() == null ? "" : v.getCustomName(),
                v.getProfession().getKey().asString(), v.getVillagerLevel(),
                v.getVillagerExperience(), v.getRecipes().size());
    }

    public Villager restore(String data, Location loc) {
        String nbt = decompress(data);
        EntitySnapshot s = Bukkit.getEntityFactory().createEntitySnapshot(nbt);
        Entity e = s.createEntity(loc);
        // A snapshot that spawns some other entity type has that entity removed before the throw,
        // so no stray entity stays in the world.
        if (e instanceof Villager v) return v;
        e.remove();
        throw new IllegalStateException("Snapshot did not create Villager");
    }

    public String fingerprintPayload(String compressedPayload) {
        String nbt = decompress(compressedPayload);
        if (nbt == null || nbt.isBlank()) throw new IllegalArgumentException("Empty snapshot payload");
        return sha(nbt);
    }

    private String compress(String s) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer into b, so b must be read only after this
            // block ends.
            try (GZIPOutputStream g = new GZIPOutputStream(b)) {
                g.write(s.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getEncoder().encodeToString(b.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decompress(String s) {
        try {
            // Bad Base64 and bad gzip data both surface as IllegalArgumentException.
            try (GZIPInputStream g = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
                return new String(g.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid snapshot", e);
        }
    }

    private String sha(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            // Each byte becomes two lowercase hex digits, with a negative byte such as -1 giving
            // "ff", so the 32-byte digest yields 64 characters.
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<MerchantRecipe> deserializeTrades(String data) {
        return trades.deserialize(data);
    }

    public VillagerTradeSerializer trades() {
        return trades;
    }
}
