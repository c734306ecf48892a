/*
 * Frames JSON objects as text packets and reads them back. Encode writes "$$", then the payload
 * byte length plus three as six hex digits, then "?" and the JSON text, and ends with "?", a
 * two-hex-digit checksum and CRLF. ParserPacketLength and Decode read the same nine-byte header to
 * size and extract the payload.
 */
package com.lanlevik.easytrackme;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

public class DataParser
{
    /**
     * Returns 0 when no more than 9 bytes are buffered and -1 when the markers don't match or the
     * hex fails to parse. Otherwise it returns the header value, so "$$00001F?" gives 31.
     */
    public static int ParserPacketLength(byte[] msg, int length){
        int flen = -1;
        if(length>9){
            try {
                Log.i("DataParser",new String(Arrays.copyOfRange(msg, 0, 8), "UTF-8"));
                if (msg[0] == '$' && msg[1] == '$' && msg[8] == '?') {
                    String str = new String(Arrays.copyOfRange(msg, 2, 8));
                    flen = Integer.parseInt(str, 16);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            flen = 0;
        }
        return flen;
    }

    public static JSONObject Decode(byte[] msg) {
        try {
            if (msg[0] == '$' && msg[1] == '$' && msg[8] == '?') {
                String str = new String(Arrays.copyOfRange(msg, 2, 8));
                int flen = Integer.parseInt(str, 16);
                Log.i("msg",String.valueOf(msg.length));
                Log.i("flen",String.valueOf(flen));
                // The payload starts after the 9-byte header and spans flen-3 bytes, so it ends
                // just before index flen+6.
                String data = new String(Arrays.copyOfRange(msg, 9, flen + 3 + 3), "UTF-8");
                return new JSONObject(data);
            }else{
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static String Encode(JSONObject object) {
        try {
            String data = object.toString();

            byte[] msg = (data).getBytes("UTF8");

            int flen = msg.length + 3;
            String flen_str = String.format("%06x", flen);

            data = "$$" + flen_str + "?" + data;
            msg = (data).getBytes("UTF8");
            // The checksum covers bytes 2 through flen+5: the six length digits, the first '?' and
            // the whole payload.
            data += "?" + byteschecksum(msg, 2, flen + 2 + 3) + "\r\n";
            return data;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The complement plus one negates the byte sum, so the summed bytes plus the checksum equal 0
     * modulo 256.
     */
    private static String byteschecksum(byte[] dataBytes,int start,int end){
        byte cksum = 0;
        for(int i=start;i<=end;i++) { cksum += dataBytes[i]; }
        cksum = (byte)~cksum;
        cksum += 1;
        return String.format("%02X", cksum);
    }

}
