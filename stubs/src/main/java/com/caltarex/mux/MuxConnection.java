// Stand-in for the mux library's MuxConnection (an outside library that no registry serves): a
// message transport over one TCP socket.
// Framing: each message is a 4-byte body length, the 8-byte session id, the 4-byte channel id, the
// 4-byte flags, then the body; all integers big-endian.
package com.caltarex.mux;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MuxConnection {

  /** Receives the messages of a connection, and its end, on the connection's reader thread. */
  public interface Handler {
    void muxData(MuxConnection connection, MuxHeaderV0 header, byte[] data, int offset, int length);

    void muxClosed(MuxConnection connection);
  }

  private final Socket socket;
  private final DataOutputStream out;
  private volatile boolean opened = true;

  public MuxConnection(Socket socket, Handler handler) throws IOException {
    this.socket = socket;
    socket.setTcpNoDelay(true);
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    Thread reader = new Thread(() -> read(in, handler), "MuxConnection-" + socket.getPort());
    reader.setDaemon(true);
    reader.start();
  }

  public static MuxConnection connect(String host, int port, int timeout, Handler handler) throws IOException {
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), timeout);
      return new MuxConnection(socket, handler);
    } catch (IOException e) {
      socket.close();
      throw e;
    }
  }

  private void read(DataInputStream in, Handler handler) {
    try {
      while (true) {
        int length = in.readInt();
        MuxHeaderV0 header = new MuxHeaderV0();
        header.set(in.readLong(), in.readInt(), in.readInt());
        byte[] data = new byte[length];
        in.readFully(data);
        handler.muxData(this, header, data, 0, length);
      }
    } catch (IOException e) {
      close();
      handler.muxClosed(this);
    }
  }

  public boolean sendMuxData(MuxHeaderV0 header, byte[] data, int offset, int length, boolean copy) {
    synchronized (out) {
      try {
        out.writeInt(length);
        out.writeLong(header.getSessionId());
        out.writeInt(header.getChannelId());
        out.writeInt(header.getFlags());
        out.write(data, offset, length);
        out.flush();
        return true;
      } catch (IOException e) {
        close();
        return false;
      }
    }
  }

  public boolean isOpened() {
    return opened;
  }

  public void close() {
    opened = false;
    try {
      socket.close();
    } catch (IOException e) {
    }
  }
}
