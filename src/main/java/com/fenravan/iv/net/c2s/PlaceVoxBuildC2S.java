/*
 * Carries a voxel build request to the server: a set of voxel coordinates, a material name, an
 * anchor position and a face. When the packet is built, the coordinate set is flattened into a
 * string separated by semicolons and commas. It is sent as that string and parsed back into a
 * fresh set each time getVoxels is called.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.world.architecture.VoxelGridCalculator;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet sent from Client to Server to place a voxel-based build.
 */
public class PlaceVoxBuildC2S implements CustomPacketPayload {
    
    public static final Type<PlaceVoxBuildC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "place_voxbuild")
    );

    
    // We'll encode voxels as a string for simplicity
    private final String voxelData; // Format: "x,y,z;x,y,z;..."
    private final String materialName;
    private final BlockPos position;
    private final Direction face;
    
    /**
     * Client-side constructor. It encodes the voxel set at once, so later changes to the set do
     * not show up in the packet.
     */
    public PlaceVoxBuildC2S(Set<VoxelGridCalculator.VoxelCoord> voxels, String materialName, BlockPos position, Direction face) {
        this.voxelData = encodeVoxels(voxels);
        this.materialName = materialName;
        this.position = position;
        this.face = face;
    }
    
    /**
     * Used by the codec when decoding. The string is stored as received and parsed only on demand.
     */
    public PlaceVoxBuildC2S(String voxelData, String materialName, BlockPos position, Direction face) {
        this.voxelData = voxelData;
        this.materialName = materialName;
        this.position = position;
        this.face = face;
    }
    
    /**
     * The four pairs match the parameter order of the string-first constructor, which is why
     * PlaceVoxBuildC2S::new resolves to it. The 512-character cap also applies to voxelData: a
     * voxel such as 10,2,-3 plus its separator uses 8 characters, so roughly 64 of those fit.
     */
    public static final StreamCodec<ByteBuf, PlaceVoxBuildC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), p -> p.voxelData,
            ByteBufCodecs.stringUtf8(512), p -> p.materialName,
            BlockPos.STREAM_CODEC, p -> p.position,
            Direction.STREAM_CODEC, p -> p.face,
            PlaceVoxBuildC2S::new
    );

    
    /**
     * Each call parses the stored string again and returns a new set.
     */
    public Set<VoxelGridCalculator.VoxelCoord> getVoxels() {
        return decodeVoxels(voxelData);
    }
    
    public String getMaterialName() {
        return materialName;
    }
    
    public BlockPos getPosition() {
        return position;
    }
    
    public Direction getFace() {
        return face;
    }
    
    private static String encodeVoxels(Set<VoxelGridCalculator.VoxelCoord> voxels) {
        StringBuilder sb = new StringBuilder();
        for (VoxelGridCalculator.VoxelCoord v : voxels) {
            if (sb.length() > 0) sb.append(";");
            sb.append(v.x).append(",").append(v.y).append(",").append(v.z);
        }
        return sb.toString();
    }
    
    /**
     * Each part split on semicolons must yield exactly three comma-separated integers, and
     * anything else is skipped without error. For example, 1,2,3;4,x,6;7,8 yields only the voxel
     * (1,2,3).
     */
    private static Set<VoxelGridCalculator.VoxelCoord> decodeVoxels(String data) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        if (data == null || data.isEmpty()) return voxels;
        
        String[] parts = data.split(";");
        for (String part : parts) {
            String[] coords = part.split(",");
            if (coords.length == 3) {
                try {
                    int x = Integer.parseInt(coords[0]);
                    int y = Integer.parseInt(coords[1]);
                    int z = Integer.parseInt(coords[2]);
                    voxels.add(new VoxelGridCalculator.VoxelCoord(x, y, z));
                } catch (NumberFormatException ignored) {}
            }
        }
        return voxels;
    }

    @Override
    public Type<PlaceVoxBuildC2S> type() {
        return TYPE;
    }
}
