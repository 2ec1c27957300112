/*
 * Adds to each message it handles a RequestSOAPHeader element whose msg child holds the current
 * time in milliseconds. The time's two-character pairs are reversed, and checksum digits are woven
 * in with a dash and digit count appended. DactylogramInterceptor's parseAndVerify and
 * reverseInterleave undo these steps.
 */
package com.garvalor.xsecret.soap.interceptor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.headers.Header;
import org.apache.cxf.helpers.DOMUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HeaderIntercepter extends AbstractSoapInterceptor{
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");


    public HeaderIntercepter() {
        super(Phase.WRITE);
    }

    // Adds a header carrying the current time encoded with a checksum
    public void handleMessage(SoapMessage soapMessage) throws Fault {     
        // The QName has no namespace, and the receiving side looks up the msg element by tag name
        // only.
        QName name = new QName("RequestSOAPHeader");
        Document doc = DOMUtils.createDocument();
        Element msg = doc.createElement("msg");
        // For a time of 12345 the pair reversal gives 5x3412, and the checksum step then gives
        // 5x3491125-3.
        msg.setTextContent(encodeWithChecksum(reverseInterleave(String.valueOf(new Date().getTime()))));
        Element root = doc.createElement("RequestSOAPHeader");
        root.appendChild(msg);
        SoapHeader head = new SoapHeader(name, root);
        
        List<Header> headers = soapMessage.getHeaders();
        // Added to the message's own header list, so headers already there are kept.
        headers.add(head);
    }
    
    private static int checksum(String t) {
        // Splits at length / 2, so a 14-character token gives two 7-digit halves that fit in an
        // int.
        String left = t.substring(0, t.length() >> 1);
        String right = t.substring(t.length() >> 1, t.length());
        left = left.replace("x", "0");
        return Integer.valueOf(left) + Integer.valueOf(right);
    }

    private static String encodeWithChecksum(String t) {
        String sum = String.valueOf(checksum(t));
        StringBuffer builder = new StringBuffer(t);
        int insertAt = t.length() + 1;

        // Each checksum digit, last first, goes in one position further left, so each ends up
        // right after one of the last n original characters: 5x3412 with sum 915 becomes
        // 5x3491125.
        for (int i = sum.length() - 1; i >= 0; i--) {
            insertAt--;
            builder.insert(insertAt, sum.charAt(i));
        }
        return builder.toString() + "-" + sum.length();

    }
    private static String reverseInterleave(String v) {
        StringBuffer result = new StringBuffer();
        // A 13-digit time is padded here, and the x then lands as the second character of the
        // result.
        if (v.length() % 2 != 0) {
            v += "x";
        }
        for (int i = v.length(); i > 0; i--) {
            int parity = i % 2;
            int index = ((i >> 1) + (parity == 0 ? -1 : 0)) * 2 + parity;
            result.append(v.charAt(index));
        }
        return result.toString();
    }

}
