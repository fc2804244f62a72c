package com.lansatra.memleak.model_impl;

import com.lansatra.memleak.ConnectionClosedException;
import com.lansatra.memleak.DisconnectCallback;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.event.SessionEvent;
import com.lansatra.memleak.spi.SpiException;

import java.io.IOException;

/**
 * The tool's connection to the memleak server. A connection that ends (the server's disconnect
 * callback) reaches the screens as a session event.
 */
public class MemleakUtil {
	private final MemleakAppContext m_context;

	private final IMemLeak m_memLeak;

	public MemleakUtil(MemleakAppContext context, IMemLeak memLeak) {
		m_context = context;
		m_memLeak = memLeak;
		if (memLeak != null) {
			memLeak.setDisconnectCallback(new DisconnectCallback() {
				public void disconnectEvent(Exception reason) {
					boolean requested = reason instanceof ConnectionClosedException
							&& ((ConnectionClosedException) reason).isIntentionallyClosed();
					m_context.getSessionEventManager().fireEvent(new SessionEvent(MemleakUtil.this,
							requested ? SessionEvent.DISCONNECTED : SessionEvent.CONNECTION_LOST));
				}
			});
		}
	}

	public boolean isConnected() {
		return m_memLeak != null && m_memLeak.isConnected();
	}

	/**
	 * @return the connection, or null when not connected.
	 */
	public IMemLeak getJRockitMemoryLeakSystem() {
		return isConnected() ? m_memLeak : null;
	}

	public void setTrendAnalysisEnabled(boolean enabled) throws SpiException {
		if (isConnected()) {
			m_memLeak.setTrendAnalysisEnabled(enabled);
		}
	}

	/**
	 * @return what the server reports; false when not connected or when the server can't tell.
	 */
	public boolean isTrendAnalysisEnabled() {
		if (!isConnected()) {
			return false;
		}
		try {
			return m_memLeak.isTrendAnalysisEnabled();
		} catch (SpiException e) {
			m_context.handleException(e);
			return false;
		}
	}

	/**
	 * @return the largest arrays of the type, largest first; empty when not connected or on error.
	 */
	public IArraySizeInfo[] getLargestArraysFor(String typeName) {
		if (!isConnected()) {
			return IArraySizeInfo.EMPTY_ARRAY;
		}
		try {
			IArraySizeInfo[] sizes = m_memLeak.getLargestArrays(typeName).get();
			return sizes != null ? sizes : IArraySizeInfo.EMPTY_ARRAY;
		} catch (Exception e) {
			m_context.handleException(e);
			return IArraySizeInfo.EMPTY_ARRAY;
		}
	}

	/**
	 * Closes the connection.
	 */
	public void destroy() {
		if (m_memLeak != null) {
			try {
				m_memLeak.destroy();
			} catch (IOException e) {
				m_context.handleException(e);
			}
		}
	}
}
