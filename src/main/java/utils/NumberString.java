/*
 * Spells a money amount in Georgian words. getNumberGeorgianString rounds the value to two
 * decimals and splits it at the one-character splitter. It then joins the spelled whole part, the
 * main-unit abbreviation, the conjunction "და", the spelled fraction and the minor-unit
 * abbreviation. Whole numbers pass down through getNumberFullName, getBillionString,
 * getMillionString and getAtaseuliString. Each of these cuts off its leading digit group and
 * passes the rest down. Every group of up to three digits is spelled by getAseulebiString, which
 * uses getAteuliString for 1 to 99.
 */
package utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberString {
    private static final String asi = "ას";
    private static final String atasi = "ათასი";
    private static final String miliard = "მილიარდი";
    private static final String milion = "მილიონი";
    private static final String wordEnda = "ა";
    private static final String wordEndi = "ი";
    private static final String wordJoin = "და";
    /**
     * Stems for 20, 40, 60 and 80, in that order. Tens are counted in twenties, so 30 is spelled
     * as twenty plus ten.
     */
    private static String[] ateulebi = {"ოც", "ორმოც", "სამოც", "ოთხმოც"};
    /**
     * Stems for 1 to 19, read as ricxvebi[n - 1]. They carry no ending, so callers append "ი" or
     * "ა".
     */
    private static String[] ricxvebi = {"ერთ", "ორ", "სამ", "ოთხ", "ხუთ", "ექვს", "შვიდ", "რვ", "ცხრ", "ათ", "თერთმეტ", "თორმეტ", "ცამეტ", "თოთხმეტ", "თხუთმეტ", "თექვსმეტ", "ჩვიდმეტ", "თვრამეტ", "ცხრამეტ"};



    /**
     * Returns "" when the splitter is not exactly one character or either abbreviation is null.
     * With ".", 1250.049 rounds HALF_UP to "1250.05" and gives "ერთი ათასი ორასორმოცდაათი " +
     * abreviatura + " და ხუთი " + abreviaturaTeti.
     */
    public static String getNumberGeorgianString(double doubleValue, String splitter, String abreviatura, String abreviaturaTeti) {
        if (splitter == null || splitter.isEmpty() || splitter.length() > 1) {
            return "";
        }

        if (abreviatura == null) {
            return "";
        }

        if (abreviaturaTeti == null) {
            return "";
        }

        // toPlainString writes the digits without an exponent, so a value such as 1E10 reaches the
        // digit-length checks downstream as "10000000000.00".
        String wordString = BigDecimal.valueOf(doubleValue).setScale(2, RoundingMode.HALF_UP).toPlainString();

        String intPart = "";
        String floatPart = "00";
        int splitterPosition = wordString.indexOf(splitter

        );
        int length = wordString.length();
        // A single fractional digit, as in "5.5", is padded to "5.50" so the fraction reads as
        // 50 tetri, not 5.
        if (splitterPosition >= 0 && (length - splitterPosition) == 2) {
            wordString = wordString + "0";
        }
        // If the splitter is not found, for example "," against the "." that the plain amount
        // text uses, the fraction falls back to "00" and only the integer part is spelled.
        if (splitterPosition > 0) {
            floatPart = wordString.substring(splitterPosition + 1);
            floatPart = getCoinsFullName(floatPart);
            wordString = wordString.substring(0, splitterPosition);
        } else {
            // Here the fraction is "00 ". Double parsing trims the whitespace and reads it as
            // zero, so the coins are spelled "ნული".
            floatPart = "00 ";
        }
        // A negative amount keeps its minus sign into getNumberFullName, whose positive-only
        // checks spell it as an empty word. A zero fraction is spelled "ნული".
        intPart = getNumberFullName(new Double(wordString).longValue()) + " " + abreviatura + " " + wordJoin + " "
                + getNumberFullName(new Double(floatPart).longValue()) + " " + abreviaturaTeti;

        return intPart;
    }

    /**
     * The fraction digits go through Functions.tryParse. A positive result comes back as its
     * decimal text, which drops a leading zero ("05" gives "5"); anything else gives "00".
     */
    private static String getCoinsFullName(String coins) {

        int coinsInt = Functions.tryParse(coins);
        if (coinsInt > 0) {
            return String.valueOf(coinsInt);
        }
        return "00";
    }

    /**
     * Zero is handled here because every lower method returns an empty string for it. The replace
     * turns any doubled space between word groups into one.
     */
    private static String getNumberFullName(long number) {
        if (number == 0) {
            return "ნული";
        }
        return getBillionString(String.valueOf(number)).replace("  ", " ");
    }

    /**
     * Spells 1 to 999,999,999,999. Up to nine digits go straight to getMillionString. For 10 to 12
     * digits, the first length - 9 digits count billions, so 12345678901 splits into "12" and
     * "345678901". Longer numbers, zero and negatives give "".
     */
    private static String getBillionString(String number) {
        long intValue = tryParseLong(number);
        String word = "";
        if (intValue > 0) {
            String parsedStringValue = String.valueOf(intValue);
            int length = parsedStringValue.length();
            if (length <= 9) {
                return getMillionString(parsedStringValue);
            } else if (length > 9 && length <= 12) {
                int billionDigits = length - 9;
                word = getAseulebiString(parsedStringValue.substring(0, billionDigits)) + " " + miliard + " " + getMillionString(parsedStringValue.substring(billionDigits));
            }
        }
        return word;
    }

    /**
     * Returns 0 instead of throwing for text that is not a long, and getBillionString then treats
     * it as no value.
     */
    private static long tryParseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Up to six digits go to getAtaseuliString; for seven to nine digits, the first length - 6
     * digits go before "მილიონი". An all-zero remainder, as in 1000000, adds only a trailing
     * space.
     */
    private static String getMillionString(String number) {
        long intValue = Functions.tryParse(number);
        String word = "";
        if (intValue > 0) {
            String parsedStringValue = String.valueOf(intValue);
            int length = parsedStringValue.length();
            if (length <= 6) {
                return getAtaseuliString(parsedStringValue);
            } else if (length > 6 && length <= 9) {
                int miliona = length - 6;
                word = getAseulebiString(parsedStringValue.substring(0, miliona)) + " " + milion + " " + getAtaseuliString(parsedStringValue.substring(miliona));
            }
        }
        return word;
    }

    /**
     * The last three digits form the hundreds group and any digits before them count thousands, so
     * 1250 gives "ერთი" + " ათასი " + the spelling of "250". A group such as "000" spells as
     * empty.
     */
    private static String getAtaseuliString(String number) {

        int intValue = Functions.tryParse(number);
        if (intValue > 0) {
            String parsedStringValue = String.valueOf(intValue);
            if (parsedStringValue.length() <= 3) {
                return getAseulebiString(parsedStringValue);
            } else {
                return getAseulebiString(parsedStringValue.substring(0, parsedStringValue.length() - 3)) + " " + atasi + " " + getAseulebiString(parsedStringValue.substring(parsedStringValue.length() - 3));
            }
        }
        return "";
    }

    /**
     * Spells a group of at most three digits. One or two digits go to getAteuliString. A leading
     * zero left by cutting a group, as in "045", is dropped.
     */
    private static String getAseulebiString(String number) {
        if (number == null || number.isEmpty()) {
            return "";
        }
        if (number.length() == 2 || number.length() == 1) {
            return getAteuliString(number);
        }
        int intValue = Functions.tryParse(number);
        if (intValue > 0) {
            if (number.startsWith("0")) {
                return getAteuliString(number.substring(1, number.length()));
            } else if (number.startsWith("1")) {
                String value = getAteuliString(number.substring(1, number.length()));
                if (!value.isEmpty()) {
                    return asi + value;
                } else {
                    return asi + wordEndi;
                }
            } else if (number.startsWith("8") || number.startsWith("9")) {
                String value = getAteuliString(number.substring(1, number.length()));
                if (!value.isEmpty()) {
                    return ricxvebi[Integer.valueOf(number.substring(0, 1)) - 1] + wordEnda + asi + value;
                } else {
                    return ricxvebi[Integer.valueOf(number.substring(0, 1)) - 1] + wordEnda + asi + wordEndi;
                }
            } else {
                // Other hundreds join the stem, "ას" and the rest, so 250 gives "ორ" + "ას" +
                // "ორმოცდაათი".
                String value = getAteuliString(number.substring(1, number.length()));
                if (!value.isEmpty()) {
                    return ricxvebi[Integer.valueOf(number.substring(0, 1)) - 1] + asi + value;
                } else {
                    return ricxvebi[Integer.valueOf(number.substring(0, 1)) - 1] + asi + wordEndi;
                }
            }
        }
        return "";
    }

    // Single digits 8 and 9 take the ending "ა", every other number takes "ი"
    private static String getAteuliString(String number) {
        // Covers 1 to 99 only; 0 and anything above 99 give "". Above twenty, the result is the
        // twenty-multiple plus "და" plus the remainder from ricxvebi. So 38 is "ოც" + "და" +
        // "თვრამეტ" + "ი", while 28 ends in "ა" because its remainder 8 is below ten.
        if (number != null && !number.isEmpty()) {
            int intNumber = Functions.tryParse(number);
            if (intNumber > 0) {
                if (intNumber > 0 && intNumber <= 19) {
                    return ricxvebi[intNumber - 1] + (number.substring(number.length() - 1).equals("8") || number.substring(number.length() - 1).equals("9") ? (intNumber < 10 ? wordEnda : wordEndi) : wordEndi);
                } else if (intNumber == 20) {
                    return ateulebi[0] + wordEndi;
                } else if (intNumber > 20 && intNumber <= 39) {
                    return ateulebi[0] + wordJoin + ricxvebi[intNumber - 21] + (number.substring(number.length() - 1).equals("8") || number.substring(number.length() - 1).equals("9") ? (intNumber < 30 ? wordEnda : wordEndi) : wordEndi);
                } else if (intNumber == 40) {
                    return ateulebi[1] + wordEndi;
                } else if (intNumber > 40 && intNumber <= 59) {
                    return ateulebi[1] + wordJoin + ricxvebi[intNumber - 41] + (number.substring(number.length() - 1).equals("8") || number.substring(number.length() - 1).equals("9") ? (intNumber < 50 ? wordEnda : wordEndi) : wordEndi);
                } else if (intNumber == 60) {
                    return ateulebi[2] + wordEndi;
                } else if (intNumber > 60 && intNumber <= 79) {
                    return ateulebi[2] + wordJoin + ricxvebi[intNumber - 61] + (number.substring(number.length() - 1).equals("8") || number.substring(number.length() - 1).equals("9") ? (intNumber < 70 ? wordEnda : wordEndi) : wordEndi);
                } else if (intNumber == 80) {
                    return ateulebi[3] + wordEndi;
                } else if (intNumber > 80 && intNumber <= 99) {
                    return ateulebi[3] + wordJoin + ricxvebi[intNumber - 81] + (number.substring(number.length() - 1).equals("8") || number.substring(number.length() - 1).equals("9") ? (intNumber < 90 ? wordEnda : wordEndi) : wordEndi);
                }
            }
        }
        return "";
    }

}
