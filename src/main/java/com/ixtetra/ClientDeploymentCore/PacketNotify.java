/*
 * Parses a notify packet into a one-byte command and maps the two known commands to names for
 * printing and logging. The binary constructor takes the packet's first byte. The string
 * constructor expects a frame wrapped in one leading and one trailing character, with "|"
 * separated fields, and takes the byte after a one-byte prefix in the first field.
 */
package com.ixtetra.ClientDeploymentCore;

import com.ixtetra.Utils.LogOutput;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PacketNotify {

	public static final byte NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE = 0x01;
	public static final byte NOTIFY_APPLICATION_FIRMWARE_COMPLETE = 0x02;
	
	byte m_notify_command;

	public PacketNotify(byte[] packet) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(packet));
		// Throws EOFException when the array is empty.
		m_notify_command = dis.readByte();
	}
	
	public PacketNotify(String packet) {
		// Example: "<AB02|7F>" becomes "AB02|7F"; parts[0] is "AB02", "AB" is skipped and "02"
		// decodes to 0x02. A first field shorter than four hex characters gives an empty array,
		// and [0] throws.
		packet = packet.substring(1, packet.length()-1);  //get content without < && >
		String parts[] = packet.split("\\|");
		m_notify_command = fromHexString(parts[0], 1)[0];
	}

	private static byte[] fromHexString(String hexString, int numPrefixBytes) {
		byte data[] = new byte[Math.max(hexString.length()/2-numPrefixBytes, 0)];
		for(int i=0, j=numPrefixBytes*2; i<data.length; ++i) {
			// Integer.decode("0xFF").byteValue() yields -1. An odd trailing character is never
			// read.
			data[i] = Integer.decode("0x" + hexString.charAt(j++) + hexString.charAt(j++)).byteValue();
		}
		return data;
	}

	public int getNotifyCommand() {
		// The byte is sign-extended, so 0xFF returns -1 rather than 255.
		return m_notify_command;
	}

	private String getCommandString() {
		switch(m_notify_command) {
			case NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE:
				return "NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE";
			case NOTIFY_APPLICATION_FIRMWARE_COMPLETE:
				return "NOTIFY_APPLICATION_FIRMWARE_COMPLETE";
			default:
				return "Unknown notify commmand: " + m_notify_command;
		}
	}
	
	@Override
	public String toString() {return getCommandString(); }

	public void toLog() {
		String commandString;
		
		switch (m_notify_command) {
			case NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE:
				commandString = getCommandString();
				break;
			case NOTIFY_APPLICATION_FIRMWARE_COMPLETE:
				commandString = getCommandString();
				break;
			default:
				commandString = "not supported";
				break;
		}
		
		LogOutput.println(3, "notify command:\t" + m_notify_command + "\t-> [" + commandString + "]");
	}
}
