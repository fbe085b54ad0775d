/*
 * Parses centimetre text into millimetres and formats millimetres back as centimetres with one
 * decimal digit. One token is read as centimetres. Two whitespace-separated tokens are read as
 * metres, then centimetres.
 */
package com.telvonia.util.math;

import java.io.IOException;
import java.math.BigDecimal;

public class MetricFormat implements INumberFormat {
	
	@Override
	public BigDecimal parse(String input) throws IOException {
		

		BigDecimal decimal = BigDecimal.ZERO;


		// Blank input gives zero. Leading whitespace makes split produce an empty first token,
		// which BigDecimal rejects and which is reported as IOException.
		if (input != null && input.trim().length() != 0) {

			decimal = BigDecimal.ZERO;

			String parts[] = input.split("\\s+");

			if (parts.length > 2)
				throw new IOException("Invalid Metric String: " + input);

			try {
				if (parts.length == 1)
					decimal = parseCM(parts[0]);
				else {
					// Metres times 1000 plus centimetres times 10, so "1 50" gives 1500 mm.
					BigDecimal val = new BigDecimal(parts[0]).multiply(BigDecimal.valueOf(1000));
					decimal = val.add(parseCM(parts[1]));
				}
			} catch (Throwable t) {
				t.printStackTrace();

				throw new IOException("Unable to parse Metric string: " + input);
			}

		}


		return decimal;
	}

	/**
	 * Centimetres to millimetres: "2.5" gives 25.0.
	 */
	private BigDecimal parseCM(String in) // returns mm
	{
		return new BigDecimal(in).multiply(BigDecimal.TEN);
	}
	

	/**
	 * Whole centimetres come from the truncated quotient, and the digit after the point from the
	 * remainder mod 10 truncated to an int. So 1234.7 mm gives 123 and 4, printed as 123.4, and
	 * the 0.7 mm is dropped.
	 */
	@Override
	public String format(BigDecimal val, INumberFormat.Format format) {

		int cm = val.divide(BigDecimal.TEN).intValue();
		int mm = val.remainder(BigDecimal.TEN).intValue();

		String cstr = String.valueOf(cm);

		if (mm != 0) {
			cstr += "." + String.valueOf(mm);
		}
		
		if (format == Format.Long)
			cstr += " cm";

		return cstr;
	}
}
