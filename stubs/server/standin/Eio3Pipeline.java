// Part of the stand-in server for the app's backend (not the real backend): Engine.IO v3 polling payloads.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.handler.EncoderHandler;
import com.corundumstudio.socketio.namespace.NamespacesHub;
import com.corundumstudio.socketio.protocol.EngineIOVersion;
import com.corundumstudio.socketio.protocol.JsonSupport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketEncoder;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelPipeline;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Queue;

/**
 * The socket library's pipeline with one fix: netty-socketio 2.0.14 writes the Engine.IO v4 record separator (0x1e)
 * between the packets of a v3 polling payload too, where socket.io-client 1.0.2 reads it as the start of a binary
 * packet, so every packet after the first of one poll is lost. Here v3 payloads go without it.
 */
final class Eio3Pipeline extends SocketIOChannelInitializer {

    private EncoderHandler encoderHandler;

    @Override
    public void start(Configuration configuration, NamespacesHub namespacesHub) {
        super.start(configuration, namespacesHub);
        try {
            encoderHandler = new EncoderHandler(configuration,
                    new Eio3Encoder(configuration, configuration.getJsonSupport()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void addSocketioHandlers(ChannelPipeline pipeline) {
        super.addSocketioHandlers(pipeline);
        pipeline.replace(SOCKETIO_ENCODER, SOCKETIO_ENCODER, encoderHandler);
    }

    /** Writes a polling payload as the library does, with the separator for v4 packets only. */
    private static final class Eio3Encoder extends PacketEncoder {

        Eio3Encoder(Configuration configuration, JsonSupport jsonSupport) {
            super(configuration, jsonSupport);
        }

        @Override
        public void encodePackets(Queue<Packet> packets, ByteBuf buffer, ByteBufAllocator allocator, int limit)
                throws IOException {
            int count = 0;
            Packet packet;
            while (count < limit && (packet = packets.poll()) != null) {
                if (count > 0 && packet.getEngineIOVersion() == EngineIOVersion.V4) {
                    buffer.writeByte(0x1e);
                }
                encodePacket(packet, buffer, allocator, false);
                for (ByteBuf attachment : packet.getAttachments()) {
                    buffer.writeByte(1);
                    buffer.writeBytes(longToBytes(attachment.readableBytes() + 1));
                    buffer.writeByte(0xff);
                    buffer.writeByte(4);
                    buffer.writeBytes(attachment);
                }
                count++;
            }
        }
    }
}
