/*
 * Finds the subnet an address belongs to and lists the addresses in it. The constructor takes the
 * prefix length from the matching network interface, falling back to 24, and then computes the
 * network and broadcast addresses with BigInteger masks for IPv4 or IPv6. getAddresses counts
 * upward from the network address.
 */
package zendatix.android.dunemediacontroller.helper;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class SubnetRange {

    InetAddress address = null;
    InetAddress broadcastAddress = null;
    InetAddress networkAddress = null;
    int prefixLength = 24;
    int byteLength = 4;

    public SubnetRange(InetAddress address) throws SocketException, UnknownHostException {
        this.address = address;
        // The prefix length must be set first because calculateRange reads it.
        this.prefixLength = getPrefixLength(this.address);
        this.calculateRange();
    }

    public InetAddress[] getAddresses() throws UnknownHostException {
        BigInteger iNet = new BigInteger(1, this.networkAddress.getAddress());
        BigInteger iBroadcast = new BigInteger(1, this.broadcastAddress.getAddress());

        InetAddress[] addresses = new InetAddress[iBroadcast.subtract(iNet).intValue()];
        for (int i = 0; i < addresses.length; i++) {
            byte[] fixedBytes = toFixedLength(iNet.add(BigInteger.valueOf(i)).toByteArray(), this.byteLength);
            addresses[i] = InetAddress.getByAddress(fixedBytes);
        }

        return addresses;
    }

    private int getPrefixLength(InetAddress address) throws SocketException {
        NetworkInterface ni = NetworkInterface.getByInetAddress(address);

        for (InterfaceAddress ifa : ni.getInterfaceAddresses()) {
            if (ifa.getAddress().equals(address)) {
                return ifa.getNetworkPrefixLength();
            }
        }
        // Reached when no interface address equals the given one, so a /24 is assumed.
        return 24;
    }

    private void calculateRange() throws UnknownHostException {
        ByteBuffer mask;
        if (this.address.getAddress().length == 4) {
            mask = ByteBuffer.allocate(4)
                    .putInt(-1);
            this.byteLength = 4;
        } else {
            mask = ByteBuffer.allocate(16)
                    .putLong(-1L)
                    .putLong(-1L);
            this.byteLength = 16;
        }

        // Inverting all ones and shifting right keeps the sign, giving ones in the prefix bits and
        // zeros in the host bits; e.g. IPv4 /24 gives -256, whose low eight bits are zero. AND
        // clears the host bits, and adding the inverted mask (255) sets them to form the
        // broadcast.
        BigInteger iMask = new BigInteger(1, mask.array())
                .not()
                .shiftRight(this.prefixLength);

        BigInteger iIp = new BigInteger(1, this.address.getAddress());

        BigInteger iNetwork = iIp.and(iMask);
        BigInteger iBroadcast = iNetwork.add(iMask.not());

        // toByteArray can add a leading sign byte, as for 192.x.x.x, or drop leading zero bytes,
        // so each result is brought to the address length.
        byte[] fixedNetwork = toFixedLength(iNetwork.toByteArray(), this.byteLength);
        byte[] fixedBroadcast = toFixedLength(iBroadcast.toByteArray(), this.byteLength);

        this.networkAddress = InetAddress.getByAddress(fixedNetwork);
        this.broadcastAddress = InetAddress.getByAddress(fixedBroadcast);
    }

    private byte[] toFixedLength(byte[] input, int length) {
        List<Byte> result = new ArrayList<Byte>();

        for (int j = 0; j < length; j++) {
            if (input.length - 1 - j >= 0) {
                // Keeps the last length bytes and left-pads with zeros; e.g. [00 C0 A8 01 00] with
                // length 4 becomes [C0 A8 01 00].
                result.add(0, input[input.length - 1 - j]);
            } else {
                break;
            }
        }
        int copied = result.size();
        for (int j = 0; j < length - copied; j++) {
            result.add(0, (byte) 0);
        }

        byte[] byteResult = new byte[result.size()];
        for (int j = 0; j < result.size(); j++) {
            byteResult[j] = result.get(j).byteValue();
        }

        return byteResult;
    }

}
