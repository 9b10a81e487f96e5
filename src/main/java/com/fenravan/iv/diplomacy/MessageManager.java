/*
 * Keeps a per-recipient inbox of diplomatic messages in memory and writes it to and reads it from
 * NBT. A sent message is stored only in the recipient's list. Readers and the mark and delete
 * methods find it there by the recipient's UUID and the message id. save writes each inbox under
 * its recipient's UUID string, and load wipes the map before rebuilding it from that layout, so a
 * load replaces the current state rather than merging into it.
 */
package com.fenravan.iv.diplomacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Gerencia mensagens diplomáticas entre jogadores.
 * Armazena caixas de entrada e permite envio de mensagens.
 */
public class MessageManager {
    // Caixas de entrada por jogador
    private final Map<UUID, List<Message>> inbox = new HashMap<>();
    
    /**
     * Envia uma mensagem de um jogador para outro.
     */
    public void sendMessage(UUID from, UUID to, String subject, String content, MessageType type) {
        Message message = new Message(from, to, subject, content, type);
        // The recipient's list is created on their first message, and later messages are appended,
        // so each inbox keeps the order in which messages were sent.
        inbox.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
    }
    
    /**
     * Retorna todas as mensagens de um jogador.
     */
    public List<Message> getMessages(UUID playerUUID) {
        // A known player gets the stored list itself, so changes to it change the inbox. An
        // unknown player gets a new empty list that is never stored.
        return inbox.getOrDefault(playerUUID, new ArrayList<>());
    }
    
    /**
     * Retorna mensagens não lidas de um jogador.
     */
    public List<Message> getUnreadMessages(UUID playerUUID) {
        // The result is a new list, but it holds the same Message objects, so marking one of them
        // read also updates the inbox.
        List<Message> messages = inbox.getOrDefault(playerUUID, new ArrayList<>());
        List<Message> unread = new ArrayList<>();
        for (Message msg : messages) {
            if (!msg.isRead()) {
                unread.add(msg);
            }
        }
        return unread;
    }
    
    /**
     * Marca uma mensagem como lida.
     */
    public void markAsRead(UUID playerUUID, UUID messageId) {
        // An unknown player or id leaves everything unchanged. Ids come from randomUUID, so the
        // loop stops at the first match.
        List<Message> messages = inbox.get(playerUUID);
        if (messages != null) {
            for (Message msg : messages) {
                if (msg.getId().equals(messageId)) {
                    msg.setRead(true);
                    break;
                }
            }
        }
    }
    
    /**
     * Deleta uma mensagem.
     */
    public void deleteMessage(UUID playerUUID, UUID messageId) {
        List<Message> messages = inbox.get(playerUUID);
        if (messages != null) {
            // Deleting the last message leaves an empty list in the map, and save still writes it
            // as an empty entry.
            messages.removeIf(msg -> msg.getId().equals(messageId));
        }
    }
    
    /**
     * Limpa todas as mensagens de um jogador.
     */
    public void clearInbox(UUID playerUUID) {
        inbox.remove(playerUUID);
    }
    
    /**
     * Salva o estado das mensagens em NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag inboxTag = new CompoundTag();
        
        for (Map.Entry<UUID, List<Message>> entry : inbox.entrySet()) {
            ListTag messagesList = new ListTag();
            for (Message message : entry.getValue()) {
                messagesList.add(message.save());
            }
            // The key is UUID.toString(), which load turns back with UUID.fromString.
            inboxTag.put(entry.getKey().toString(), messagesList);
        }
        
        tag.put("Inbox", inboxTag);
        return tag;
    }
    
    /**
     * Carrega o estado das mensagens do NBT.
     */
    public void load(CompoundTag tag) {
        // Clearing first means players missing from the tag end up with no inbox.
        inbox.clear();
        if (tag.contains("Inbox")) {
            CompoundTag inboxTag = tag.getCompound("Inbox");
            for (String key : inboxTag.getAllKeys()) {
                // Every key under Inbox must be a valid UUID string, or fromString throws and the
                // rest of the load is skipped.
                UUID playerUUID = UUID.fromString(key);
                // The cast requires each entry to be a list tag.
                ListTag messagesList = (ListTag) inboxTag.get(key);
                List<Message> messages = new ArrayList<>();
                for (int i = 0; i < messagesList.size(); i++) {
                    CompoundTag messageTag = messagesList.getCompound(i);
                    messages.add(Message.load(messageTag));
                }
                inbox.put(playerUUID, messages);
            }
        }
    }
    
    /**
     * Classe interna representando uma mensagem.
     */
    public static class Message {
        private final UUID id;
        private final UUID from;
        private final UUID to;
        private final String subject;
        private final String content;
        private final MessageType type;
        private final long timestamp;
        private boolean read;
        
        public Message(UUID from, UUID to, String subject, String content, MessageType type) {
            // Each new message gets a random id and the current wall-clock time in milliseconds,
            // and it starts unread.
            this.id = UUID.randomUUID();
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.content = content;
            this.type = type;
            this.timestamp = System.currentTimeMillis();
            this.read = false;
        }
        
        /**
         * Used only by load, so a restored message keeps its saved id, timestamp and read flag.
         */
        private Message(UUID id, UUID from, UUID to, String subject, String content, MessageType type, long timestamp, boolean read) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.content = content;
            this.type = type;
            this.timestamp = timestamp;
            this.read = read;
        }
        
        public UUID getId() { return id; }
        public UUID getFrom() { return from; }
        public UUID getTo() { return to; }
        public String getSubject() { return subject; }
        public String getContent() { return content; }
        public MessageType getType() { return type; }
        public long getTimestamp() { return timestamp; }
        public boolean isRead() { return read; }
        public void setRead(boolean read) { this.read = read; }
        public void markAsRead() { this.read = true; }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putUUID("From", from);
            tag.putUUID("To", to);
            tag.putString("Subject", subject);
            tag.putString("Content", content);
            // The type is saved by constant name, so type must not be null here.
            tag.putString("Type", type.name());
            tag.putLong("Timestamp", timestamp);
            tag.putBoolean("Read", read);
            return tag;
        }
        
        public static Message load(CompoundTag tag) {
            UUID id = tag.getUUID("Id");
            UUID from = tag.getUUID("From");
            UUID to = tag.getUUID("To");
            String subject = tag.getString("Subject");
            String content = tag.getString("Content");
            // valueOf throws if the saved name is not a current constant, so renaming or removing
            // a MessageType constant breaks loading of messages already saved.
            MessageType type = MessageType.valueOf(tag.getString("Type"));
            long timestamp = tag.getLong("Timestamp");
            boolean read = tag.getBoolean("Read");
            return new Message(id, from, to, subject, content, type, timestamp, read);
        }
    }
    
    /**
     * Tipos de mensagens diplomáticas.
     */
    public enum MessageType {
        TRIBUTE,
        WAR_DECLARATION,
        PEACE_REQUEST,
        PEACE_ACCEPTED,
        PEACE_REJECTED,
        ALLY_REQUEST,
        ALLY_HELP_REQUEST,
        GENERAL
    }

    /**
    * Zera o estado em memória (mensagens).
    */
    public void reset() {
        // Drops every inbox but does not touch any saved tag.
        inbox.clear();
    }
}
