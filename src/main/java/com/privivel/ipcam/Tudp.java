/*
 * Wraps one UDP socket on an ephemeral local port, used to send datagrams and to wait for a reply
 * from a given host and port. recv blocks until a matching datagram arrives, unless setTimeOut was
 * called first, in which case it throws once the timeout passes.
 */
package com.privivel.ipcam;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Tudp {

	private DatagramSocket skt = null;

	/**
	 * One 64 KiB buffer reused by every recv, large enough for any UDP datagram.
	 */
	private byte[] recvBuffer = new byte[65536];

	public Tudp() throws Exception {
		skt = new DatagramSocket();
	}
	
	//UDP超时时间
	public final void setTimeOut(final int ms) throws Exception {
		skt.setSoTimeout(ms);
	}
	
	//UDP发送数据，并返回发送报文
	public final DatagramPacket send(final String ip, final int port, final byte[] buff) throws IOException {
		DatagramPacket dp = new DatagramPacket(buff, buff.length, InetAddress.getByName(ip), port);
		skt.send(dp);
		return dp;
	}
	
	//UDP接收对应数据，并返回接收报文
	public final String recv(String lhost,int lport) throws Exception {
		DatagramPacket dp;
		InetAddress host = InetAddress.getByName(lhost);
		// 其他主机或端口的报文丢弃
		do {
			dp = new DatagramPacket(recvBuffer, recvBuffer.length);
			skt.receive(dp);
		} while( !host.equals(dp.getAddress()) || dp.getPort() != lport );
		// The returned text leaves out the datagram's last byte and is decoded with the platform
		// charset.
		String info = new String(dp.getData(), 0, dp.getLength()-1);
		return info;
	}

	public final void close() {
		try {
			skt.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
