/*
 * Serialises the state of one builder's hut for the client: the hut position followed by three
 * length-prefixed lists, one of builders with their task and progress, one of materials with
 * priority and counts, and one of projects that each carry their own list of builder ids and
 * material map. Each nested record owns its stream codec, and the outer codec writes the position,
 * then each list as a four-byte int count followed by that many entries. The decoder reads these
 * sections in exactly the same order.
 */
package com.fenravan.iv.net.s2c.buildershut;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Encoding calls size() on each list, so none of the three may be null; an empty list is fine and
 * goes out as a count of 0.
 */
public record BuildersHutSyncS2C(
    BlockPos hutPos,
    List<BuilderInfo> builders,
    List<MaterialInfo> materials,
    List<ProjectInfo> projects
) implements CustomPacketPayload {
    
    public static final Type<BuildersHutSyncS2C> TYPE = 
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "buildershut_sync"));
    
    public static final StreamCodec<ByteBuf, BuildersHutSyncS2C> STREAM_CODEC = 
        new StreamCodec<ByteBuf, BuildersHutSyncS2C>() {
        @Override
        public BuildersHutSyncS2C decode(ByteBuf buf) {
            // Decode order has to match encode below: position, builders, materials, projects;
            // reading the sections in any other order would misread every later byte.
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            
            // The count is a fixed four-byte int, not a VarInt, and a zero or negative count skips
            // the loop and yields an empty list. For example, a count of 2 is followed by exactly
            // two BuilderInfo entries before the material count starts.
            int builderCount = buf.readInt();
            List<BuilderInfo> builders = new ArrayList<>();
            for (int i = 0; i < builderCount; i++) {
                builders.add(BuilderInfo.STREAM_CODEC.decode(buf));
            }
            
            int materialCount = buf.readInt();
            List<MaterialInfo> materials = new ArrayList<>();
            for (int i = 0; i < materialCount; i++) {
                materials.add(MaterialInfo.STREAM_CODEC.decode(buf));
            }
            
            int projectCount = buf.readInt();
            List<ProjectInfo> projects = new ArrayList<>();
            for (int i = 0; i < projectCount; i++) {
                projects.add(ProjectInfo.STREAM_CODEC.decode(buf));
            }
            
            return new BuildersHutSyncS2C(pos, builders, materials, projects);
        }
        
        @Override
        public void encode(ByteBuf buf, BuildersHutSyncS2C packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.hutPos);
            
            buf.writeInt(packet.builders.size());
            for (BuilderInfo info : packet.builders) {
                BuilderInfo.STREAM_CODEC.encode(buf, info);
            }
            
            buf.writeInt(packet.materials.size());
            for (MaterialInfo info : packet.materials) {
                MaterialInfo.STREAM_CODEC.encode(buf, info);
            }
            
            buf.writeInt(packet.projects.size());
            for (ProjectInfo info : packet.projects) {
                ProjectInfo.STREAM_CODEC.encode(buf, info);
            }
        }
    };

    @Override
    public Type<BuildersHutSyncS2C> type() {
        return TYPE;
    }

    /**
     * On the wire this is three length-prefixed UTF-8 strings and a four-byte float, in
     * declaration order; uuid travels as text, not as a binary UUID.
     */
    public record BuilderInfo(String name, String uuid, String taskName, float progress) {
        public static final StreamCodec<ByteBuf, BuilderInfo> STREAM_CODEC =
            new StreamCodec<ByteBuf, BuilderInfo>() {
            @Override
            public BuilderInfo decode(ByteBuf buf) {
                return new BuilderInfo(
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    buf.readFloat()
                );
            }

            @Override
            public void encode(ByteBuf buf, BuilderInfo info) {
                ByteBufCodecs.STRING_UTF8.encode(buf, info.name());
                ByteBufCodecs.STRING_UTF8.encode(buf, info.uuid());
                ByteBufCodecs.STRING_UTF8.encode(buf, info.taskName());
                buf.writeFloat(info.progress());
            }
        };
    }

    public record MaterialInfo(String blockName, String priority, int quantity, int available, String buildingName) {
        /**
         * Pairs each field codec with its accessor in declaration order and rebuilds through the
         * canonical constructor, so adding or reordering a component means editing this list to
         * match.
         */
        public static final StreamCodec<ByteBuf, MaterialInfo> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            MaterialInfo::blockName,
            ByteBufCodecs.STRING_UTF8,
            MaterialInfo::priority,
            ByteBufCodecs.INT,
            MaterialInfo::quantity,
            ByteBufCodecs.INT,
            MaterialInfo::available,
            ByteBufCodecs.STRING_UTF8,
            MaterialInfo::buildingName,
            MaterialInfo::new
        );
    }

    public record ProjectInfo(
        String projectId,
        String blueprintName,
        String location,
        String status,
        float progress,
        int completedBlocks,
        int totalBlocks,
        int assignedBuilders,
        List<String> assignedBuilderIds,
        Map<String, Integer> materials
    ) {
        /**
         * Written out by hand so that the two collections at the end can each carry their own
         * length prefix after the eight fixed fields.
         */
        public static final StreamCodec<ByteBuf, ProjectInfo> STREAM_CODEC = new StreamCodec<ByteBuf, ProjectInfo>() {
            @Override
            public ProjectInfo decode(ByteBuf buf) {
                String projectId = ByteBufCodecs.STRING_UTF8.decode(buf);
                String blueprintName = ByteBufCodecs.STRING_UTF8.decode(buf);
                String location = ByteBufCodecs.STRING_UTF8.decode(buf);
                String status = ByteBufCodecs.STRING_UTF8.decode(buf);
                float progress = buf.readFloat();
                int completedBlocks = buf.readInt();
                int totalBlocks = buf.readInt();
                int assignedBuilders = buf.readInt();
                
                // assignedBuilders and the length of this list travel separately and nothing here
                // ties them together, so the decoded record keeps whatever two values the server
                // sent.
                int builderIdCount = buf.readInt();
                List<String> assignedBuilderIds = new ArrayList<>();
                for (int i = 0; i < builderIdCount; i++) {
                    assignedBuilderIds.add(ByteBufCodecs.STRING_UTF8.decode(buf));
                }
                
                int materialCount = buf.readInt();
                // Decoded into a HashMap, so the sender's entry order is not kept, and a key
                // repeated on the wire overwrites its earlier value.
                Map<String, Integer> materials = new HashMap<>();
                for (int i = 0; i < materialCount; i++) {
                    String key = ByteBufCodecs.STRING_UTF8.decode(buf);
                    int value = buf.readInt();
                    materials.put(key, value);
                }
                
                return new ProjectInfo(projectId, blueprintName, location, status, progress, completedBlocks, totalBlocks, assignedBuilders, assignedBuilderIds, materials);
            }
            
            @Override
            public void encode(ByteBuf buf, ProjectInfo info) {
                ByteBufCodecs.STRING_UTF8.encode(buf, info.projectId());
                ByteBufCodecs.STRING_UTF8.encode(buf, info.blueprintName());
                ByteBufCodecs.STRING_UTF8.encode(buf, info.location());
                ByteBufCodecs.STRING_UTF8.encode(buf, info.status());
                buf.writeFloat(info.progress());
                buf.writeInt(info.completedBlocks());
                buf.writeInt(info.totalBlocks());
                buf.writeInt(info.assignedBuilders());
                
                buf.writeInt(info.assignedBuilderIds().size());
                for (String id : info.assignedBuilderIds()) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, id);
                }
                
                // Each entry goes out as a string key then a four-byte int; the value is unboxed
                // for writeInt, so a null value in the map throws here.
                buf.writeInt(info.materials().size());
                for (Map.Entry<String, Integer> entry : info.materials().entrySet()) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, entry.getKey());
                    buf.writeInt(entry.getValue());
                }
            }
        };
    }
}
