/*
 * Wraps a certificate byte array in a TYPE_CERT command; getCertificate returns the same array
 * that was passed in.
 */
package com.caltarex.fc.cmd.custo;

import com.caltarex.fc.FCCommand;

public class CertCommand extends FCCommand
{
  public final static int TYPE_CERT = 0x10060000;

  private byte[] cert;

  public CertCommand(byte[] cert, Object context)
  {
    super(TYPE_CERT, context);
    this.cert = cert;
  }

  public byte[] getCertificate()
  {
    return cert;
  }
}
