package com.caldefen.android;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class TemplateFormatter {
    private final HashMap replacements = new HashMap();
    private static volatile TemplateFormatter instance;

    private TemplateFormatter() {
        char quote = (char) templateTable[33];
        this.replacements.put(decodeString(139, (char) templateTable[70], quote), decodeString(templateTable[21] - 1, keyOffset | 8, -templateTable[40]));
        char dollar = (char) templateTable[88];
        this.replacements.put(decodeString(218, (char) templateTable[70], -templateTable[40]), decodeString(dollar, dollar + 5, templateTable[107]));
        this.replacements.put(decodeString(98, (char) templateTable[70], templateTable[77]), decodeString(108, keyOffset | 8, templateTable[15]));
    }

    public static TemplateFormatter getInstance() {
        if (instance == null) {
            synchronized (TemplateFormatter.class) {
                if (instance == null) {
                    instance = new TemplateFormatter();
                }
            }
        }
        return instance;
    }

    public final String format(String formattable, ArrayList params) {
        NameValuePair tempParam = null;
        Iterator itr = params.iterator();
        while (true) {
            if (!itr.hasNext()) {
                break;
            }
            NameValuePair nameValuePair = (NameValuePair) itr.next();
            if (decodeString(166, (char) templateTable[70], templateTable[15]).equals(nameValuePair.getName())) {
                tempParam = nameValuePair;
            }
            if (this.replacements.containsKey(nameValuePair.getName())) {
                formattable = formattable.replaceAll(((String) this.replacements.get(nameValuePair.getName())), nameValuePair.getValue());
            }
        }
        Matcher matcher = Pattern.compile(decodeString(179, keyOffset | 8, keyOffset)).matcher(formattable);
        while (matcher.find()) {
            String formatted = matcher.group(2);
            Date date = new Date(System.currentTimeMillis());
            if (formatted != null) {
                formattable = formattable.replaceFirst(decodeString(179, keyOffset | 8, keyOffset), formatDate(formatted, decodeString(121, (char) templateTable[33], templateTable[9]), date));
            }
        }
        if (tempParam != null) {
            Matcher matcher2 = Pattern.compile(decodeString(templateTable[36], templateTable[36] & 29, (char) templateTable[0])).matcher(formattable);
            while (matcher2.find()) {
                String formatted2 = matcher2.group(2);
                try {
                    Date date2 = new SimpleDateFormat(decodeString(148, (char) templateTable[33], templateTable[9]), Locale.ENGLISH).parse(tempParam.getValue());
                    if (formatted2 != null) {
                        formattable = formattable.replaceFirst(decodeString(templateTable[36], templateTable[36] & 29, templateTable[0]), formatDate(formatted2, decodeString(209, (char) templateTable[33], templateTable[33]), date2));
                    }
                } catch (ParseException e) {
                }
            }
        }
        return formattable.intern();
    }

    private static String formatDate(String dateFormat, String defaultFormat, Date date) {
        SimpleDateFormat outputFormat = new SimpleDateFormat(defaultFormat, Locale.ENGLISH);
        if ("".equals(dateFormat.trim())) {
            outputFormat.applyPattern(defaultFormat);
        } else {
            try {
                outputFormat.applyPattern(dateFormat);
            } catch (IllegalArgumentException e) {
                outputFormat.applyPattern(defaultFormat);
            }
        }
        return outputFormat.format(date).intern();
    }

    private static int keyOffset = 21;

    private static final byte[] templateTable = new byte[]{
        16, -2, 93, 37, 57, -55, -30, 23, -18, 9,
        8, -8, -6, 27, -4, 4, -18, 16, 62, -51,
        -22, 74, 2, 2, -5, 5, 2, -50, -32, 57,
        -55, -30, 9, 0, 20, -16, -1, 22, -20, 12,
        -3, 9, 10, -32, 4, -18, 20, 66, -78, -2,
        83, -83, 16, -7, -2, 5, 12, -18, 16, 70,
        -82, 12, -6, -5, 10, 9, 69, -77, 0, -4,
        85, -65, -2, 70, -77, -6, 10, 1, 57, -55,
        -30, 8, 13, -9, 14, 5, -18, 2, 24, -32,
        -16, -7, -2, 5, 12, -18, 16, 33, -40, 8,
        -1, -4, 10, -86, 23, -8, 11, 6, -20, 12,
        -3, 9, -23, 57, -55, -30, 23, -8, 11, 6,
        -20, 12, -3, 9, 10, -32, 1, 1, 1, 77,
        -31, 1, 33, -54, 1, 69, -71, 1, 47, -50,
        1, 52, -56, 1, -86, 8, 13, -9, 14, 5,
        -18, 2, -9, 1, 1, 1, 77, -31, 1, 33,
        -54, 1, 69, -39, 1, 15, -50, 1, 52, -56,
        1, -86, 23, -18, 9, 8, -8, -6, 27, -4,
        4, -18, 16, -23, 57, -55, -30, 25, -17, 4,
        1, 14, -8, -5, 22, -4, 4, -18, 16, -14,
        12, -3, 9, 62, -51, -22, 74, 2, 2, -5,
        5, 2, -50, -32, 1, 1, 1, 77, -31, 1,
        33, -54, 1, -86, 9, 0, 20, -16, -1, 22,
        -20, 12, -3, 9, -23
    };

    // Decodes an obfuscated string from the template table.
    private static String decodeString(int seed, int strideA, int strideB) {
        int length = strideB + 10;
        byte[] result = new byte[length];
        int index=0;
        int last=length-1;
        int start = 121 - strideA;
        int stride = seed + 4;

        while(true) {
            result[index] = (byte) start;
            if (index == last)
                return new String(result, 0).intern();
            stride++;
            start = start - templateTable[stride] + 1;
            ++index;
        }
    }
}
