/*
 * Checks the byte layout that FCCommandSerializer writes for requests and reads from replies and
 * events, without a server. Requests are serialized, and the header and bytes are then inspected
 * at fixed offsets. Replies are hand-built byte arrays passed to deserialize with a header from
 * reply. Its return value is the error code for the command, and the completion flag separates
 * found from not found. Multi-byte fields use MuxUtils with true as last argument, the same form
 * the serializer output is read with.
 */
package com.caltarex.fc.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FCRelativeTimer;
import com.caltarex.fc.cmd.CreateCommand;
import com.caltarex.fc.cmd.EnumCommand;
import com.caltarex.fc.cmd.GetCommand;
import com.caltarex.fc.cmd.LockCommand;
import com.caltarex.fc.cmd.RemoveCommand;
import com.caltarex.fc.cmd.UpdateCommand;
import com.caltarex.fc.cmd.custo.StateCommand;
import com.caltarex.fc.event.FCEntryExpireEvent;
import com.caltarex.fc.event.FCEntryListenerCriteria;
import com.caltarex.fc.event.FCEntryTimerEvent;
import com.caltarex.fc.impl.cmd.AddListenerCommand;
import com.caltarex.fc.impl.cmd.EnumNextCommand;
import com.caltarex.mux.MuxHeaderV0;
import com.caltarex.mux.util.MuxUtils;

import org.junit.Test;

public class FCCommandSerializerTest {

  /**
   * Builds a header marked CLIENT_REPLY that carries the given status code, which deserialize
   * reads before the body.
   */
  private static MuxHeaderV0 reply(int code) {
    MuxHeaderV0 h = new MuxHeaderV0();
    h.set(1, code, FCCommandSerializer.CLIENT_REPLY);
    return h;
  }

  /** Timer area: timeout, flags, seconds left, events left. */
  private static void timer(byte[] b, int pos, int timeout, int flags, int left, int events) {
    // Offsets within the area: timeout at pos, flags at pos+4, seconds left at pos+8, and 16-bit
    // events at pos+16; bytes pos+12 to pos+15 stay zero, so the area is 18 bytes long.
    MuxUtils.put_32(b, pos, timeout, true);
    MuxUtils.put_32(b, pos + 4, flags, true);
    MuxUtils.put_32(b, pos + 8, left, true);
    MuxUtils.put_16(b, pos + 16, events, true);
  }

  @Test
  public void createRequest() {
    MuxHeaderV0 h = new MuxHeaderV0();
    CreateCommand cmd = new CreateCommand(5, "key".getBytes(), "val".getBytes(),
        new FCRelativeTimer(3000, 2, true, false), false, GetCommand.GET_VALUE, null);
    // Serializing also fills the header: session 77, channel 3 for a create, and CLIENT_CMD flags.
    byte[] b = FCCommandSerializer.serialize(77, h, cmd);
    assertEquals(77, h.getSessionId());
    assertEquals(3, h.getChannelId());
    assertEquals(FCCommandSerializer.CLIENT_CMD, h.getFlags());
    // The 29 bytes are 23 fixed bytes plus the 3-byte key and the 3-byte value, which sit back to
    // back from offset 23; the table id 5 is the single byte at offset 2.
    assertEquals(29, b.length);
    assertEquals(1 | 8 | 16, MuxUtils.get_16(b, 0, true));
    assertEquals(5, b[2]);
    // The 3000 ms timer goes out as 3 seconds in both the timeout at 11 and the seconds left at
    // 19, and the iteration count 2 fills the low bits of the flags at 15.
    assertEquals(3, MuxUtils.get_32(b, 11, true));
    assertEquals(0x10000 | 0x40000 | 0x80000 | 2, MuxUtils.get_32(b, 15, true));
    assertEquals(3, MuxUtils.get_32(b, 19, true));
    assertEquals("keyval", new String(b, 23, 6));
  }

  @Test
  public void updateKeepingTimerSendsTheMarker() {
    UpdateCommand cmd = new UpdateCommand(1, "k".getBytes(), "v".getBytes(),
        new FCRelativeTimer(1000, 1, true, true), UpdateCommand.UPDATE_VALUE | UpdateCommand.RESTART_TIMER, null);
    byte[] b = FCCommandSerializer.serialize(1, new MuxHeaderV0(), cmd);
    // Keeping the timer is sent as timeout 0 and the single flag 0x100000 instead of the timer's
    // own values.
    assertEquals(4 | 8, MuxUtils.get_16(b, 0, true));
    assertEquals(0, MuxUtils.get_32(b, 11, true));
    assertEquals(0x100000, MuxUtils.get_32(b, 15, true));
  }

  @Test
  public void listenerRequest() {
    FCEntryListenerCriteria c = new FCEntryListenerCriteria(2, "ab".getBytes(), 0x01 | 0x08 | 0x80, FCEntryListenerCriteria.GET_NONE);
    FCEntryListenerCriteria all = new FCEntryListenerCriteria(3, null, 0x20, FCEntryListenerCriteria.GET_VALUE);
    MuxHeaderV0 h = new MuxHeaderV0();
    byte[] b = FCCommandSerializer.serialize(1, h, new AddListenerCommand(9, new FCEntryListenerCriteria[] { c, all }));
    assertEquals(7, h.getChannelId());
    // The 8 bytes are listener id 9 and criteria count 2; they are followed by 7 fixed bytes plus
    // key "ab" for the first criterion and 7 bytes for the keyless second.
    assertEquals(8 + 9 + 7, b.length);
    assertEquals(9, MuxUtils.get_32(b, 0, true));
    assertEquals(2, MuxUtils.get_32(b, 4, true));
    assertEquals(2, b[8]);
    // The requested mask and value mode are translated: 0x01|0x08|0x80 with GET_NONE becomes
    // 0x01|0x04|0x20|0x40|0x80 on the wire, and 0x20 with GET_VALUE becomes 0x200.
    assertEquals(0x01 | 0x04 | 0x20 | 0x40 | 0x80, MuxUtils.get_16(b, 9, true));
    assertEquals("ab", new String(b, 15, 2));
    assertEquals(3, b[17]);
    assertEquals(0x200, MuxUtils.get_16(b, 18, true));
    // The 32-bit field after the second criterion's flags is 0 because it has no key.
    assertEquals(0, MuxUtils.get_32(b, 20, true));
  }

  @Test
  public void getReplyWithTimerAndValue() {
    GetCommand cmd = new GetCommand(1, "k".getBytes(), GetCommand.GET_ALL, null);
    // Reply layout: a found byte at 0, the timer area from 1, and the value from 19 to the end.
    byte[] b = new byte[24];
    b[0] = 1;
    // Times of 10 s and 4 s come back as 10000 and 4000 ms, and 0xFFFF in the low flag bits reads
    // as -1 iterations.
    timer(b, 1, 10, 0x10000 | 0x40000 | 0xFFFF, 4, 0);
    System.arraycopy("hello".getBytes(), 0, b, 19, 5);
    assertEquals(0, FCCommandSerializer.deserialize(cmd, reply(0), b, 0, b.length));
    assertTrue(cmd.hasCompleted());
    assertEquals("hello", new String(cmd.getValue()));
    FCRelativeTimer t = (FCRelativeTimer) cmd.getFCTimer();
    assertEquals(10000, t.getPeriod());
    assertEquals(-1, t.getIterations());
    assertEquals(4000, t.getTimeToNextEvent());
    assertTrue(t.destroyOnExpire());
  }

  @Test
  public void replyCodes() {
    GetCommand get = new GetCommand(1, "k".getBytes(), 1, null);
    // Not found returns 0 and leaves the command incomplete, while the table id and read-only
    // codes map to error codes 3 and 6.
    assertEquals(0, FCCommandSerializer.deserialize(get, reply(FCCommandSerializer.FC_NOTFOUND), new byte[0], 0, 0));
    assertFalse(get.hasCompleted());
    assertEquals(3, FCCommandSerializer.deserialize(get, reply(FCCommandSerializer.FC_TABLEID), new byte[0], 0, 0));
    assertEquals(6, FCCommandSerializer.deserialize(get, reply(FCCommandSerializer.FC_RDONLY), new byte[0], 0, 0));

    LockCommand lock = new LockCommand(1, "k".getBytes(), 0, 0, null);
    // For a lock, LOCKAGAIN is a plain failed result, not an error; the same code on a remove
    // further down returns -9.
    assertEquals(0, FCCommandSerializer.deserialize(lock, reply(FCCommandSerializer.FC_LOCKAGAIN), new byte[0], 0, 0));
    assertFalse(lock.hasCompleted());

    CreateCommand exists = new CreateCommand(1, "k".getBytes(), null, null, false, null);
    // A create on an existing key returns 0 without completing; a forced create completes only
    // when its reply byte is 0.
    assertEquals(0, FCCommandSerializer.deserialize(exists, reply(FCCommandSerializer.FC_EXISTS), new byte[] { 1 }, 0, 1));
    assertFalse(exists.hasCompleted());
    CreateCommand forced = new CreateCommand(1, "k".getBytes(), null, null, true, null);
    FCCommandSerializer.deserialize(forced, reply(0), new byte[] { 1 }, 0, 1);
    assertFalse(forced.hasCompleted());
    FCCommandSerializer.deserialize(forced, reply(0), new byte[] { 0 }, 0, 1);
    assertTrue(forced.hasCompleted());

    RemoveCommand remove = new RemoveCommand(1, "k".getBytes(), null);
    assertEquals(-9, FCCommandSerializer.deserialize(remove, reply(FCCommandSerializer.FC_LOCKAGAIN), new byte[0], 0, 0));
  }

  @Test
  public void enumerationPage() {
    EnumCommand cmd = new EnumCommand(1, null, EnumCommand.GET_VALUE, -1, null);
    EnumCommandListImpl list = new EnumCommandListImpl(cmd, 4, null);
    list.setSize(2);
    // The 8-byte page header holds the entry count at 0; each entry has 30 fixed bytes with the
    // key length at +22 and the value length at +26, then key and value, so 2-byte keys and 3-byte
    // values advance 35 bytes per entry.
    byte[] b = new byte[8 + 2 * 30 + 2 + 3 + 2 + 3];
    MuxUtils.put_32(b, 0, 2, true);
    int pos = 8;
    for (String kv : new String[] { "k1:abc", "k2:def" }) {
      MuxUtils.put_32(b, pos + 22, 2, true);
      MuxUtils.put_32(b, pos + 26, 3, true);
      System.arraycopy(kv.replace(":", "").getBytes(), 0, b, pos + 30, 5);
      pos += 35;
    }
    assertEquals(0, FCCommandSerializer.deserialize(new EnumNextCommand(cmd, list), reply(0), b, 0, b.length));
    assertEquals(2, list.loaded());
    assertEquals("k2", new String(list.getKey(1)));
    assertEquals("def", new String(list.getValue(1)));
    // An all-zero timer area in an entry yields no timer.
    assertNull(list.getFCTimer(0));
  }

  @Test
  public void stateReply() {
    StateCommand cmd = new StateCommand(1, null);
    // State fields sit at fixed offsets: clients at 8, entries at 12, a 64-bit byte count at 20,
    // and trace level at 32.
    byte[] b = new byte[36];
    MuxUtils.put_32(b, 8, 3, true);
    MuxUtils.put_32(b, 12, 40, true);
    // 5000000000 is beyond int range, so this checks that a full 64-bit value is read.
    MuxUtils.put_64(b, 20, 5000000000L, true);
    MuxUtils.put_32(b, 32, 6, true);
    FCCommandSerializer.deserialize(cmd, reply(0), b, 0, b.length);
    assertEquals(3, cmd.getState().getClients());
    assertEquals(40, cmd.getState().getEntries());
    assertEquals(5000000000L, cmd.getState().getBytes());
    assertEquals(6, cmd.getState().getTraceLevel());
  }

  @Test
  public void eventsAndAddresses() {
    FastCacheImpl fc = new FastCacheImpl("test", new FCAddress("h", 1), null, null);
    byte[] b = new byte[25 + 1 + 2];
    // Event layout: 16-bit type at 0, a null-value marker at 2, the timer area from 3, key length
    // at 21, a key from 25, then the value up to the given length.
    MuxUtils.put_16(b, 0, FCCommandSerializer.FC_TIMER_EVT, true);
    timer(b, 3, 5, 0x10000 | 3, 2, 2);
    MuxUtils.put_32(b, 21, 1, true);
    b[25] = 'k';
    b[26] = 'v';
    b[27] = 'w';
    // The table id comes from the argument 7, and the 1-byte key "k" leaves "vw" as the value.
    FCEntryTimerEvent t = (FCEntryTimerEvent) FCCommandSerializer.parseEvent(fc, 7, b, 0, b.length);
    assertEquals(7, t.getTableId());
    assertEquals("vw", new String(t.getValue()));
    assertEquals(5000, t.getFCTimer().getTimeToNextEvent());
    assertEquals(2, t.getFCTimer().getEventsLeft());

    MuxUtils.put_16(b, 0, FCCommandSerializer.FC_TIMREMOVE_EVT, true);
    // With the length cut to 26 the value is empty; a timer removal is a TYPE_DESTROY expiry whose
    // events left read 0, although the area holds 2.
    FCEntryExpireEvent e = (FCEntryExpireEvent) FCCommandSerializer.parseEvent(fc, 7, b, 0, 26);
    assertEquals(FCEntryExpireEvent.TYPE_DESTROY, e.getType());
    assertEquals(0, e.getValue().length);
    assertEquals(0, e.getFCTimer().getEventsLeft());
    MuxUtils.put_16(b, 0, FCCommandSerializer.FC_CREATE_EVT, true);
    assertEquals(0, FCCommandSerializer.parseEvent(fc, 7, b, 0, 26).getValue().length);
    // A nonzero marker byte turns the empty value into null.
    b[2] = 1;
    assertNull(FCCommandSerializer.parseEvent(fc, 7, b, 0, 26).getValue());

    byte[] a = new byte[2 + 11 + 2];
    // Addressing message: a 16-bit length, then "host:port" text; the second address is null when
    // none follows, and port 123456 is kept as is.
    MuxUtils.put_16(a, 0, 11, true);
    System.arraycopy("host:123456".getBytes(), 0, a, 2, 11);
    FCAddress[] addr = FCCommandSerializer.parseAddressingMessage(a, 0, a.length);
    assertEquals(new FCAddress("host", 123456), addr[0]);
    assertNull(addr[1]);
  }
}
