/*
 * Contract for turning length text into a BigDecimal and back. In the shown implementations, Short
 * gives a bare number and Long appends the unit.
 */
package com.telvonia.util.math;

import java.io.IOException;
import java.math.BigDecimal;

public interface INumberFormat {
	public enum Format { Short, Long };

	public BigDecimal parse(String input) throws IOException;
	public String format(BigDecimal val, Format format);
}
