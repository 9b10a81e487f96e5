/*
 * Carries one court hearing's state from server to client as a custom payload: case identity,
 * court position and dimension, enum indices for kind, phase and role, a remaining count, revision
 * and sequence counters, permission flags, an award cap and up to 24 transcript lines. The
 * hand-written codec writes and reads every field in one fixed order, so encode and decode must
 * change together.
 */
package com.fenravan.iv.net.s2c.court;

import com.fenravan.iv.court.hearing.HearingRules;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CourtHearingS2C(java.util.UUID caseId,net.minecraft.core.BlockPos courtPos,String dimension,String title,int kind,int phase,int role,int remaining,long revision,long sequence,boolean maySpeak,boolean mayDecide,boolean openScreen,long maxAward,List<Line> lines) implements CustomPacketPayload{
/**
 * One transcript entry; on the wire its fields follow in declaration order, with speaker and text
 * each limited by the shared 300-character string codec below.
 */
public record Line(long sequence,long gameTime,int entityId,net.minecraft.core.BlockPos position,String speaker,String text){}
public static final Type<CourtHearingS2C>TYPE=new Type<>(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("intelligentvillagers","court_hearing_v1"));
private static final StreamCodec<ByteBuf,String>TEXT=ByteBufCodecs.stringUtf8(300);
/**
 * Decoding rejects kind, phase or role values at or past their HearingRules enum size, and
 * transcripts over 24 lines, each with IllegalArgumentException. It clamps remaining into 0..6000,
 * so 7000 becomes 6000 and -5 becomes 0. Encode applies only the 24-line check and writes
 * remaining as given. The three enums and the line count each travel as one unsigned byte, and the
 * decoded line list is an unmodifiable copy.
 */
public static final StreamCodec<ByteBuf,CourtHearingS2C>STREAM_CODEC=new StreamCodec<>(){public CourtHearingS2C decode(ByteBuf b){UUID id=UUIDUtil.STREAM_CODEC.decode(b);BlockPos pos=BlockPos.STREAM_CODEC.decode(b);String dim=ByteBufCodecs.stringUtf8(128).decode(b);String title=TEXT.decode(b);int kind=b.readUnsignedByte();int phase=b.readUnsignedByte();int role=b.readUnsignedByte();if(kind>=HearingRules.Kind.values().length||phase>=HearingRules.Phase.values().length||role>=HearingRules.Role.values().length)throw new IllegalArgumentException("Invalid hearing enum");int rem=b.readInt();long rev=b.readLong();long seq=b.readLong();boolean speak=b.readBoolean();boolean decide=b.readBoolean();boolean open=b.readBoolean();long max=b.readLong();int count=b.readUnsignedByte();if(count>24)throw new IllegalArgumentException("Oversized hearing transcript");List<Line>lines=new ArrayList<>(count);for(int i=0;i<count;i++)lines.add(new Line(b.readLong(),b.readLong(),b.readInt(),BlockPos.STREAM_CODEC.decode(b),TEXT.decode(b),TEXT.decode(b)));return new CourtHearingS2C(id,pos,dim,title,kind,phase,role,Math.max(0,Math.min(6000,rem)),rev,seq,speak,decide,open,max,List.copyOf(lines));}public void encode(ByteBuf b,CourtHearingS2C p){if(p.lines.size()>24)throw new IllegalArgumentException("Oversized hearing transcript");UUIDUtil.STREAM_CODEC.encode(b,p.caseId);BlockPos.STREAM_CODEC.encode(b,p.courtPos);ByteBufCodecs.stringUtf8(128).encode(b,p.dimension);TEXT.encode(b,p.title);b.writeByte(p.kind);b.writeByte(p.phase);b.writeByte(p.role);b.writeInt(p.remaining);b.writeLong(p.revision);b.writeLong(p.sequence);b.writeBoolean(p.maySpeak);b.writeBoolean(p.mayDecide);b.writeBoolean(p.openScreen);b.writeLong(p.maxAward);b.writeByte(p.lines.size());for(Line l:p.lines){b.writeLong(l.sequence);b.writeLong(l.gameTime);b.writeInt(l.entityId);BlockPos.STREAM_CODEC.encode(b,l.position);TEXT.encode(b,l.speaker);TEXT.encode(b,l.text);}}};
public Type<CourtHearingS2C>type(){return TYPE;}}
