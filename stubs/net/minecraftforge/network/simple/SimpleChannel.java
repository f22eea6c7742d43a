// Stand-in for the host class net.minecraftforge.network.simple.SimpleChannel: packets encoded to bytes, decoded and handled in-process.
package net.minecraftforge.network.simple;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** The player of the in-process client (launcher sets it): sender of client packets, receiver of server packets. */
    private static Supplier<ServerPlayer> clientPlayer = () -> null;

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public static void setClientPlayer(Supplier<ServerPlayer> player) { clientPlayer = player; }

    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel; this.type = type; this.id = id; this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) { this.consumer = consumer; return this; }

        public void add() {
            for (Message<?> m : channel.messages.values()) {
                if (m.id() == id) throw new IllegalStateException("Channel " + channel.name + ": discriminator " + id + " used twice");
            }
            if (encoder == null || decoder == null || consumer == null) throw new IllegalStateException("Channel " + channel.name + ": incomplete message " + type.getName());
            channel.messages.put(type, new Message<>(id, direction, encoder, decoder, consumer));
        }
    }

    /** Client to server: handled at once with the client's player as sender. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = clientPlayer.get();
        if (sender == null) return;   // no client in this process
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /**
     * Server to clients: each recipient that is the in-process client's player (every recipient
     * when none is set) decodes and handles the packet; client-only work inside handlers still
     * runs only on the client side (DistExecutor).
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer local = clientPlayer.get();
        for (ServerPlayer player : target.players()) {
            if (local == null || player == local) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
            else encode(message);   // a remote client would get these bytes
        }
    }

    @SuppressWarnings("unchecked")
    private <M> Message<M> lookup(M message) {
        Message<M> m = (Message<M>) messages.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Channel " + name + ": unregistered message " + message.getClass().getName());
        return m;
    }

    private <M> FriendlyByteBuf encode(M message) {
        // Forge writes the discriminator as a leading byte ahead of the encoder's output; this
        // buffer holds only the encoder's bytes, so the id never travels and the decoder reads
        // from the start.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        lookup(message).encoder().accept(message, buf);
        return buf;
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> m = lookup(message);
        if (m.direction() != direction) {
            System.err.println("[" + name + "] dropped " + message.getClass().getSimpleName() + ": registered " + m.direction() + ", sent " + direction);
            return;
        }
        FriendlyByteBuf buf = encode(message);
        M decoded = m.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        // Forge's consumerMainThread queues the handler on the main thread and marks the packet
        // handled itself; here the handler runs at once on the calling thread, and the handled
        // flag stays as the handler leaves it.
        m.consumer().accept(decoded, () -> context);
    }
}
