/*
 * Lets JAX-RS bind Interval parameters from the ISO-8601 start/end text that Interval.parse reads.
 */
package com.torrotro.deployit.plumbing;

import javax.ws.rs.ext.ParamConverter;

import org.threeten.extra.Interval;

public class IntervalParamConverter implements ParamConverter<Interval> {
	@Override
	public Interval fromString(String s) {
		return Interval.parse(s);
	}

	@Override
	public String toString(Interval interval) {
		return interval.toString();
	}
}
