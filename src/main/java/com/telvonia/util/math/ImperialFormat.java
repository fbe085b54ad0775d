/*
 * Converts imperial length text such as 3' 4 1/2" into a BigDecimal in millimetres, and formats
 * millimetres back as inches. parse tries five regular-expression shapes, from most to least
 * specific. It builds inches from feet, inches and a fraction, then multiplies by CONVERSION. If
 * no shape matches, the trimmed text is read as a plain number of inches. format divides by
 * CONVERSION and writes whole inches plus a fraction in sixteenths.
 */
package com.telvonia.util.math;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImperialFormat implements INumberFormat {
	
	/**
	 * 25.4, stored as unscaled value 254 with scale 1, is the number of millimetres in one inch.
	 */
	public static final BigDecimal CONVERSION = BigDecimal.valueOf(254,1);
	/**
	 * Accepts digits, dots and commas. A comma is then rejected by new BigDecimal, which number
	 * turns into an IOException.
	 */
	private static final String DEC_NUMBER = "([0-9\\.,]+)";

	public ImperialFormat() {
	}
	
	/**
	 * Null or blank input returns zero rather than throwing.
	 */
	@Override
	public BigDecimal parse(String in) throws IOException {
		
		BigDecimal decimal = BigDecimal.ZERO;
		
		if (in != null && in.trim().length() != 0) {
			in = in.trim();

			decimal = BigDecimal.ZERO;

			Pattern p;
			Matcher m;
			
			// 3' 4 1/2"
			p = Pattern.compile(DEC_NUMBER + "[\\s ']+" + DEC_NUMBER + "[\\ \"]+([0-9]+)\\s*/\\s*([0-9]+)\\s*\"?");
			m = p.matcher(in);
			if (m.matches()) {
				// Feet times 12, plus inches, plus the fraction. For example, 3' 4 1/2" is 36 + 4
				// + 0.5 = 40.5 inches, which times 25.4 gives 1028.7 mm.
				BigDecimal val = number(m.group(1)).multiply(BigDecimal.valueOf(12));
				val = val.add(number(m.group(2)));
				val = val.add(fraction(m.group(3), m.group(4)));
				decimal = val.multiply(CONVERSION);
			} else {
				
				//3' 1/2" or 3 1/2
				p = Pattern.compile(DEC_NUMBER + "([\\s'\"]+)" + "([0-9]+)\\s*/\\s*([0-9]+)\\s*\"?");
				m = p.matcher(in);
				if (m.matches()) {
					BigDecimal val = number(m.group(1));
					// Group 2 is the separator. Only a bare apostrophe after trimming means feet,
					// so 3' 1/2" is 36.5 inches while 3 1/2 is 3.5 inches.
					if ("'".equals(m.group(2).trim()))
						val = val.multiply(BigDecimal.valueOf(12));
					
					val = val.add(fraction(m.group(3), m.group(4)));
					decimal = val.multiply(CONVERSION);
				} else {
					// 1/2
					p = Pattern.compile("([0-9]+)\\s*/\\s*([0-9]+)");
					m = p.matcher(in);
					if (m.matches()) {
						// A lone fraction is taken as inches: 1/2 gives 0.5 × 25.4 = 12.7 mm.
						BigDecimal val = fraction(m.group(1), m.group(2));
						decimal = val.multiply(CONVERSION);
					} else {
						//3' 4" or 3' 4.5"
						p = Pattern.compile(DEC_NUMBER + "[\\s ']+" + DEC_NUMBER + "[\\ \"]");
						m = p.matcher(in);
						if (m.matches()) {
							BigDecimal val = number(m.group(1)).multiply(BigDecimal.valueOf(12));
							val = val.add(number(m.group(2)));
							decimal = val.multiply(CONVERSION);
						} else {
							//3.4' , 3.4" 
							p = Pattern.compile(DEC_NUMBER + "([\\s '\"]+)");
							m = p.matcher(in);
							if (m.matches()) {
								// A single number with trailing marks is feet only if the trimmed
								// marks are just an apostrophe; otherwise it is inches. For
								// example, 3.4' is 40.8 inches.
								BigDecimal val = number(m.group(1));
								if ("'".equals(m.group(2).trim()))
									val = val.multiply(BigDecimal.valueOf(12));
								
								decimal = val.multiply(CONVERSION);
							} else {
								// A bare number with no marks is read as inches; anything else
								// becomes an IOException naming the input.
								try {
									decimal = new BigDecimal(in).multiply(CONVERSION);
								} catch (Exception e) {
									throw new IOException("Invalid Imperial Number: " + in);
								}
							}
						}
						
					}
				}
			}
		}
		

		return decimal;
	}
	
	
    /**
     * Writes a double number of inches, rounded to the nearest sixteenth. For example, 2.47 × 16 =
     * 39.52 rounds to 40, and 40/16 = 2.5 prints as 2 1/2. Values under one inch print only the
     * fraction, so 0.25 gives 1/4.
     */
    public String formatImperial(double val) 
    {
        // Rounded to sixteenths first, so a fraction that rounds up to a whole inch carries over.
        val = Math.round(val * 16) / 16.0;
        int num = (int) Math.floor(val);
        double dec = val - num;
        String sval = String.valueOf(num);


        if (dec > 0) {
            int denom = 16;
            // After rounding, dec is an exact multiple of 1/16, so numer lands between 1 and 15.
            int numer = (int) Math.round(denom * dec);
            long gcd = gcd(numer, denom);

            if (num == 0)
                sval = "";
            else
                sval += " ";

            sval += String.valueOf((int) (numer / gcd)) + "/" + String.valueOf((int) (denom / gcd));
        }

        return sval;
    }
	    
	    
    
    /**
     * Divides millimetres by 25.4 to four decimal places and keeps the whole inches. The remainder
     * is truncated down to sixteenths, not rounded. For example, 100 mm is 3.9370 inches; 0.9370 ×
     * 16 = 14.992 truncates to 14, and gcd 2 reduces it to 7/8. The result is 3 7/8, with "
     * inches" appended in Long form.
     */
    @Override
	public String format(BigDecimal val, INumberFormat.Format format) {

    	// convert
		BigDecimal decimal = val.divide(CONVERSION, 4, RoundingMode.HALF_EVEN);
		int num = decimal.intValue();
        BigDecimal dec = decimal.subtract(BigDecimal.valueOf(num));
        String sval = String.valueOf(num);

        // Less than a sixteenth shows no fraction.
        if (dec.compareTo(BigDecimal.valueOf(625, 4)) >= 0) {
            int denom = 16; // increase this for more fine increments
            int numer = dec.multiply(BigDecimal.valueOf(denom)).intValue();
            long gcd = gcd(numer, denom);

            if (num == 0)
                sval = "";
            else
                sval += " ";

            sval += String.valueOf(numer / gcd) + "/" + String.valueOf(denom / gcd);
        }
        
        if (format == Format.Long)
        	sval += " inches";

        return sval;
	}
	
    /**
     * Euclid's algorithm. For example, gcd(14, 16) steps (14,16) → (16,14) → (14,2) → (2,0) and
     * returns 2.
     */
    private final static long gcd(long a, long b) 
    {
        while (b > 0) {
            long temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    
    // 1 inch is 25.4 mm exactly
    public static BigDecimal inchesToMM(BigDecimal in)
    {
    	return in.multiply(CONVERSION);
    }
    
    /**
     * Wraps NumberFormatException so a bad number group is reported as IOException.
     */
    private BigDecimal number(String in) throws IOException {
    	try {
    		return new BigDecimal(in);
    	} catch (NumberFormatException e) {
    		throw new IOException("Invalid Imperial Number: " + in);
    	}
    }

    /**
     * Allows numerators up to the denominator, and only denominators 2, 4, 8 or 16. This keeps n/d
     * a terminating decimal, so divide without a scale does not throw. 3/4 gives 0.75, while 5/4
     * is rejected.
     */
    private BigDecimal fraction(String num, String den) throws IOException {
    	BigDecimal n = new BigDecimal(num);
    	BigDecimal d = new BigDecimal(den);
    	
    	if (n.intValue() > d.intValue())
    		throw new IOException("Improper Fraction.  The denominator must be smaller than the numerator.");
    	
    	int dint = d.intValue();		
    	
    	if (!(dint == 2 | dint == 4 | dint == 8 | dint == 16)) 
    		throw new IOException("Can only support measurement fractions.  Make sure the denominator is 2, 4, 8 or 16 of an Inch.");
    	
    	return n.divide(d);
    }

}
