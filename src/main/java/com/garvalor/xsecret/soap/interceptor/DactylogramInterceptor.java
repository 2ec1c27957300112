/*
 * Rejects incoming SOAP messages unless their header carries a msg token whose checksum matches
 * and whose embedded time falls within two local days of now. handleMessage makes sure a SAAJ
 * message exists, reads the first msg element from the header and passes its text to checkMsg.
 * checkMsg returns null on success or an error text, and handleMessage turns that text into a
 * Fault. checkMsg calls parseAndVerify to strip and check the checksum digits, then
 * reverseInterleave to undo the pair reordering and recover the millisecond time.
 */
package com.garvalor.xsecret.soap.interceptor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.w3c.dom.NodeList;

public class DactylogramInterceptor extends AbstractPhaseInterceptor<SoapMessage> {
    /**
     * Builds the SAAJ message only when no earlier interceptor has stored one.
     */
    private SAAJInInterceptor saajInterceptor = new SAAJInInterceptor();
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");


    public DactylogramInterceptor() {
        super(Phase.PRE_PROTOCOL);
        // Ordering after SAAJInInterceptor within PRE_PROTOCOL means the SAAJ content is normally
        // in place when handleMessage reads it.
        getAfter().add(SAAJInInterceptor.class.getName());
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        SOAPMessage mess = message.getContent(SOAPMessage.class);
        if (mess == null) {
            // Falls back to running SAAJ parsing here, then re-reads the content it stored.
            saajInterceptor.handleMessage(message);
            mess = message.getContent(SOAPMessage.class);
        }
        SOAPHeader head = null;
        // If this fails, head stays null, which is reported below as the empty-token error.
        try {
            head = mess.getSOAPHeader();
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        if (head == null) {
            throw new Fault(new SOAPException(checkMsg(null)));
        }
        // Matches msg elements at any depth in the header; only the first is used, and none at all
        // counts as an empty token.
        NodeList nodes = head.getElementsByTagName("msg");
        String msg = null;
        if (nodes.getLength() > 0) {
            msg = nodes.item(0).getTextContent();
        }
        // Any non-null result is an error text and rejects the message.
        msg = checkMsg(msg);
        if (msg != null) {
            SOAPException soapExc = new SOAPException(msg);
            throw new Fault(soapExc);
        }
    }

    // Returns an error message, or null when the header token is valid and recent enough
    private static String checkMsg(String msg) {
        if (msg == null) {
            return "Software Dactylogram Verify that the information can not be empty.";
        } else {
            try {
                String decoded = parseAndVerify(msg);
                if (decoded == null) {
                    return "Verify that the information is incorrect.";
                }
                // A decoded body such as 5x3412 becomes 12345x after the pair reversal, and
                // dropping the padding x leaves the millisecond digits 12345.
                String digits = reverseInterleave(decoded).replaceAll("x", "");
                Calendar cal = Calendar.getInstance();
                int today = cal.get(Calendar.DAY_OF_YEAR);
                // local days since 1970, so that the year counts too
                long todayDays = (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86400000L;
                cal.setTimeInMillis(Long.valueOf(digits));

                int msgDay = cal.get(Calendar.DAY_OF_YEAR);
                long msgDays = (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86400000L;
                // A difference of 0, 1 or 2 days passes, whether the token is older or newer than
                // today.
                if (Math.abs(todayDays - msgDays) > 2) {
                    return "Failure verification time";
                }

                // today and msgDay are only logged, never compared.
                System.out.println(sdf.format(cal.getTime()) + "," + today + "," + msgDay);
                return null;
            } catch (Throwable e) {
                e.printStackTrace();
                return "Validation process fails";
            }
        }
    }

    // Pulls the checksum digits back out of the token and returns the body if they match
    private static String parseAndVerify(String t) {
        String[] parts = t.split("-");
        // parts[1] is how many checksum digits were woven into the body.
        int count = Integer.valueOf(parts[1]);
        StringBuffer body = new StringBuffer(parts[0]);
        StringBuffer removed = new StringBuffer();
        int last = body.length() - 1;
        // For 5x3491125-3 the loop removes index 8, then 6, then 4 (5, 1, 9), prepending each, so
        // removed is 915 and body is 5x3412; each deletion shortens the body, so the index steps
        // back by two.
        for (int i = 0; i < count; i++) {
            int start = last - i * 2;
            int end = start + 1;
            removed.insert(0, body.substring(start, end));
            body.delete(start, end);
        }
        // checksum(5x3412) is 503 + 412 = 915, so the example token passes.
        if (!String.valueOf(checksum(body.toString())).equals(removed.toString())) {
            return null;
        } else {
            return body.toString();
        }

    }

    // Sum of the two halves of the string, read as numbers
    private static int checksum(String t) {
        // An x in the left half counts as 0, but the right half must be plain digits or
        // Integer.valueOf throws.
        String left = t.substring(0, t.length() >> 1);
        String right = t.substring(t.length() >> 1, t.length());
        left = left.replace("x", "0");
        return Integer.valueOf(left) + Integer.valueOf(right);
    }

    private static String encodeWithChecksum(String t) {
        String sum = String.valueOf(checksum(t));
        StringBuffer builder = new StringBuffer(t);
        int insertAt = t.length() + 1;

        for (int i = sum.length() - 1; i >= 0; i--) {
            insertAt--;
            builder.insert(insertAt, sum.charAt(i));
        }
        return builder.toString() + "-" + sum.length();

    }

    private static String reverseInterleave(String v) {
        StringBuffer result = new StringBuffer();
        // Odd lengths get an x so that every character belongs to a pair.
        if (v.length() % 2 != 0) {
            v += "x";
        }
        for (int i = v.length(); i > 0; i--) {
            int parity = i % 2;
            // For length 4 the indexes visited are 2, 3, 0, 1, so pairs come out last first with
            // each pair's order kept; 12345 becomes 5x3412, and applying it again gives 12345x.
            int index = ((i >> 1) + (parity == 0 ? -1 : 0)) * 2 + parity;
            result.append(v.charAt(index));
        }
        return result.toString();
    }
}
