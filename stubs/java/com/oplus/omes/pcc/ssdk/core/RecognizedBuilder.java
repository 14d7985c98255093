// Stand-in for the vendor's sensitive-text recognizer (com.oplus.omes.pcc.ssdk.core.RecognizedBuilder):
// builds a recognizer that finds, with patterns, e-mail addresses ("Email"), mainland ID numbers
// with a valid check digit ("IdCard"), bank card numbers that pass the Luhn check ("BankCard"),
// phone numbers ("Phone") and Chinese postal addresses ("Address").
package com.oplus.omes.pcc.ssdk.core;

import android.content.Context;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecognizedBuilder {
    private static final String[] TYPES = {"Email", "IdCard", "BankCard", "Phone", "Address"};
    private static final Pattern[] PATTERNS = {
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"),
            Pattern.compile("(?<!\\d)\\d{17}[\\dXx](?![\\dXx])"),
            Pattern.compile("(?<!\\d)\\d{16,19}(?!\\d)"),
            Pattern.compile("(?<![\\d+])(?:(?:\\+|00)?86[- ]?)?1[3-9]\\d{9}(?!\\d)|(?<!\\d)0\\d{2,3}-\\d{7,8}(?!\\d)"),
            Pattern.compile("[\\u4e00-\\u9fa5]{2,9}(?:省|自治区|市)[\\u4e00-\\u9fa5]{1,9}(?:市|区|县|州)"
                    + "(?:[\\u4e00-\\u9fa5\\d]{1,20}?(?:路|街|道|巷|村|镇|乡))?(?:\\d+号)?"),
    };

    public static IRecognizedManager build(Context context) {
        return RecognizedBuilder::recognize;
    }

    static List<MatchedText> recognize(String text) {
        List<MatchedText> found = new ArrayList<>();
        if (text == null) return found;
        for (int i = 0; i < PATTERNS.length; i++) {
            Matcher m = PATTERNS[i].matcher(text);
            while (m.find()) {
                String value = m.group();
                if ("IdCard".equals(TYPES[i]) && !validIdCard(value)) continue;
                if ("BankCard".equals(TYPES[i]) && !luhn(value)) continue;
                if (!overlaps(found, m.start(), m.end())) {
                    found.add(new MatchedText(m.start(), m.end(), TYPES[i], value));
                }
            }
        }
        found.sort(Comparator.comparingInt(MatchedText::getStart));
        return found;
    }

    private static boolean overlaps(List<MatchedText> found, int start, int end) {
        for (MatchedText t : found) {
            if (start < t.getEnd() && t.getStart() < end) return true;
        }
        return false;
    }

    /** Mainland resident ID: weighted sum of the first 17 digits gives the check character. */
    private static boolean validIdCard(String id) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String checks = "10X98765432";
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        return Character.toUpperCase(id.charAt(17)) == checks.charAt(sum % 11);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        boolean dbl = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }
}
