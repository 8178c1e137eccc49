/*
 * Round-trips the TCP packet format through PacketHelper in TCP mode, using key 0123456789abcdef
 * for uin 1000. A request built by the helper is framed, checked field by field and decoded back.
 * Decoding under another key must give an empty string. A reply that was gzipped before encryption
 * and flagged with z=1 must come back as the original JSON.
 */
package com.lannozo.superapp4doctor.network;

import com.lannozo.superapp4doctor.utils.CommEncrypt;
import com.lannozo.superapp4doctor.utils.MessageGZIP;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The TCP packet form: "sz" + 9-digit total length + "&", then "|key=value&" fields, "|d" AES + Base64. */
@RunWith(RobolectricTestRunner.class)
public class PacketHelperTest {

    private static final String KEY = "0123456789abcdef";

    /**
     * Each call builds a new helper, so the wrong-key decode shares no state with the helper that
     * built the packet.
     */
    private static PacketHelper helper(String key) {
        PacketHelper helper = new PacketHelper();
        helper.init(PacketHelper.TCP_MODE);
        helper.setKeyPair(1000L, key, 1);
        return helper;
    }

    @Test
    public void requestIsFramedByItsLengthAndReadsBackOnlyUnderItsKey() throws Exception {
        PacketHelper helper = helper(KEY);
        // finishTcpPacket wraps the request's params in the frame. Session 7 and group 55 are then
        // read back from the decoded packet.
        String packet = helper.finishTcpPacket(helper.requestGetMessages(7L, 55L,
                Arrays.asList(11L, 12L), Arrays.asList(0L, 0L)).getParams());

        assertEquals("sz", packet.substring(0, 2));
        // The 9-digit count is the length of the whole packet, prefix included; substring(2, 11)
        // holds characters 2 to 10.
        assertEquals(packet.length(), Integer.parseInt(packet.substring(2, 11)));
        assertEquals('&', packet.charAt(11));
        assertTrue(packet.endsWith("&"));
        // the stand-in picks the decrypting key by these two fields
        assertTrue(packet.contains("&|u_u=1000&") && packet.contains("&|a_t=1&"));

        PacketHelper.ResponseData read = helper.decodeTcpResponse(packet);
        assertEquals(7L, read.getSessionID());
        assertEquals(PacketHelper.CODE_MSG_MULTI_RECV, read.getCmd());
        JSONObject json = new JSONObject(read.getJsonString());
        assertEquals(55L, json.getLong("g_i"));
        assertEquals("[11,12]", json.getJSONArray("r_i_l").toString());

        // Under the other key the data can't be read, and decoding returns an empty JSON string
        // instead of throwing.
        assertEquals("", helper("fedcba9876543210").decodeTcpResponse(packet).getJsonString());
    }

    @Test
    public void zippedReplyIsDecryptedThenUnzipped() throws Exception {
        String json = "{\"r\":0,\"g_i\":55}";
        CommEncrypt aes = new CommEncrypt();
        aes.setSecretKey(KEY);
        // The order here is compress, encrypt, then Base64, so decoding has to undo it in reverse,
        // with gunzip last because of z=1.
        String data = CommEncrypt.getBase64(aes.encrypt(MessageGZIP.compressToByte(json)));
        PacketHelper helper = helper(KEY);

        // The fields are written by hand, with session 9 and the same u_u and a_t the helper was
        // keyed with.
        PacketHelper.ResponseData read = helper.decodeTcpResponse(helper.finishTcpPacket(
                "|z=1&|s=9&|a_t=1&|u_u=1000&|c=g_g_m_r_l&|d=" + data));

        assertEquals(9L, read.getSessionID());
        assertEquals(json, read.getJsonString());
    }
}
