/*
 * Builds SMS billing details for a game purchase and packs them into a ChargeInfo.
 * createChargeInfo checks the vendor, game, action and model ids and the fee, then buildSmsParams
 * reads the bundled "/dcn.bin" text. It looks up keyed lines with findConfigValue, restores some
 * values with decodeField, picks one code that matches the fee at random, and assembles the
 * destination, message body, tip and free number. The six strings come back in a fixed order that
 * createChargeInfo reads by position. The shared Random is the only state kept between calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class ChargeCodeUtil{
    /**
     * Shared by every call; it only chooses among several codes that carry the same fee.
     */
    private static final Random random = new Random();
    /**
     * Each key is matched by findConfigValue against the start of a trimmed config line, and the
     * value is the text after its first ':'.
     */
    private static final String DJSMSCode = "DJSMSCode3";
    private static final String DJSMSDest = "DJSMSDest3";
    private static final String DJSMSFree = "DJSMSFree3"; 
    private static final String DJSMSDesc = "DJSMSDesc3";
    private static final String DJSMSChan = "DJSMSChan3";
    private static final String DJSMSShortCode = "DJSMSShortCode3";

    /**
     * Returns {dest, content, money, desc, notice, free}. It throws IllegalArgumentException when
     * no code entry has this fee, and also after an IOException while reading the config.
     */
    private static String[] buildSmsParams(String cpId, String gameId, String actionId, String modelId, int feeAmount) {
        try {
            String words = readConfig();
            
            // The decoded value is split on ';' into "code|fee" entries. For example, a decoded
            // "A1|2;B2|4" with feeAmount 4 leaves matchFees = {"B2"}.
            String codeStr = findConfigValue(words, DJSMSCode);
            boolean flag = false;
            Vector matchFees = null;
            if(codeStr != null && codeStr.length() != 0) {
                String dj = decodeField(codeStr);
                String djh[] = splitStr(dj,";");                
                matchFees = new Vector();
                int count = djh.length;
                for (int i=0; i < count; i++) {
                    int let = djh[i].indexOf("|");
                    // Entries with no '|', or with '|' as the first character, are skipped.
                    if (let > 0) {
                        String codeValue = djh[i].substring(0, let);
                        String fee = djh[i].substring(let + 1);
                        // A fee that is not a number throws NumberFormatException, which leaves
                        // this method because only IOException is caught.
                        if (feeAmount == Integer.parseInt(fee)) {
                            flag = true;
                            matchFees.addElement(codeValue);
                        }
                    }
                }
            }
            // Reaching past this point means at least one code matched, so the modulo below never
            // divides by zero.
            if (!flag) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            if (!flag) {
                return null;
            }
            Vector vec = matchFees;
            int size = vec.size();
            
            // Folds the random value to non-negative and takes it modulo the match count. For
            // example, 7 with 3 matches picks index 1.
            int randNum = random.nextInt();
            if (randNum < 0) {
                randNum = -randNum;
            }
            randNum = randNum % size;
            String codeColumn = (String)vec.elementAt(randNum);
            String money = String.valueOf(feeAmount);
            // The config must contain the DJSMSDest, DJSMSDesc, DJSMSChan and DJSMSFree lines,
            // because a missing key returns null and the string calls on it throw.
            String dest = decodeField(findConfigValue(words, DJSMSDest));
            String desc = findConfigValue(words, DJSMSDesc);
            StringBuffer tmp = new StringBuffer();
            String msgDesc = "#MONEY#";
            int tail;
            // Replaces only the first "#MONEY#". For example, "Pay #MONEY# now" with fee 4 becomes
            // "Pay 4 now".
            if ((tail = desc.indexOf(msgDesc)) != -1) {
                tmp.append(desc.substring(0, tail));
                tmp.append(money);
                int prefix = tail + msgDesc.length();
                tmp.append(desc.substring(prefix));
                desc = tmp.toString();
            }
            
            // Short-code mode is on only when the value is exactly "1".
            boolean isOpen = "1".equals(findConfigValue(words, DJSMSShortCode));
            String djsmsChan = decodeField(findConfigValue(words, ChargeCodeUtil.DJSMSChan));
            
            String content;
            
            // Short mode appends a 5-character base-62 form of cpId+gameId+channel. The other mode
            // appends all four ids and the channel as they are.
            if (isOpen) {
                content = codeColumn + encodeIds(cpId, gameId, djsmsChan);
            } else {
                content = codeColumn + cpId + gameId + actionId + modelId + djsmsChan;
            }
            
            String Free = decodeField(findConfigValue(words, DJSMSFree));
            // createChargeInfo treats "2" as the signal to read the sixth element as the free
            // number.
            String notice = "2";
            return new String[] {dest, content, money, desc, notice, Free};
        } catch (IOException ic) {
            ic.printStackTrace();
        }
        // Reached only after an IOException has been printed.
        throw new IllegalArgumentException("未找到收费代码！");
    }

    /**
     * Needs cpId and gameId of exactly three characters, and actionId of two and modelId of three
     * when given. Each must pass isNumeric. A null actionId or modelId becomes "00" or "000".
     */
    public static ChargeInfo createChargeInfo(String cpId, String gameId, String actionId, String modelId, int feeAmount) {
        if(cpId == null || gameId == null
            || cpId.length() != 0x03 || gameId.length() != 0x03 || !isNumeric(cpId) || !isNumeric(gameId)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
        if(actionId != null && (actionId.length() != 0x02 || !isNumeric(actionId))) {
            throw new IllegalArgumentException("无效动作ID！");
        }
        if(modelId != null && (modelId.length() != 0x03 || !isNumeric(modelId))) {
            throw new IllegalArgumentException("无效机型ID！");
        }
        // Together with the parity check below, only even amounts from 2 to 30 pass.
        if(feeAmount <= 0 || feeAmount > 30) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        if(feeAmount % 2 != 0) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        
        ChargeInfo cf = new ChargeInfo();
        String[] cfo = buildSmsParams(
                cpId, gameId,
                actionId == null?"00":actionId,
                modelId == null?"000":modelId,
                feeAmount);
        // Reads the array in the order buildSmsParams writes it.
        int nCfo = 0;
        cf.setFeeNumber(cfo[nCfo++]);
        cf.setFeeContent(cfo[nCfo++]);
        // The price slot holds String.valueOf(feeAmount), so the unit price equals feeAmount. For
        // example, 6 / 6 gives a fee count of 1.
        int unitPrice = Integer.parseInt(cfo[nCfo++]);
        cf.setUnitPrice(unitPrice);
        String strTip = cfo[nCfo++];
        cf.setFeeTip(strTip);
        
        cf.setFeeCount(feeAmount / unitPrice);
        String freeNotice = cfo[nCfo++];
        
        // buildSmsParams always returns "2", so the free fields are filled and the free content
        // repeats the fee content.
        if("2".equals(freeNotice)) {
            cf.setFreeNumber(cfo[nCfo++]);
            cf.setFreeContent(cf.getFeeContent());
            cf.setHasFree(true);
        }
        
        return cf;
        
    }
    
    /**
     * Relies on Integer.parseInt, so a sign counts as numeric ("-12" passes as three characters).
     * Blank text and values outside the int range fail.
     */
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the whole resource as UTF-8 on every call, decoding each 512-byte chunk separately.
     */
    private static String readConfig() throws IOException {
        InputStream in = null;
        try {
            StringBuffer sb = new StringBuffer();
            in = (new Object()).getClass().getResourceAsStream("/dcn.bin");
            byte[] tmp = new byte[512];
            int len = -1;
            while((len = in.read(tmp)) > 0) {
                String s = new String(tmp, 0, len, "UTF-8");
                sb.append(s);
            }
            String words = sb.toString();
            // Turns CR into a space, so a CRLF line ends in a space that findConfigValue's trim
            // removes.
            words = words.replace('\r', ' ');
            return words;
        } finally {
            if(in != null) {
                in.close();
            }
        }
    }

    /**
     * Returns the text after the first ':' of the first line that starts with s, or the whole line
     * if it has no ':'. It returns null when no line matches. A last line with no trailing newline
     * is never checked, and a newline at index 0 stops the scan at once.
     */
    private static String findConfigValue(String words, String s) {
        int offset = 0;
        int len = words.indexOf("\n");
        while(len > 0) {
            String line = words.substring(offset, len).trim();
            if(line.startsWith(s)) {
                int index = line.indexOf(':');
                return line.substring(index + 1);
            }
            offset = len + 1;
            len = words.indexOf("\n", offset);
        }
        return null;
    }

    // Drops the last character and shifts digits and upper-case letters back
    private static String decodeField(String code) {
        String tmp = code.substring(0, code.length() - 1);
        byte source[] = tmp.getBytes();
        byte result[] = new byte[source.length];
        for(int i = 0; i < source.length; i++) {
            result[i] = source[i];
            // The digits '0'-'2' become '7'-'9' and '3'-'9' become '0'-'6'. The letters 'A'-'C'
            // become 'X'-'Z' and the other upper-case letters move back by three. Every other byte
            // is kept, and an empty input makes the substring throw.
            if(source[i] >= '0' && source[i] <= '9') {
                if(source[i] <= '2') {
                    result[i] = (byte)(source[i] + 7);
                } else {
                    result[i] = (byte)(source[i] - 3);
                }
            } else if(source[i] >= 'A' && source[i] <= 'Z') {
                if(source[i] <= 'C') {
                    result[i] = (byte)(source[i] + 23);
                } else {
                    result[i] = (byte)(source[i] - 3);
                }
            }
        }
        return new String(result);
    }

    // Writes the joined ids in base 62, left-padded with '0' to five characters
    private static String encodeIds(String cpId, String gameId, String channelId) {
        String tmp = "" + cpId + gameId + channelId;
        // The ids are joined as text before parsing. For example, "123"+"456"+"7" gives 1234567.
        int id = Integer.parseInt(tmp);
        // 916132831 is 62^5 - 1, so every accepted id fits in five base-62 digits and the padding
        // below is never negative.
        if(id > 916132831) {
            throw new IllegalArgumentException("cpId:" + cpId + "gameId:" + gameId + "channelId:"
                                               + channelId + ", too large! unsupports!@_@");
        }
        byte result[] = new byte[200];
        int i = 0;
        // Digits come out least significant first: 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61
        // to 'a'-'z'. For example, 125 emits '1' then '2', and compactBytes turns that into "21",
        // which is padded to "00021".
        do {
            byte low = (byte)(id % 62);
            if(low >= 10 && low < 36) {
                result[i++] = (byte)((low + 65 - 10));
            } else if(low >= 36 && low < 62) {
                result[i++] = (byte)((low + 97 - 36));
            } else {
                result[i++] = (byte)(low + 48);
            }
            if(id < 62) {
                break;
            }
            id = (id - low) / 62;
        } while(true);
        // compactBytes counts non-zero bytes, which works here because every emitted digit is a
        // printable byte above zero.
        result = compactBytes(result);
        tmp = new String(result);
        int extra = 5 - tmp.length();
        if(extra == 0) {
            return tmp;
        } else {
            StringBuffer sb = new StringBuffer();
            for(i = 0; i < extra; i++) {
                sb.append('0');
            }

            sb.append(tmp);
            return sb.toString();
        }
    }

    // Reverses the buffer and keeps only as many trailing bytes as there were non-zero ones
    private static byte[] compactBytes(byte source[]) {
        byte tmp[] = new byte[source.length];
        int nValidByte = 0;
        for(int i = 0; i < source.length; i++) {
            // Only positive bytes count, so the result length equals the number of leading digit
            // bytes in source.
            if(source[i] > 0) {
                nValidByte++;
            }
            tmp[source.length - i - 1] = source[i];
        }

        // The last nValidByte bytes of the reversed copy are the first bytes written into source,
        // now in reverse order.
        byte result[] = new byte[nValidByte];
        for(int i = 0; i < result.length; i++) {
            result[i] = tmp[tmp.length - nValidByte + i];
        }

        return result;
    }
    
    /**
     * Splits on the literal text regex, not on a regular expression, and keeps empty fields. For
     * example, "a;;b;" gives {"a", "", "b", ""}, and an empty source gives {""}.
     */
    private static String[] splitStr(String source, String regex) {
        Vector results = new Vector();
        String pattern = regex;
        int pos = 0;
        int last = 0;
        int skip = pattern.length();
        while (source.indexOf(pattern, last) >= last) {
            pos = source.indexOf(pattern, last);
            if (pos == last) {
                results.addElement("");
            } else {
                results.addElement(source.substring(last, pos));
            }
            last = pos + skip;
        }
        if (last < source.length()) {
            results.addElement(source.substring(last));
        } else {
            results.addElement("");
        }
        String[] result = new String[results.size()];
        results.copyInto(result);
        return result;
    }

    
    
}
