// Stand-in for the cache server (a server that can't be had here): a small in-memory key/value
// server on this machine, speaking the client's wire layouts (FCCommandSerializer) over the mux
// stand-in. Tables by id, entries keyed by bytes, timers, locks, enumerations, listeners and the
// manage commands. Start: java -cp target/classes fcserver.CacheServer [port] (default 2000).
package fcserver;

import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.MuxHeaderV0;
import com.caltarex.mux.util.MuxUtils;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CacheServer implements MuxConnection.Handler {

  // Message kinds, sub-codes and result codes, as FCCommandSerializer has them.
  static final int CLIENT_CMD = 0x50, CLIENT_REPLY = 0x51, LISTEN_MSG = 0x54, CONTROL_MSG = 0x55;
  static final int FC_SETENTRY = 3, FC_LISTINIT = 4, FC_LISTENT = 5, FC_LISTDONE = 6, FC_LISTEN = 7,
      FC_LISTENCANCEL = 8, FC_MANAGE = 9, FC_CERTIFICATE = 10;
  static final int FC_UNKCMD = -1, FC_INVCMD = -2, FC_EXISTS = -6, FC_NOTFOUND = -7, FC_LOCKAGAIN = -9,
      FC_NOLOCK = -10, FC_NOLIST = -11, FC_NOHELLO = -15, FC_FILEACCESS = -25;
  static final int ENT_CREATE = 1, ENT_REMOVE = 2, ENT_UPDATE = 4, ENT_TIMER = 8, ENT_GET = 16, ENT_LOCK = 32,
      ENT_UNLOCK = 64;
  static final int LIST_GETKEYS = 1, LIST_GETVALUES = 2, LIST_REMOVE = 4;
  static final int MGMT_SNAP = 1, MGMT_TRACE = 2, MGMT_BACKUP = 4, MGMT_SHUTDOWN = 8;
  static final int TIMACTIVE = 0x10000, ABSOLUTE = 0x20000, DESTROY = 0x40000, NO_RESTART = 0x80000,
      SAME_TIMER = 0x100000, COUNT_MASK = 0xFFFF;
  static final int CREATE_EVT = 0x01, UPDATE_EVT = 0x02, REMOVE_EVT = 0x04, TIMER_EVT = 0x10, LIST_EVT = 0x20,
      LISTDONE_EVT = 0x40, EVENT_NO_GET = 0x80, TIMREMOVE_EVT = 0x200, LASTTIMER_EVT = 0x400;

  private final int port;
  private final String address;
  private final Map<Integer, TreeMap<String, Entry>> tables = new HashMap<>();
  private final Map<MuxConnection, Client> clients = new HashMap<>();
  private int nextClientId = 1;
  private int traceLevel = 6;
  private int backupPeriod = 0;
  private long nextBackup = Long.MAX_VALUE;
  private byte[] certificate;

  static class Timer {
    int timeout, flags, eventsLeft;
    long next;

    Timer(int timeout, int flags) {
      this.timeout = timeout;
      this.flags = flags;
      this.eventsLeft = (flags & ABSOLUTE) != 0 ? 1 : flags & COUNT_MASK;
      restart();
    }

    void restart() {
      next = (flags & ABSOLUTE) != 0 ? timeout * 1000L : System.currentTimeMillis() + timeout * 1000L;
    }

    boolean endless() {
      return (flags & (ABSOLUTE | COUNT_MASK)) == COUNT_MASK;
    }
  }

  static class Entry {
    byte[] value;
    Timer timer;
    Client lockOwner;

    Entry(byte[] value, Timer timer) {
      this.value = value;
      this.timer = timer;
    }
  }

  static class Criterion {
    int table, events;
    String prefix;
  }

  static class Client {
    final MuxConnection connection;
    int id;
    final Map<Integer, Criterion[]> listeners = new HashMap<>();
    final Map<Integer, Snapshot> lists = new HashMap<>();

    Client(MuxConnection connection) {
      this.connection = connection;
    }
  }

  static class Snapshot {
    int table, flags, sent;
    final List<String> keys = new ArrayList<>();
    final List<Entry> entries = new ArrayList<>();
  }

  public CacheServer(String host, int port) {
    this.address = host + ":" + port;
    this.port = port;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 2000;
    String host = args.length > 1 ? args[1] : "127.0.0.1";
    new CacheServer(host, port).serve(new ServerSocket(port, 50, InetAddress.getByName(host)));
  }

  public void serve(ServerSocket server) throws IOException {
    Thread timers = new Thread(this::runTimers, "timers");
    timers.setDaemon(true);
    timers.start();
    System.out.println("Cache server listening on " + address);
    while (true) {
      Socket socket = server.accept();
      new MuxConnection(socket, this);
    }
  }

  static String key(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.ISO_8859_1);
  }

  static byte[] bytes(String key) {
    return key.getBytes(StandardCharsets.ISO_8859_1);
  }

  private TreeMap<String, Entry> table(int id) {
    return tables.computeIfAbsent(id, t -> new TreeMap<>());
  }

  /** The entries of a table whose key starts with the prefix. */
  private Map<String, Entry> matching(int table, String prefix) {
    TreeMap<String, Entry> t = table(table);
    return prefix.isEmpty() ? t : t.subMap(prefix, true, prefix + '\uffff', false);
  }

  private void send(MuxConnection con, long session, int channel, int kind, byte[] body) {
    MuxHeaderV0 h = new MuxHeaderV0();
    h.set(session, channel, kind);
    con.sendMuxData(h, body, 0, body.length, false);
  }

  private void reply(MuxConnection con, long session, int code, byte[] body) {
    send(con, session, code, CLIENT_REPLY, body);
  }

  /** The 18-byte timer area: timeout, flags, seconds to the next event, events left. */
  private static void writeTimer(byte[] buf, int pos, Timer t) {
    if (t == null)
      return;
    MuxUtils.put_32(buf, pos, t.timeout, true);
    MuxUtils.put_32(buf, pos + 4, t.flags, true);
    long left = Math.max(0, t.next - System.currentTimeMillis());
    MuxUtils.put_32(buf, pos + 8, (int) ((left + 500) / 1000), true);
    MuxUtils.put_16(buf, pos + 16, t.endless() ? COUNT_MASK : t.eventsLeft, true);
  }

  /** Presence flag, timer area and, when asked, the value. */
  private static byte[] entryReply(Entry e, boolean withValue) {
    if (e == null)
      return new byte[1];
    byte[] v = withValue ? e.value : new byte[0];
    byte[] buf = new byte[19 + v.length];
    buf[0] = 1;
    writeTimer(buf, 1, e.timer);
    System.arraycopy(v, 0, buf, 19, v.length);
    return buf;
  }

  /* ---- connections ---- */

  public void muxData(MuxConnection con, MuxHeaderV0 h, byte[] data, int off, int len) {
    synchronized (this) {
      Client c = clients.get(con);
      long session = h.getSessionId();
      try {
        if (h.getFlags() == CONTROL_MSG) {
          hello(con, c, session, h.getChannelId());
        } else if (h.getFlags() != CLIENT_CMD) {
          reply(con, session, FC_INVCMD, new byte[0]);
        } else if (c == null) {
          reply(con, session, FC_NOHELLO, new byte[0]);
        } else {
          command(c, session, h.getChannelId(), data, off, len);
        }
      } catch (RuntimeException e) {
        e.printStackTrace();
        reply(con, session, FC_INVCMD, new byte[0]);
      }
    }
  }

  public synchronized void muxClosed(MuxConnection con) {
    Client c = clients.remove(con);
    if (c == null)
      return;
    for (TreeMap<String, Entry> t : tables.values())
      for (Entry e : t.values())
        if (e.lockOwner == c)
          e.lockOwner = null;
  }

  private void hello(MuxConnection con, Client c, long session, int id) {
    if (c == null) {
      c = new Client(con);
      c.id = id > 0 ? id : nextClientId++;
      clients.put(con, c);
    }
    reply(con, session, c.id, new byte[0]);
    byte[] addr = address.getBytes(StandardCharsets.UTF_8);
    byte[] body = new byte[addr.length + 4];
    MuxUtils.put_16(body, 0, addr.length, true);
    System.arraycopy(addr, 0, body, 2, addr.length);
    send(con, 0, 0, CONTROL_MSG, body);
  }

  private void command(Client c, long session, int code, byte[] d, int off, int len) {
    MuxConnection con = c.connection;
    switch (code) {
    case FC_SETENTRY:
      setEntry(c, session, d, off, len);
      break;
    case FC_LISTINIT: {
      int flags = MuxUtils.get_16(d, off, true);
      int table = d[off + 2] & 0xFF;
      int opid = MuxUtils.get_32(d, off + 3, true);
      Map<String, Entry> match = matching(table, key(d, off + 7, len - 7));
      int count = match.size();
      if ((flags & LIST_GETKEYS) != 0 && count > 0) {
        Snapshot s = new Snapshot();
        s.table = table;
        s.flags = flags;
        s.keys.addAll(match.keySet());
        s.entries.addAll(match.values());
        c.lists.put(opid, s);
      } else if ((flags & LIST_REMOVE) != 0) {
        for (String k : new ArrayList<>(match.keySet()))
          remove(table, k, REMOVE_EVT);
      }
      byte[] body = new byte[4];
      MuxUtils.put_32(body, 0, count, true);
      reply(con, session, 0, body);
      break;
    }
    case FC_LISTENT:
      listNext(c, session, MuxUtils.get_32(d, off, true), MuxUtils.get_32(d, off + 4, true));
      break;
    case FC_LISTDONE:
      reply(con, session, c.lists.remove(MuxUtils.get_32(d, off, true)) == null ? FC_NOLIST : 0, new byte[0]);
      break;
    case FC_LISTEN:
      listen(c, session, d, off);
      break;
    case FC_LISTENCANCEL:
      reply(con, session, c.listeners.remove(MuxUtils.get_32(d, off, true)) == null ? FC_NOTFOUND : 0, new byte[0]);
      break;
    case FC_MANAGE:
      manage(c, session, MuxUtils.get_16(d, off, true), MuxUtils.get_32(d, off + 2, true),
          MuxUtils.get_32(d, off + 6, true));
      break;
    case FC_CERTIFICATE:
      certificate = new byte[len];
      System.arraycopy(d, off, certificate, 0, len);
      reply(con, session, 0, new byte[0]);
      break;
    default:
      reply(con, session, FC_UNKCMD, new byte[0]);
    }
  }

  /* ---- entries ---- */

  private void setEntry(Client c, long session, byte[] d, int off, int len) {
    MuxConnection con = c.connection;
    int action = MuxUtils.get_16(d, off, true);
    int table = d[off + 2] & 0xFF;
    int timeout = MuxUtils.get_32(d, off + 11, true);
    int tflags = MuxUtils.get_32(d, off + 15, true);
    int keyLen = MuxUtils.get_32(d, off + 19, true);
    String k = key(d, off + 23, keyLen);
    byte[] value = new byte[len - 23 - keyLen];
    System.arraycopy(d, off + 23 + keyLen, value, 0, value.length);
    boolean get = (action & ENT_GET) != 0;
    boolean sameTimer = (tflags & SAME_TIMER) != 0;
    Timer timer = (tflags & TIMACTIVE) != 0 ? new Timer(timeout, tflags) : null;
    TreeMap<String, Entry> t = table(table);
    Entry e = t.get(k);

    if ((action & ENT_CREATE) != 0) {
      if (e != null && (action & ENT_UPDATE) == 0) {
        reply(con, session, FC_EXISTS, entryReply(e, get));
        return;
      }
      byte[] body = entryReply(e, get);
      if (e == null) {
        e = new Entry(value, timer);
        t.put(k, e);
        event(table, k, e, CREATE_EVT);
      } else {
        e.value = value;
        e.timer = timer;
        event(table, k, e, UPDATE_EVT);
      }
      reply(con, session, 0, body);
      expireNow(table, k, e);
      return;
    }
    if (e == null) {
      reply(con, session, FC_NOTFOUND, new byte[0]);
      return;
    }
    if ((action & ENT_REMOVE) != 0) {
      reply(con, session, 0, entryReply(e, get));
      remove(table, k, REMOVE_EVT);
    } else if ((action & ENT_LOCK) != 0) {
      if (e.lockOwner != null) {
        reply(con, session, FC_LOCKAGAIN, new byte[0]);
      } else {
        e.lockOwner = c;
        reply(con, session, 0, entryReply(e, get));
      }
    } else if ((action & ENT_UNLOCK) != 0) {
      if (e.lockOwner != c) {
        reply(con, session, FC_NOLOCK, new byte[0]);
      } else {
        e.lockOwner = null;
        reply(con, session, 0, new byte[0]);
      }
    } else if ((action & (ENT_UPDATE | ENT_TIMER)) != 0) {
      if ((action & ENT_UPDATE) != 0)
        e.value = value;
      // A new timer replaces the old one; else a touch, or an update of a restart-on-update
      // timer, restarts it.
      if ((action & ENT_TIMER) != 0 && !sameTimer)
        e.timer = timer;
      else if (e.timer != null && ((action & ENT_UPDATE) == 0 || (e.timer.flags & NO_RESTART) == 0))
        e.timer.restart();
      reply(con, session, 0, entryReply(e, get));
      if ((action & ENT_UPDATE) != 0)
        event(table, k, e, UPDATE_EVT);
      expireNow(table, k, e);
    } else {
      reply(con, session, 0, entryReply(e, get));
    }
  }

  private void remove(int table, String k, int evt) {
    Entry e = table(table).remove(k);
    if (e != null)
      event(table, k, e, evt);
  }

  /** An entry with a zero-period destroy timer (null delay) is dropped at once, with no event. */
  private void expireNow(int table, String k, Entry e) {
    if (e.timer != null && e.timer.timeout == 0 && (e.timer.flags & (ABSOLUTE | DESTROY)) == DESTROY)
      table(table).remove(k);
  }

  /* ---- enumerations ---- */

  private void listNext(Client c, long session, int loadSize, int listId) {
    Snapshot s = c.lists.get(listId);
    if (s == null) {
      reply(c.connection, session, FC_NOLIST, new byte[0]);
      return;
    }
    int left = s.keys.size() - s.sent;
    int n = loadSize < 0 || loadSize > left ? left : loadSize;
    boolean values = (s.flags & LIST_GETVALUES) != 0;
    byte[][] keys = new byte[n][];
    int size = 8;
    for (int i = 0; i < n; i++) {
      keys[i] = bytes(s.keys.get(s.sent + i));
      size += 30 + keys[i].length + (values ? s.entries.get(s.sent + i).value.length : 0);
    }
    byte[] body = new byte[size];
    MuxUtils.put_32(body, 0, n, true);
    int pos = 8;
    for (int i = 0; i < n; i++) {
      Entry e = s.entries.get(s.sent + i);
      byte[] v = values ? e.value : new byte[0];
      writeTimer(body, pos + 4, e.timer);
      pos += 22;
      MuxUtils.put_32(body, pos, keys[i].length, true);
      MuxUtils.put_32(body, pos + 4, v.length, true);
      pos += 8;
      System.arraycopy(keys[i], 0, body, pos, keys[i].length);
      pos += keys[i].length;
      System.arraycopy(v, 0, body, pos, v.length);
      pos += v.length;
      if ((s.flags & LIST_REMOVE) != 0 && table(s.table).get(s.keys.get(s.sent + i)) == e)
        remove(s.table, s.keys.get(s.sent + i), REMOVE_EVT);
    }
    s.sent += n;
    if (s.sent == s.keys.size())
      c.lists.remove(listId);
    reply(c.connection, session, 0, body);
  }

  /* ---- listeners ---- */

  private void listen(Client c, long session, byte[] d, int off) {
    int id = MuxUtils.get_32(d, off, true);
    int count = MuxUtils.get_32(d, off + 4, true);
    Criterion[] crit = new Criterion[count];
    int pos = off + 8;
    for (int i = 0; i < count; i++) {
      crit[i] = new Criterion();
      crit[i].table = d[pos] & 0xFF;
      crit[i].events = MuxUtils.get_16(d, pos + 1, true);
      int keyLen = MuxUtils.get_32(d, pos + 3, true);
      crit[i].prefix = key(d, pos + 7, keyLen);
      pos += 7 + keyLen;
    }
    c.listeners.put(id, crit);
    reply(c.connection, session, 0, new byte[0]);
    boolean listed = false;
    for (Criterion cr : crit) {
      if ((cr.events & LIST_EVT) == 0)
        continue;
      listed = true;
      for (Map.Entry<String, Entry> me : matching(cr.table, cr.prefix).entrySet())
        sendEvent(c, id, cr, cr.table, me.getKey(), me.getValue(), LIST_EVT);
    }
    if (listed)
      sendEvent(c, id, crit[0], crit[0].table, "", null, LISTDONE_EVT);
  }

  /** Sends the event to every listener with a matching criterion, once per listener. */
  private void event(int table, String k, Entry e, int type) {
    for (Client c : clients.values()) {
      for (Map.Entry<Integer, Criterion[]> l : c.listeners.entrySet())
        for (Criterion cr : l.getValue())
          if (matches(cr, table, k, type)) {
            sendEvent(c, l.getKey(), cr, table, k, e, type);
            break;
          }
    }
  }

  private boolean heard(int table, String k, int type) {
    for (Client c : clients.values())
      for (Criterion[] crit : c.listeners.values())
        for (Criterion cr : crit)
          if (matches(cr, table, k, type))
            return true;
    return false;
  }

  private static boolean matches(Criterion cr, int table, String k, int type) {
    return cr.table == table && (cr.events & type) != 0 && k.startsWith(cr.prefix);
  }

  /** Event layout: type, timer area at +3, key length at +21, the key, then the value. */
  private void sendEvent(Client c, int listener, Criterion cr, int table, String k, Entry e, int type) {
    byte[] key = bytes(k);
    byte[] v = e == null || (cr.events & EVENT_NO_GET) != 0 ? new byte[0] : e.value;
    byte[] body = new byte[25 + key.length + v.length];
    MuxUtils.put_16(body, 0, type, true);
    if (e != null && type != TIMREMOVE_EVT && type != LASTTIMER_EVT)
      writeTimer(body, 3, e.timer);
    MuxUtils.put_32(body, 21, key.length, true);
    System.arraycopy(key, 0, body, 25, key.length);
    System.arraycopy(v, 0, body, 25 + key.length, v.length);
    send(c.connection, listener, table, LISTEN_MSG, body);
  }

  /* ---- timers ---- */

  private void runTimers() {
    while (true) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        return;
      }
      synchronized (this) {
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, TreeMap<String, Entry>> t : tables.entrySet()) {
          List<String> due = new ArrayList<>();
          for (Map.Entry<String, Entry> me : t.getValue().entrySet())
            if (me.getValue().timer != null && me.getValue().timer.next <= now)
              due.add(me.getKey());
          for (String k : due)
            fire(t.getKey(), k, t.getValue().get(k), now);
        }
        if (now >= nextBackup) {
          snapshot();
          nextBackup = now + backupPeriod * 1000L;
        }
      }
    }
  }

  /**
   * One event of a timer: a timer event while events are left, else the expiry, which removes the
   * entry (destroy) or leaves it without a timer. An expiry that keeps the entry and that no
   * listener hears waits one more period.
   */
  private void fire(int table, String k, Entry e, long now) {
    Timer t = e.timer;
    if (!t.endless())
      t.eventsLeft--;
    if (t.endless() || t.eventsLeft > 0) {
      t.next = now + t.timeout * 1000L;
      event(table, k, e, TIMER_EVT);
    } else if ((t.flags & DESTROY) != 0) {
      table(table).remove(k);
      event(table, k, e, TIMREMOVE_EVT);
    } else if (!heard(table, k, LASTTIMER_EVT)) {
      t.eventsLeft = 1;
      t.next = now + Math.max(1, t.timeout) * 1000L;
    } else {
      e.timer = null;
      event(table, k, e, LASTTIMER_EVT);
    }
  }

  /* ---- management ---- */

  private void manage(Client c, long session, int type, int value1, int value2) {
    MuxConnection con = c.connection;
    switch (type) {
    case 0: {
      // One buffer per stored entry.
      int entries = 0;
      long bytes = 0;
      for (TreeMap<String, Entry> t : tables.values())
        for (Map.Entry<String, Entry> me : t.entrySet()) {
          entries++;
          bytes += me.getKey().length() + me.getValue().value.length;
        }
      byte[] body = new byte[36];
      MuxUtils.put_32(body, 8, clients.size(), true);
      MuxUtils.put_32(body, 12, entries, true);
      MuxUtils.put_32(body, 16, entries, true);
      MuxUtils.put_64(body, 20, bytes, true);
      MuxUtils.put_32(body, 28, backupPeriod, true);
      MuxUtils.put_32(body, 32, traceLevel, true);
      reply(con, session, 0, body);
      break;
    }
    case MGMT_TRACE: {
      byte[] body = new byte[8];
      MuxUtils.put_32(body, 4, traceLevel, true);
      traceLevel = value2;
      reply(con, session, 0, body);
      break;
    }
    case MGMT_BACKUP: {
      byte[] body = new byte[4];
      MuxUtils.put_32(body, 0, backupPeriod, true);
      backupPeriod = value1;
      nextBackup = value1 > 0 ? System.currentTimeMillis() + value1 * 1000L : Long.MAX_VALUE;
      reply(con, session, 0, body);
      break;
    }
    case MGMT_SNAP:
      reply(con, session, snapshot() ? 0 : FC_FILEACCESS, new byte[0]);
      break;
    case MGMT_SHUTDOWN:
      reply(con, session, 0, new byte[0]);
      System.out.println("Shutdown asked by client " + c.id);
      System.exit(0);
      break;
    default:
      reply(con, session, FC_INVCMD, new byte[0]);
    }
  }

  /** Writes every table (id, then key and value of each entry) to cache-PORT.snap. */
  private boolean snapshot() {
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream("cache-" + port + ".snap"))) {
      for (Map.Entry<Integer, TreeMap<String, Entry>> t : tables.entrySet())
        for (Map.Entry<String, Entry> me : t.getValue().entrySet()) {
          out.writeByte(t.getKey());
          byte[] k = bytes(me.getKey());
          out.writeInt(k.length);
          out.write(k);
          out.writeInt(me.getValue().value.length);
          out.write(me.getValue().value);
        }
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
