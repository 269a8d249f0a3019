/*
 * Turns cache commands into binary request payloads, and turns server replies and pushed messages
 * back into results. serialize fills the mux header with the control value, an opcode (or a client
 * id) and a message flag, then builds a big-endian payload for each command type. deserialize
 * takes the status code from the reply header's channel id, fills the command's result and
 * completed flag, and returns 0 or an error code. parseEvent and parseAddressingMessage decode
 * pushed listener events and addressing messages. The shared state is the static flags name table
 * and the sameTimer marker; enumeration commands are linked by the list id of the
 * EnumCommandListImpl in their context.
 */
package com.caltarex.fc.impl;

import alcatel.tess.hometop.gateways.utils.IntHashtable;

import com.caltarex.fc.FCAbsoluteTimer;
import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FCRelativeTimer;
import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FCUtils;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.cmd.ClearCommand;
import com.caltarex.fc.cmd.CreateCommand;
import com.caltarex.fc.cmd.EnumCommand;
import com.caltarex.fc.cmd.GetCommand;
import com.caltarex.fc.cmd.LockCommand;
import com.caltarex.fc.cmd.RemoveCommand;
import com.caltarex.fc.cmd.SizeCommand;
import com.caltarex.fc.cmd.TouchCommand;
import com.caltarex.fc.cmd.UnLockCommand;
import com.caltarex.fc.cmd.UpdateCommand;
import com.caltarex.fc.cmd.custo.BackupCommand;
import com.caltarex.fc.cmd.custo.CertCommand;
import com.caltarex.fc.cmd.custo.ShutdownCommand;
import com.caltarex.fc.cmd.custo.SnapCommand;
import com.caltarex.fc.cmd.custo.StateCommand;
import com.caltarex.fc.cmd.custo.TraceCommand;
import com.caltarex.fc.event.FCEntryChangeEvent;
import com.caltarex.fc.event.FCEntryCreateEvent;
import com.caltarex.fc.event.FCEntryEvent;
import com.caltarex.fc.event.FCEntryExpireEvent;
import com.caltarex.fc.event.FCEntryListDoneEvent;
import com.caltarex.fc.event.FCEntryListEvent;
import com.caltarex.fc.event.FCEntryListenerCriteria;
import com.caltarex.fc.event.FCEntryRemoveEvent;
import com.caltarex.fc.event.FCEntryTimerEvent;
import com.caltarex.fc.event.FCEntryUpdateEvent;
import com.caltarex.fc.impl.cmd.AddListenerCommand;
import com.caltarex.fc.impl.cmd.EnumNextCommand;
import com.caltarex.fc.impl.cmd.EnumStartCommand;
import com.caltarex.fc.impl.cmd.EnumStopCommand;
import com.caltarex.fc.impl.cmd.HelloCommand;
import com.caltarex.fc.impl.cmd.RemoveListenerCommand;
import com.caltarex.mux.MuxHeaderV0;
import com.caltarex.mux.util.MuxUtils;

import java.io.UnsupportedEncodingException;

public class FCCommandSerializer {
  
  /**
   * Every member is static, so the private constructor only blocks instantiation.
   */
  private FCCommandSerializer() {}
  
  /**
   * Status codes that arrive in a reply header's channel id: 0 is success and the rest are
   * negative. deserialize passes all of them to getFCException except 0, which returns 0.
   */
  public static final int FC_OK = 0;
  public static final int FC_UNKCMD = -1;
  public static final int FC_INVCMD = -2; 
  public static final int FC_TABLEID = -3;
  public static final int FC_NOKEY = -4;
  public static final int FC_RDONLY = -5;
  public static final int FC_EXISTS = -6;
  public static final int FC_NOTFOUND = -7;
  public static final int FC_AUTOCLEAR = -8;
  public static final int FC_LOCKAGAIN = -9;
  public static final int FC_NOLOCK = -10;
  public static final int FC_NOLIST = -11;
  public static final int FC_UNEXPECTED = -12;
  public static final int FC_INVTIMER = -13;
  public static final int FC_SNAPSHOT = -14;
  public static final int FC_NOHELLO = -15;
  public static final int FC_HELLOAGAIN = -16;
  public static final int FC_APIVERSION = -17;
  public static final int FC_UNKCLID = -18;
  public static final int FC_CLIDAGAIN = -19;
  public static final int FC_REQMASTER = -20;
  public static final int FC_REQSLAVE = -21;
  public static final int FC_NOLISTEN = -22;
  public static final int FC_ACTLISTEN = -23;
  public static final int FC_SOCKERR = -24;
  public static final int FC_FILEACCESS = -25;
  public static final int FC_NOPATTERN = -26;
  public static final int FC_PARAM = -27;
  public static final int FC_LISTENER = -28;
  public static final int FC_ADDRESS = -29;
  
  /**
   * Message flag values, passed as the third argument of header.set; the trailing comments give
   * their ASCII letters.
   */
  public static final int CLIENT_CMD = 0x50; // 'P'
  public static final int CLIENT_REPLY = 0x51; // 'Q'
  public final static int SYNC_CMD = 0x52; // 'R'
  public final static int SYNC_REPLY = 0x53; // 'S' 
  public static final int LISTEN_MSG = 0x54; // 'T'
  public static final int CONTROL_MSG = 0x55; // 'U'
  

  /**
   * Opcodes passed as the second argument of header.set. FC_SETENTRY carries single-entry
   * operations, FC_LISTINIT starts size, clear and enumeration requests, and FC_MANAGE carries
   * management messages.
   */
  static final int FC_SYNC = 0;
  static final int FC_ALIVE = 1;
  static final int FC_HELLO = 2;
  static final int FC_SETENTRY = 3;
  static final int FC_LISTINIT = 4;
  static final int FC_LISTENT = 5;
  static final int FC_LISTDONE = 6;
  static final int FC_LISTEN = 7;
  static final int FC_LISTENCANCEL = 8;
  static final int FC_MANAGE = 9;
  static final int FC_CERTIFICATE = 10;
  
  /**
   * Bits for the first 16-bit field of a list request. LIST_NONE alone, as used by SizeCommand,
   * asks only for a count; LIST_REMOVE alone is used by ClearCommand.
   */
  static final int LIST_NONE  = 0;
  static final int LIST_GETKEYS = 1;
  static final int LIST_GETVALUES = 2;
  static final int LIST_REMOVE = 4;

  /**
   * Bits for the first 16-bit field of a set-entry request, combined with OR; for example a forced
   * create that returns the value sends 1|4|8|16 = 29.
   */
  static final int ENT_NONE = 0;
  static final int ENT_CREATE = 1;
  static final int ENT_REMOVE = 2;
  static final int ENT_UPDATE = 4;
  static final int ENT_TIMER = 8;
  static final int ENT_GET = 16;
  static final int ENT_LOCK = 32;
  static final int ENT_UNLOCK = 64;
  
  /**
   * Values for the 16-bit type field of a management message; StateCommand sends MGMT_NONE as a
   * plain status query.
   */
  static final int MGMT_NONE = 0;
  static final int MGMT_SNAP = 1;
  static final int MGMT_TRACE = 2;
  static final int MGMT_BACKUP = 4;
  static final int MGMT_SHUTDOWN = 8;
  static final int MGMT_DUMPMEM = 16;


  /**
   * Display names for four message flags; SYNC_CMD and SYNC_REPLY have no entry. The local int
   * variables named flags in serialize shadow this table.
   */
  public static final IntHashtable flags = new IntHashtable();

  static {
    flags.put(CLIENT_CMD, "REQUEST");
    flags.put(CLIENT_REPLY, "RESPONSE");
    flags.put(CONTROL_MSG, "CONTROL-MSG");
    flags.put(LISTEN_MSG, "LISTEN-EVT");
  }

  /**
   * Bits of a timer's 32-bit flag word: the low 16 bits (FC_TIMCOUNT_MASK) hold an event count and
   * the higher bits hold options.
   */
  private final static int FC_TIMACTIVE    = 0x00010000;
  private final static int FC_ABSOLUTE     = 0x00020000;
  private final static int FC_DESTROY      = 0x00040000;
  private final static int FC_NO_RESTART   = 0x00080000;
  private final static int FC_SAME_TIMER   = 0x00100000;
  private final static int FC_TIMCOUNT_MASK = 0X0000FFFF;

  /**
   * Server event codes. getEventFlags builds listen masks from them, parseEvent switches on them,
   * and EVENT_NO_GET is added only to a listen request's mask.
   */
  public final static int FC_CREATE_EVT = 0x01;
  public final static int FC_UPDATE_EVT = 0x02;
  public final static int FC_REMOVE_EVT = 0x04;
  public final static int FC_TIMER_EVT = 0x10;
  public final static int FC_LIST_EVT = 0x20;
  public final static int EVENT_NO_GET = 0x80;
  
  public final static int FC_LISTDONE_EVT = 0x40;
  public final static int FC_PREUPDATE_EVT = 0x100;
  public final static int FC_TIMREMOVE_EVT = 0x200;
  public final static int FC_LASTTIMER_EVT = 0x400;

  // Marker timer: asks the server to keep the entry's current timer.
  private final static FCTimer sameTimer = new FCAbsoluteTimer(1L, true);

  /**
   * Sets the header and returns the payload for one command; for a type not listed here it returns
   * null and leaves the header untouched. Example: a GetCommand whose action holds GET_VALUE sets
   * (control, FC_SETENTRY, CLIENT_CMD) and returns a set-entry request with flags ENT_GET and no
   * timer or value.
   */
  public static byte [] serialize(long control, MuxHeaderV0 header, FCCommand cmd) {
    switch (cmd.getType()) {
      case GetCommand.TYPE_GET: {
        header.set(control, FC_SETENTRY, CLIENT_CMD);
        int flags = ENT_NONE;
        if (doGetValue(cmd.getAction()))
          flags |= ENT_GET;
        return getSetEntryReq(cmd.getTableId(), flags, null, cmd.getKey(), null);
      }
      case SizeCommand.TYPE_SIZE: {
        header.set(control, FC_LISTINIT, CLIENT_CMD);
        return getListReq(cmd.getTableId(), LIST_NONE, cmd.getKey());
      }
      case TouchCommand.TYPE_TOUCH: {
        header.set(control, FC_SETENTRY, CLIENT_CMD);
        int flags = ENT_TIMER;
        if (doGetValue(cmd.getAction()))
          flags |= ENT_GET;
        // ENT_TIMER with sameTimer makes writeFCTimer write the FC_SAME_TIMER marker instead of a
        // new timer.
        return getSetEntryReq(cmd.getTableId(), flags, sameTimer, cmd.getKey(), null);
      }
      case RemoveCommand.TYPE_REMOVE: {
        header.set(control, FC_SETENTRY, CLIENT_CMD);
        int flags = ENT_REMOVE;
        if (doGetValue(cmd.getAction()))
          flags |= ENT_GET;
        return getSetEntryReq(cmd.getTableId(), flags, null, cmd.getKey(), null);
      }
      case ClearCommand.TYPE_CLEAR: {
        header.set(control, FC_LISTINIT, CLIENT_CMD);
        return getListReq(cmd.getTableId(), LIST_REMOVE, cmd.getKey());
      }
      case CreateCommand.TYPE_CREATE: {
        header.set(control, FC_SETENTRY, CLIENT_CMD);
        CreateCommand ccmd = (CreateCommand) cmd;
        // A create always carries ENT_TIMER, even when getNewFCTimer returns null, in which case
        // an all-zero timer is written. doForce adds ENT_UPDATE, and deserialize reads the reply
        // differently for forced creates.
        int flags = ENT_CREATE | ENT_TIMER;
        if (ccmd.doForce())
          flags |= ENT_UPDATE;
        if (doGetValue(cmd.getAction()))
          flags |= ENT_GET;
        return getSetEntryReq(cmd.getTableId(), flags, ccmd.getNewFCTimer(),
            cmd.getKey(), ccmd.getNewValue());
      }
      case UpdateCommand.TYPE_UPDATE: {
        header.set(control, FC_SETENTRY, CLIENT_CMD);
        UpdateCommand ucmd = (UpdateCommand) cmd;
        int flags = ENT_NONE;
        // Here the action is a bit set: UPDATE_VALUE, UPDATE_TIMER, RESTART_TIMER and the
        // GET_VALUE bit each add their own flag.
        int update = cmd.getAction();
        if ((update & UpdateCommand.UPDATE_VALUE) != 0)
          flags |= ENT_UPDATE;
        if ((update & UpdateCommand.UPDATE_TIMER) != 0)
          flags |= ENT_TIMER;
        if (doGetValue(update))
          flags |= ENT_GET;
        FCTimer timer = ucmd.getNewFCTimer();
        // RESTART_TIMER overrides any new timer with the keep-current marker and forces
        // ENT_TIMER, even when UPDATE_TIMER is clear.
        if ((update & UpdateCommand.RESTART_TIMER) != 0) {
          timer = sameTimer;
          flags |= ENT_TIMER;          
        }
        return getSetEntryReq(cmd.getTableId(), flags, timer, cmd.getKey(),
            ucmd.getNewValue());
      }
      case LockCommand.TYPE_LOCK: { // get and lock
        header.set(control, FC_SETENTRY, CLIENT_CMD);
        int flags = ENT_LOCK;
        if (doGetValue(cmd.getAction()))
          flags |= ENT_GET;
        return getSetEntryReq(cmd.getTableId(), flags, null, cmd.getKey(), null);
      }
      case UnLockCommand.TYPE_UNLOCK: {
        header.set(control, FC_SETENTRY, CLIENT_CMD);
        // Unlock never asks for the value, whatever the action holds.
        int flags = ENT_UNLOCK;
        return getSetEntryReq(cmd.getTableId(), flags, null, cmd.getKey(), null);
      }
      case EnumStartCommand.TYPE_ENUM_START: {
        // Start, next and stop share this context. Its id is sent as the list operation id, so a
        // later next or stop reaches the same server-side list.
        EnumCommandListImpl impl = (EnumCommandListImpl) cmd.getContext();
        header.set(control, FC_LISTINIT, CLIENT_CMD);
        int flags = LIST_GETKEYS;
        // GET_VALUE asks for values as well as keys; REMOVE removes the entries as they are
        // listed.
        if ((cmd.getAction() & EnumCommand.GET_VALUE) != 0)
          flags |= LIST_GETVALUES;
        if ((cmd.getAction() & EnumCommand.REMOVE) != 0)
          flags |= LIST_REMOVE;
        return getListReq(impl.getId(), cmd.getTableId(), flags, cmd.getKey());
      }
      case EnumStopCommand.TYPE_ENUM_STOP: {
        EnumCommandListImpl impl = (EnumCommandListImpl) cmd.getContext();
        // A stop payload is just the 4-byte list id.
        byte [] req = new byte[4];
        MuxUtils.put_32(req, 0, impl.getId(), true);
        header.set(control, FC_LISTDONE, CLIENT_CMD);
        return req;
      }
      case EnumNextCommand.TYPE_ENUM_NEXT: {
        EnumCommandListImpl impl = (EnumCommandListImpl) cmd.getContext();
        EnumNextCommand ecmd = (EnumNextCommand) cmd;
        // A next payload is 8 bytes: the number of entries to load at 0 and the list id at 4.
        byte [] req = new byte[8];
        MuxUtils.put_32(req, 0, ecmd.getLoadSize(), true);
        MuxUtils.put_32(req, 4, impl.getId(), true);
        header.set(control, FC_LISTENT, CLIENT_CMD);
        return req;
      }
      case HelloCommand.TYPE_HELLO: {
        HelloCommand hcmd = (HelloCommand) cmd;
        // The payload is a 16-bit big-endian name length followed by the name bytes from the
        // platform default charset; a 5-byte name gives a 7-byte buffer starting 0, 5.
        byte [] clientName = hcmd.getClientName().getBytes();
        byte [] buf = new byte[clientName.length + 2];
        buf[0] = (byte)(clientName.length >> 8);
        buf[1] = (byte)(clientName.length);
        System.arraycopy(clientName, 0, buf, 2, clientName.length);
        // For hello, the header's channel slot carries the client id instead of an opcode, and the
        // message is sent as CONTROL_MSG.
        header.set(control, hcmd.getClientId(), CONTROL_MSG);
        return buf;
      }
      case ShutdownCommand.TYPE_SHUTDOWN: {
        header.set(control, FC_MANAGE, CLIENT_CMD);
        // Shutdown, snap and state differ only in the management type; their value fields are
        // zero.
        return getManageMsg(0, MGMT_SHUTDOWN, 0, 0);
      }
      case SnapCommand.TYPE_SNAP: {
        header.set(control, FC_MANAGE, CLIENT_CMD);
        return getManageMsg(0, MGMT_SNAP, 0, 0);
      }
      case StateCommand.TYPE_STATE: {
        header.set(control, FC_MANAGE, CLIENT_CMD);
        return getManageMsg(0, MGMT_NONE, 0, 0);
      }
      case TraceCommand.TYPE_TRACE: {
        TraceCommand tcmd = (TraceCommand) cmd;
        header.set(control, FC_MANAGE, CLIENT_CMD);
        // The new trace level goes in the second value field; backup below puts its period in the
        // first.
        return getManageMsg(0, MGMT_TRACE, 0, tcmd.getNewLevel());
      }
      case CertCommand.TYPE_CERT: {
        CertCommand ccmd = (CertCommand) cmd;
        header.set(control, FC_CERTIFICATE, CLIENT_CMD);
        // The certificate bytes are the whole payload, sent as returned with no length prefix.
        return ccmd.getCertificate();
      }
      case BackupCommand.TYPE_BACKUP: {
        BackupCommand bcmd = (BackupCommand) cmd;
        header.set(control, FC_MANAGE, CLIENT_CMD);
        return getManageMsg(0, MGMT_BACKUP, bcmd.getNewPeriod(), 0);
      }
      case AddListenerCommand.TYPE_ADD_LISTENER: {
        AddListenerCommand acmd = (AddListenerCommand) cmd;
        header.set(control, FC_LISTEN, CLIENT_CMD);
        // Layout: a 4-byte action, a 4-byte criteria count, and then for each criterion a table-id
        // byte, 16-bit event flags, a 4-byte key length and the key. That is 7 fixed bytes per
        // criterion; two criteria with 3-byte and null keys take 8 + 3 + 14 = 25 bytes.
        FCEntryListenerCriteria [] lstnCritList = 
          (FCEntryListenerCriteria []) cmd.getContext();
        int bufSize = 0;
        for (int i = 0; i < lstnCritList.length; i++) {
          byte [] key = lstnCritList[i].getKey();
          if (key != null)
            bufSize += key.length;
        }
        byte [] buf = new byte[8 + bufSize + lstnCritList.length*(7)];
        int pos = 0;
        MuxUtils.put_32(buf, pos, acmd.getAction(), true);
        pos += 4;
        MuxUtils.put_32(buf, pos, lstnCritList.length, true);
        pos += 4;
        for (int i = 0; i < lstnCritList.length; i++) {
          // Only the low byte of the table id is written.
          buf[pos] = (byte)lstnCritList[i].getTableId();
          int listenEvents = getEventFlags(lstnCritList[i].getEvents());
          // Look if we want values in the returned events..
          if (lstnCritList[i].doGetValue() == false)
            listenEvents |= EVENT_NO_GET;
          byte [] key = lstnCritList[i].getKey();
          if (key == null) 
            key = FCUtils.BLANK;
          pos += 1;
          MuxUtils.put_16(buf, pos, listenEvents, true);
          pos += 2;
          MuxUtils.put_32(buf, pos, key.length, true);
          pos += 4;
          System.arraycopy(key, 0, buf, pos, key.length);
          pos += key.length;
        }
        return buf;
      }
      case RemoveListenerCommand.TYPE_REMOVE_LISTENER: {
        header.set(control, FC_LISTENCANCEL, CLIENT_CMD);
        byte [] buf = new byte[4];
        // The payload is the command's action value as a single 4-byte field.
        MuxUtils.put_32(buf, 0, cmd.getAction(), true);
        return buf;
      }
      default: 
        return null;
    }
  }
  
  /**
   * Reads the reply to a command serialized above, with the status taken from the header's channel
   * id. Expected refusals (not found, exists, lock held, no lock) set completed to false and reset
   * the code to 0, so the method returns 0. Example: a GET answered with FC_NOTFOUND (-7) returns
   * 0 with completed false, while FC_TABLEID (-3) returns FCException.EXC_INVALID_TABLE.
   */
  public static int deserialize(FCCommand command, MuxHeaderV0 header, byte[] data, int offset, int dataLen) {
    int code = header.getChannelId();
    switch (command.getType()) {
    case GetCommand.TYPE_GET:
      if (code == 0) {
        // completed is true only when the reply's first payload byte shows that an entry was
        // found.
        command.setCompleted(readSetEntryResp((GetCommand)command, data, offset, dataLen));
      } else {
        command.setCompleted(false);
        if (code == FC_NOTFOUND)
          code = 0;
      }
      break;
    case SizeCommand.TYPE_SIZE: {
      if (code == 0) {
        ((SizeCommand) command).setSize(MuxUtils.get_32(data, offset, true));
        command.setCompleted(true);
      } else {
        command.setCompleted(false);
      }
      break;
    }
    case TouchCommand.TYPE_TOUCH:
    case RemoveCommand.TYPE_REMOVE:
      if (code == 0) {
        // Touch and remove replies share the set-entry response layout. A failure code other than
        // FC_NOTFOUND leaves completed as it was and is returned as an error.
        command.setCompleted(readSetEntryResp((GetCommand)command, data, offset, dataLen));
      } else if (code == FC_NOTFOUND) {
        command.setCompleted(false);
        code = 0;
      }
      break;
    case ClearCommand.TYPE_CLEAR: {
      if (code == 0) {
        ((ClearCommand) command).setSize(MuxUtils.get_32(data, offset, true));
        command.setCompleted(true);
      } else {
        command.setCompleted(false);
      }
      break;
    }
    case CreateCommand.TYPE_CREATE: {
      CreateCommand ccmd = (CreateCommand) command;
      // For a forced create, completed is true only when the reply's first byte is 0, meaning no
      // previous entry was returned. A plain create answered with FC_EXISTS loads the existing
      // entry into the command, sets completed to false and returns 0.
      if (ccmd.doForce()) {
        if (code == 0)
          command.setCompleted(! readSetEntryResp(ccmd, data, offset, dataLen));
        else
          command.setCompleted(false);
      } else {
        if (code == FC_EXISTS) {
          readSetEntryResp(ccmd, data, offset, dataLen);
          command.setCompleted(false);
          code = 0;
        } else if (code == 0) {
          command.setCompleted(true);
        } else {
          command.setCompleted(false);
        }
      }
      break;
    }
    case UpdateCommand.TYPE_UPDATE:
      if (code == 0) {
        // The found flag from readSetEntryResp is ignored; code 0 alone marks an update completed.
        readSetEntryResp((GetCommand)command, data, offset, dataLen);
        command.setCompleted(true);
      } else if (code == FC_NOTFOUND) {
        command.setCompleted(false);
        code = 0;
      } else {
        command.setCompleted(false);
      }
      break;
    case LockCommand.TYPE_LOCK: // get and lock
      if (code == 0) {
        readSetEntryResp((GetCommand)command, data, offset, dataLen);
        command.setCompleted(true);
      } else if (code == FC_LOCKAGAIN) {
        command.setCompleted(false);
        code = 0;
      } else {
        command.setCompleted(false);
      }
      break;
    case UnLockCommand.TYPE_UNLOCK:
      if (code == 0) {
        command.setCompleted(true);
      } else if (code == FC_NOLOCK) {
        command.setCompleted(false);
        code = 0;
      } else {
        command.setCompleted(false);
      }
      break;
    case EnumStartCommand.TYPE_ENUM_START: {
      if (code == 0) {
        EnumCommandListImpl list = (EnumCommandListImpl)command.getContext();
        // The first 4 bytes give the size of the enumeration, which is stored on the shared list.
        list.setSize(MuxUtils.get_32(data, offset, true));
        command.setCompleted(true);
      } else {
        command.setCompleted(false);
      }
      break;
    }
    case EnumStopCommand.TYPE_ENUM_STOP:
      // A stop reply always counts as success, whatever its code.
      code = 0;
      command.setCompleted(true);
      break;
    case EnumNextCommand.TYPE_ENUM_NEXT: {
      // The reply starts with the record count, followed by 4 more bytes that are skipped. Each
      // record has 4 skipped bytes, an 18-byte timer block, a 4-byte key length, a 4-byte value
      // length, the key and the value. A one-record reply with a 3-byte key and a 5-byte value
      // spans 8 + 30 + 3 + 5 = 46 bytes.
      if (code == 0) {
        int action = command.getAction();
        boolean readTimers = (action & EnumCommand.GET_TIMER) != 0;
        boolean readValues = (action & EnumCommand.GET_VALUE) != 0;
        EnumCommandListImpl list = (EnumCommandListImpl) command.getContext();
        int end = offset + dataLen;
        int count = MuxUtils.get_32(data, offset, true);
        offset += 8;
        for (int i = 0; i < count; i++) {
          FCTimer timer = null;
          offset += 4;
          if (readTimers) {
            timer = readFCTimer(data, offset);
          }
          offset += 18;
          int keyLen = MuxUtils.get_32(data, offset, true);
          offset += 4;
          int valueLen = MuxUtils.get_32(data, offset, true);
          offset += 4;
          // Both lengths are checked against the end of the reply before copying, so a bad length
          // throws IndexOutOfBoundsException instead of reading past the reply.
          checkLength(keyLen, offset, end);
          byte [] key = new byte[keyLen];
          System.arraycopy(data, offset, key, 0, keyLen);
          offset += keyLen;
          checkLength(valueLen, offset, end);
          byte [] value = null;
          if (readValues) {
            value = new byte[valueLen];
            System.arraycopy(data, offset, value, 0, valueLen);
          }
          // The offset moves past the value even when values were not requested, which keeps the
          // next record aligned.
          offset += valueLen;
          list.setNextValue(key, value, timer);
        }
      }
      break;
    }
    case HelloCommand.TYPE_HELLO: {
      // A non-negative code is the client id assigned by the server and is stored on the command;
      // a negative code is returned as an error.
      if (code < 0)
        break;
      HelloCommand cmd = (HelloCommand) command;
      cmd.setClientId(code);
      code = 0;
      break;
    }
    case ShutdownCommand.TYPE_SHUTDOWN:
      command.setCompleted(code == 0);
      break;
    case SnapCommand.TYPE_SNAP:
      command.setCompleted(code == 0);
      break;
    case StateCommand.TYPE_STATE: {
      StateCommand cmd = (StateCommand) command;
      // The status code is not checked. After 8 skipped bytes, six fields are read at +0, +4, +8,
      // +12 (64-bit), +20 and +24, so the payload must hold at least 36 bytes.
      offset += 8;
      cmd.setState(MuxUtils.get_32(data, offset, true),
                   MuxUtils.get_32(data, offset + 4, true),
                   MuxUtils.get_32(data, offset + 8, true),
                   MuxUtils.get_64(data, offset + 12, true),
                   MuxUtils.get_32(data, offset + 20, true),
                   MuxUtils.get_32(data, offset + 24, true));
      break;
    }
    case TraceCommand.TYPE_TRACE: {
      TraceCommand cmd = (TraceCommand) command;
      if (code == 0) {
        // The trace response is the 4-byte field after the first one; backup below reads its
        // response from the first field.
        cmd.setResponse(MuxUtils.get_32(data, offset + 4, true));
        command.setCompleted(true);
      } else {
        command.setCompleted(false);
      }
      break;
    }
    case CertCommand.TYPE_CERT:
      command.setCompleted(code == 0);
      break;
    case BackupCommand.TYPE_BACKUP: {
      BackupCommand cmd = (BackupCommand) command;
      if (code == 0) {
        cmd.setResponse(MuxUtils.get_32(data, offset, true));
        command.setCompleted(true);
      } else {
        command.setCompleted(false);
      }
      break;
    }
    case AddListenerCommand.TYPE_ADD_LISTENER:
      command.setCompleted(code == 0);
      break;
    case RemoveListenerCommand.TYPE_REMOVE_LISTENER:
      command.setCompleted(code == 0);
      break;
    default:
      // An unhandled type becomes -1, the FC_UNKCMD value, and getFCException passes it through
      // unchanged.
      code = -1; // unknown command
    }
    return (code == 0) ? 0 : getFCException(code);
  }

  /**
   * Every command's action uses the GetCommand.GET_VALUE and GET_TIMER bits, so these two helpers
   * serve all command types.
   */
  private static boolean doGetValue(int action) {
    return (action & GetCommand.GET_VALUE) != 0;
  }
  
  private static boolean doGetTimer(int action) {
    return (action & GetCommand.GET_TIMER) != 0;
  }

  /**
   * Rejects a negative length and one that would run past end. Example: len 10 at offset 30 with
   * end 35 throws, because only 5 bytes remain.
   */
  private static void checkLength(int len, int offset, int end) {
    if (len < 0 || len > end - offset)
      throw new IndexOutOfBoundsException("Invalid length: " + len);
  }

  // Maps the API event mask to the server's event flags.
  private static int getEventFlags(int javaEvents) {
    // One API event type can map to two server flags: a list subscription also gets
    // FC_LISTDONE_EVT, so its completion event is delivered.
    int result = 0;
    if ((javaEvents & FCEntryCreateEvent.TYPE) != 0)
      result |= FC_CREATE_EVT;
    if ((javaEvents & FCEntryChangeEvent.TYPE) != 0)
      result |= FC_PREUPDATE_EVT;
    if ((javaEvents & FCEntryUpdateEvent.TYPE) != 0)
      result |= FC_UPDATE_EVT;
    if ((javaEvents & FCEntryRemoveEvent.TYPE) != 0)
      result |= FC_REMOVE_EVT;
    if ((javaEvents & FCEntryTimerEvent.TYPE) != 0)
      result |= FC_TIMER_EVT;
    if ((javaEvents & FCEntryListEvent.TYPE) != 0)
      result |= FC_LIST_EVT | FC_LISTDONE_EVT;
    if ((javaEvents & FCEntryExpireEvent.TYPE_DESTROY) != 0)
      result |= FC_TIMREMOVE_EVT;
    if ((javaEvents & FCEntryExpireEvent.TYPE_NO_DESTROY) != 0)
      result |= FC_LASTTIMER_EVT;
    return result;
  }

  /**
   * Writes an 8-byte timer: the timeout in whole seconds at pos and the flag word at pos+4. Null
   * writes zero, which leaves FC_TIMACTIVE clear, and sameTimer writes the FC_SAME_TIMER marker as
   * one 64-bit value. Example: a relative timer of 30000 ms with 5 events that restarts on update
   * gives timeout 30 and flags 0x00010005.
   */
  private static void writeFCTimer(byte [] buf, int pos, FCTimer timer) {
    if (timer == null) {
      MuxUtils.put_64(buf, pos, 0L, true);
    } else if (timer == sameTimer) {
      MuxUtils.put_64(buf, pos, FC_SAME_TIMER, true);
    } else {
      int timeout = 0;
      int flags = FC_TIMACTIVE;
      if (timer.getType() == FCAbsoluteTimer.TYPE) {
        FCAbsoluteTimer atimer = (FCAbsoluteTimer) timer;
        flags |= FC_ABSOLUTE;
        flags |= 1;// timer is active & has only one occurence
        // Milliseconds are divided by 1000, so any remainder under a second is dropped and the
        // result is narrowed to int.
        timeout = (int) (atimer.getExpirationDate() / 1000);
      } else {
        FCRelativeTimer rtimer = (FCRelativeTimer) timer;
        timeout = (int) (rtimer.getPeriod() / 1000);
        flags |= (timer.getEventsLeft() & FC_TIMCOUNT_MASK);
        if (!rtimer.restartOnUpdate())
          flags |= FC_NO_RESTART;
      }
      if (timer.destroyOnExpire())
        flags |= FC_DESTROY;
      MuxUtils.put_32(buf, pos, timeout, true);
      MuxUtils.put_32(buf, pos + 4, flags, true);
    }
  }

  private static FCTimer readFCTimer(byte [] buf, int pos) {
    return readFCTimer(buf, pos, false, false);
  }
  
  /**
   * Reads the 18-byte timer block: timeout at +0, flags at +4, elapsed seconds at +8 and a 16-bit
   * count at +16. It returns null when FC_TIMACTIVE is clear. isExpire sets time left to zero, and
   * isEvent gives a relative timer its full period.
   */
  private static FCTimer readFCTimer(byte [] buf, int pos, boolean isEvent, boolean isExpire) {
    int flags = MuxUtils.get_32(buf, pos + 4, true);
    if ((flags & FC_TIMACTIVE) == 0)
      return null;
    int timeout = MuxUtils.get_32(buf, pos, true);
    int eventSince = MuxUtils.get_32(buf, pos + 8, true);
    boolean isAbsolute = (flags & FC_ABSOLUTE) != 0;
    if (isAbsolute) {
      FCAbsoluteTimer timer = new FCAbsoluteTimer(((long) timeout) * 1000, (flags & FC_DESTROY) != 0);
      if (isExpire)
        timer.setTimeLeft(0, 0);
      else
        timer.setTimeLeft(((long) eventSince) * 1000, 1);
      return timer;
    } else {
      int count = flags & FC_TIMCOUNT_MASK;
      int countSince = MuxUtils.get_16(buf, pos + 16, true);
      // An all-ones count field becomes -1 for both the count and the count since.
      if (count == FC_TIMCOUNT_MASK) {
        count = -1;
        countSince = -1;
      }
      FCRelativeTimer timer = new FCRelativeTimer(((long) timeout) * 1000, count, (flags & FC_DESTROY) != 0,
          ((flags & FC_NO_RESTART) == 0));
      if (isExpire)
        timer.setTimeLeft(0, 0);
      else if (isEvent)
        timer.setTimeLeft(timer.getPeriod(), countSince);
      else
        timer.setTimeLeft(((long) eventSince) * 1000, countSince);
      return timer;
    }
  }

  /**
   * Builds a fixed 10-byte message: the 16-bit type at 0 and two 32-bit values at 2 and 6.
   */
  private static byte [] getManageMsg(int flags, int type, int value1, int value2) {
    byte [] buf = new byte[10];
    MuxUtils.put_16(buf, 0, type, true);
    MuxUtils.put_32(buf, 2, value1, true);
    MuxUtils.put_32(buf, 6, value2, true);
    return buf;
  }

  private static byte [] getListReq(int tableId, int type, byte [] key) {
    // Non-enumeration list requests get a fresh operation id from Utils.getNextId, narrowed to
    // int.
    int opid = (int) Utils.getNextId();
    return getListReq(opid, tableId, type, key);
  }

  /**
   * Layout: 16-bit flags at 0, a table-id byte at 2, a 4-byte operation id at 3 and the key from
   * 7; a 4-byte key gives an 11-byte request. A null key is written as FCUtils.BLANK.
   */
  private static byte [] getListReq(int opid, int tableId, int flags, byte [] key) {
    if (key == null)
      key = FCUtils.BLANK;
    byte [] buf = new byte[7 + key.length];
    MuxUtils.put_16(buf, 0, flags, true);
    buf[2] = (byte) tableId;
    MuxUtils.put_32(buf, 3, opid, true);
    if (key.length > 0) {
      System.arraycopy(key, 0, buf, 7, key.length);
    }
    return buf;
  }

  /**
   * Layout: 16-bit action at 0, a table-id byte at 2, a 64-bit request id at 3, the 8-byte timer
   * at 11, the key length at 19 and the key from 23, with the value right after it. The value has
   * no length field, so its length is implied by the total; a 5-byte key and a 10-byte value give
   * 38 bytes.
   */
  private static byte [] getSetEntryReq(int tableId, int action, FCTimer timer, byte [] key,
      byte [] value) {
    int length = 23;
    if (key != null)
      length += key.length;
    else
      key = FCUtils.BLANK;

    if (value != null)
      length += value.length;
    else
      value = FCUtils.BLANK;
    
    byte [] buf = new byte[length];
    MuxUtils.put_16(buf, 0, action, true);
    buf[2] = (byte) tableId;
    MuxUtils.put_64(buf, 3, Utils.getNextId(), true);
    writeFCTimer(buf, 11, timer);
    int keyLen = key.length; 
    MuxUtils.put_32(buf, 19, keyLen, true);
    
    if (keyLen > 0) {
      System.arraycopy(key, 0, buf, 23, keyLen);
      length += keyLen;
    }
    if (value.length > 0) {
      System.arraycopy(value, 0, buf, 23 + keyLen, value.length);
      length += value.length;
    }
    return buf;
  }

  /**
   * Returns false when the first byte is 0, meaning no entry. With GET_NONE it returns true
   * without reading further. Otherwise it skips the 18-byte timer block and takes the rest as the
   * value; dataLen 30 yields 30 - 1 - 18 = 11 value bytes.
   */
  private static boolean readSetEntryResp(GetCommand command, byte [] data, int offset, int dataLen) {
    byte code = data[offset++];
    if (code == 0) {
      return false;
    } else {
      int action = command.getAction();
      if (action == GetCommand.GET_NONE) {
        return true;
      }
      dataLen--;
      byte [] value = null;
      FCTimer timer = null;
      boolean readTimers = doGetTimer(action);
      if (readTimers) {
        timer = readFCTimer(data, offset);
      }
      offset += 18;
      dataLen -= 18;
      // The value length is checked against the whole array rather than the reply's own end.
      checkLength(dataLen, offset, data.length);
      if (doGetValue(action)) {
        value = new byte[dataLen];
        System.arraycopy(data, offset, value, 0, dataLen);
      }
      command.setResponse(value, timer);
      return true;
    }
  }

  private static int getFCException(int code) {
    // Only three status codes are mapped to FCException codes; any other code is returned as it
    // is.
    switch (code) {
    case FC_NOTFOUND: return FCException.EXC_INVALID_KEY;
    case FC_RDONLY: return FCException.EXC_READ_ONLY;
    case FC_TABLEID: return FCException.EXC_INVALID_TABLE;
    default: return code;
    }
  }
  
  /**
   * Event layout: the type at +0, a byte at +2 that equals 1 for a null value, the timer at +3,
   * the key length at +21, the key, and then the value filling the rest of dataLen. For example,
   * dataLen 40 with a 10-byte key leaves 40 - 25 - 10 = 5 value bytes. An unknown type returns
   * null.
   */
  public static FCEntryEvent parseEvent(FastCache cache, int tableId, byte [] data, int offset, int dataLen) {
    int startOffset = offset;
    int type = MuxUtils.get_16(data, offset, true);
    boolean nullValue = (data[offset + 2] == 1);
    // The key length follows the 3 header bytes and the 18-byte timer block.
    offset = startOffset + 18 + 3;
    int keyLen = MuxUtils.get_32(data, offset, true);
    offset += 4;
    checkLength(keyLen, offset, startOffset + dataLen);
    byte [] key = new byte[keyLen];
    System.arraycopy(data, offset, key, 0, keyLen);
    offset += keyLen;
    int nbytes = dataLen - (offset - startOffset);
    byte [] value = null;
    if (nbytes > 0) {
      value = new byte[nbytes];
      System.arraycopy(data, offset, value, 0, nbytes);
    } else if (nullValue == false) {
      value = FCUtils.BLANK;
    }
    // The timer block is at +3 and is read only after the event type is known, because timer and
    // expire events read it differently.
    offset = startOffset + 3;
    switch (type) {
    case FC_CREATE_EVT:
      return new FCEntryCreateEvent(cache, tableId, key, value, readFCTimer(data, offset));
    case FC_UPDATE_EVT:
      return new FCEntryUpdateEvent(cache, tableId, key, value, readFCTimer(data, offset));
    case FC_REMOVE_EVT:
      return new FCEntryRemoveEvent(cache, tableId, key, value, readFCTimer(data, offset));
    case FC_TIMER_EVT:
      // Timer events read their timer with isEvent set, which gives a relative timer its full
      // period.
      return new FCEntryTimerEvent(cache, tableId, key, value, readFCTimer(data, offset, true, false));
    case FC_LIST_EVT:
      return new FCEntryListEvent(cache, tableId, key, value, readFCTimer(data, offset));
    case FC_LISTDONE_EVT:
      return new FCEntryListDoneEvent(cache);
    case FC_TIMREMOVE_EVT:
      // Both expire events read their timer with isExpire set, which sets time left to zero.
      return new FCEntryExpireEvent(FCEntryExpireEvent.TYPE_DESTROY, cache, tableId, key, value, readFCTimer(data, offset,
          false, true));
    case FC_LASTTIMER_EVT:
      return new FCEntryExpireEvent(FCEntryExpireEvent.TYPE_NO_DESTROY, cache, tableId, key, value, readFCTimer(data, offset,
          false, true));
    default:
    return null;
    }
  }
  
  // Parses the two "host:port" addresses of an addressing message
  // and returns them as an array of FCAddress. 
  public static FCAddress[] parseAddressingMessage(byte [] buf, int offset, int length) {
    // Each address is a 16-bit length followed by that many UTF-8 bytes; a zero length leaves that
    // array slot null. Text without a colon or with a non-numeric port throws, because only
    // UnsupportedEncodingException is caught.
    FCAddress [] addr = new FCAddress[2];
    // Read the first address.
    int addrlen = MuxUtils.get_16(buf, offset, true);
    offset += 2;
    if (addrlen > 0) {
      try {
        String value = new String(buf, offset, addrlen, "utf-8");
        int p = value.indexOf(':');
        addr[0] = new FCAddress(value.substring(0, p), 
                                Integer.parseInt(value.substring(p+1))); 
      } catch (UnsupportedEncodingException e) { }
    }
    // The offset always moves past the first address's bytes, so the second length is read after
    // it; a 9-byte first address moves the offset forward by 11 in all.
    offset += addrlen;
    // Read the second address.
    addrlen = MuxUtils.get_16(buf, offset, true);
    offset += 2;
    if (addrlen > 0) {
      try {
        String value = new String(buf, offset, addrlen, "utf-8");
        int p = value.indexOf(':');
        addr[1] = new FCAddress(value.substring(0, p), 
                                Integer.parseInt(value.substring(p+1))); 
      } catch (UnsupportedEncodingException e) { }
    }
    return addr;
  }

}
