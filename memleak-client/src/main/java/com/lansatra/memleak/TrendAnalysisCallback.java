package com.lansatra.memleak;

/**
 * Implemented by sinks for histograms that are generated during
 * trend analysis.
 */
public interface TrendAnalysisCallback
{
	/**
	 * Attach a heap histogram.
	 */
	public void receiveHeapHistogram(IHeapHistogram histogram);
}
