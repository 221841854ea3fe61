package msh.app.milter;

import com.sendmail.jilter.JilterHandler;
import com.sendmail.jilter.JilterProcessor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import msh.lib.base.iface.IContext;

/**
 * The milter server: listens on the milter port, and serves each connection of the MTA on one of
 * {@code poolSize} threads with a new handler from {@link #getHandler()}. Up to {@code queueSize}
 * connections wait for a free thread; one more is closed at once, and the MTA then applies its
 * milter_default_action.
 */
@Slf4j
public abstract class MilterHandlerFactory {
    private static final int BUFFER_SIZE = 8192;

    protected final IContext context;
    private final int port;
    private final int poolSize;
    private final int queueSize;

    public MilterHandlerFactory(IContext context, int port, int poolSize, int queueSize) {
        this.context = context;
        this.port = port;
        this.poolSize = poolSize;
        this.queueSize = queueSize;
    }

    /** A new handler for one connection. */
    protected abstract JilterHandler getHandler();

    /** Accepts connections until the process ends. */
    public void run() throws IOException {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(queueSize));
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(port));
            log.info("Milter listening on port {} ({} threads, queue {})", port, poolSize, queueSize);
            while (true) {
                SocketChannel socket = server.accept();
                try {
                    pool.execute(() -> serve(socket));
                }
                catch (RejectedExecutionException e) {
                    log.warn("All {} milter threads busy and {} connections waiting: connection refused",
                        poolSize, queueSize);
                    socket.close();
                }
            }
        }
    }

    private void serve(SocketChannel socket) {
        JilterProcessor processor = new JilterProcessor(getHandler());
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        try (socket) {
            while (socket.read(buffer) >= 0) {
                buffer.flip();
                if (!processor.process(socket, buffer))
                    break;
                buffer.clear();
            }
        }
        catch (Exception e) {
            log.error("Milter connection failed: {}", e.getMessage(), e);
        }
        finally {
            processor.close();
        }
    }
}
