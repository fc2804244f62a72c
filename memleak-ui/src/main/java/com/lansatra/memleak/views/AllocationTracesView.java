package com.lansatra.memleak.views;

import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.AllocTraceCallback;
import com.lansatra.memleak.ILocation;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.IMethodInfo;
import com.lansatra.memleak.ITrace;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.event.SessionEvent;
import com.lansatra.memleak.event.SessionEventListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.eclipse.osgi.util.NLS;

/**
 * The allocation stack traces of one type: tracing is turned on for the type, each trace the
 * server sends is added (equal stacks summed), the buffered traces are polled every few seconds,
 * and tracing is turned off when the view moves to another type, on Stop, or when the connection
 * ends.
 */
public class AllocationTracesView extends JPanel implements AllocTraceCallback, SessionEventListener {
	private static final long serialVersionUID = 1L;

	/** How many traces the server buffers before it sends them. */
	private static final int BUFFER_SIZE = 100;

	/** Every how many allocations of the type one is traced. */
	private static final int TRACE_INTERVAL = 1;

	private static final int POLL_MILLIS = 2000;

	private final MemleakAppContext m_context;

	/** The traced type, null when not tracing. */
	private String m_typeName;

	/** Stack text to its allocation count. */
	private final Map<String, Integer> m_counts = new LinkedHashMap<String, Integer>();

	private final JLabel m_status = new JLabel(Messages.AllocTraces_NOT_TRACING);

	private final JTextArea m_text = new JTextArea();

	private final JButton m_stopButton = new JButton(Messages.AllocTraces_STOP);

	private final Timer m_pollTimer = new Timer(POLL_MILLIS, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			poll();
		}
	});

	public AllocationTracesView(MemleakAppContext context) {
		super(new BorderLayout());
		m_context = context;
		m_text.setEditable(false);
		m_text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		m_stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopTracing();
			}
		});
		m_stopButton.setEnabled(false);
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(m_status);
		top.add(m_stopButton);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(m_text), BorderLayout.CENTER);
		context.getSessionEventManager().addListener(this);
	}

	/**
	 * Traces the allocations of the type, in place of the type traced before.
	 */
	public void showTracesFor(String typeName) {
		stopTracing();
		m_counts.clear();
		m_text.setText("");
		IMemLeak memLeak = m_context.getUtil().getJRockitMemoryLeakSystem();
		if (memLeak == null) {
			return;
		}
		try {
			memLeak.enableAllocTracesForClass(typeName, BUFFER_SIZE, TRACE_INTERVAL, this);
			m_typeName = typeName;
			m_pollTimer.start();
		} catch (Exception e) {
			m_context.handleException(e);
		}
		updateStatus();
	}

	/**
	 * Turns tracing off.
	 */
	public void stopTracing() {
		m_pollTimer.stop();
		if (m_typeName != null) {
			m_typeName = null;
			IMemLeak memLeak = m_context.getUtil().getJRockitMemoryLeakSystem();
			if (memLeak != null) {
				try {
					memLeak.disableAllocTraces();
				} catch (Exception e) {
					m_context.handleException(e);
				}
			}
		}
		updateStatus();
	}

	/** The traced type, or null. */
	public String getTracedType() {
		return m_typeName;
	}

	/** The traces shown. */
	public String getTracesText() {
		return m_text.getText();
	}

	/** Asks the server for its buffered traces; they arrive through receiveAllocTraces. */
	private void poll() {
		final IMemLeak memLeak = m_context.getUtil().getJRockitMemoryLeakSystem();
		if (memLeak == null || m_typeName == null) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					memLeak.pollAllocationTraces();
				} catch (IllegalStateException e) {
					// Tracing was turned off meanwhile.
				} catch (Exception e) {
					m_context.handleException(e);
				}
			}
		}, "Alloc-trace-poller").start(); //$NON-NLS-1$
	}

	/** Called by the connection's thread. */
	public void receiveAllocTraces(final ITrace[] traces) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (m_typeName != null) {
					addTraces(traces);
				}
			}
		});
	}

	private void addTraces(ITrace[] traces) {
		for (ITrace trace : traces) {
			String stack = stackText(trace);
			Integer count = m_counts.get(stack);
			m_counts.put(stack, (count != null ? count.intValue() : 0) + trace.getCount());
		}
		// Most frequent stacks first.
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(m_counts.entrySet());
		Collections.sort(entries, new java.util.Comparator<Map.Entry<String, Integer>>() {
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
				return b.getValue().compareTo(a.getValue());
			}
		});
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : entries) {
			sb.append(NLS.bind(Messages.AllocTraces_COUNT, entry.getValue())).append('\n');
			sb.append(entry.getKey()).append('\n');
		}
		m_text.setText(sb.toString());
		m_text.setCaretPosition(0);
	}

	private static String stackText(ITrace trace) {
		StringBuilder sb = new StringBuilder();
		for (ILocation location : trace.getStack()) {
			IMethodInfo method = location.getMethodInfo();
			sb.append("    at ");
			if (method != null) {
				sb.append(method.getDeclaringClassInfo().getName()).append('.').append(method.getName());
			} else {
				sb.append('?');
			}
			sb.append(location.isNative() ? " (native)" : " (line " + location.getLine() + ")");
			sb.append('\n');
		}
		return sb.toString();
	}

	private void updateStatus() {
		m_status.setText(m_typeName != null ? NLS.bind(Messages.AllocTraces_TRACING, m_typeName)
				: Messages.AllocTraces_NOT_TRACING);
		m_stopButton.setEnabled(m_typeName != null);
	}

	/** When the connection ends, so does tracing. */
	public void sessionEvent(SessionEvent evt) {
		if (evt.getEventType() == SessionEvent.DISCONNECTED
				|| evt.getEventType() == SessionEvent.CONNECTION_LOST) {
			m_pollTimer.stop();
			m_typeName = null;
			updateStatus();
		}
	}
}
