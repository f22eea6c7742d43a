// Stand-in for the host class net.minecraft.network.Connection: only what the mod calls.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.network.protocol.Packet;

/** The in-process link to a client: it keeps the last packets sent (no socket). */
public class Connection {
    private final Deque<Packet<?>> sent = new ArrayDeque<>();

    public synchronized void send(Packet<?> packet) {
        sent.addLast(packet);
        while (sent.size() > 256) sent.removeFirst();
    }
}
