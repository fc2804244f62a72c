/*
 * Swing panel that shows a sortable, filterable table of heap histogram trend data and drives
 * trend analysis (start, pause, resume, stop) against the connected VM through MemleakUtil. New
 * data arrives two ways: a Swing Timer polls at a preference-controlled interval, and the VM can
 * push histograms through receiveHeapHistogram; both end in updateHistogramPreservingSelection on
 * the event thread. The running, paused and in-flight flags are shared state read by
 * enableDisableControls, which must be called after each state change so the registered
 * ActionCommands match it. Session and preference listeners are attached only while the panel is
 * displayed.
 */
package com.lansatra.memleak.trend;

import com.lansatra.mc.memleak.ui.MemleakPlugin;
import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.memleak.ArraySizeInfo;
import com.lansatra.memleak.HeapHistogram;
import com.lansatra.memleak.ITypeInfo;
import com.lansatra.memleak.MemLeak;
import com.lansatra.memleak.MemLeakServerException;
import com.lansatra.memleak.TrendAnalysisCallback;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.event.SessionEvent;
import com.lansatra.memleak.event.SessionEventListener;
import com.lansatra.memleak.model_impl.MemleakModel;
import com.lansatra.memleak.model_impl.MemleakUtil;
import com.lansatra.memleak.model_impl.TrendAnalysisTableModel;
import com.lansatra.memleak.swingutils.table.FitTable;
import com.lansatra.memleak.swingutils.xmlactions.ActionCommand;
import com.lansatra.memleak.swingutils.xmlactions.ActionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;

/**
 * Displays the trend data.
 */
public class TrendTablePane extends JPanel implements SessionEventListener, TrendAnalysisCallback,
        IPropertyChangeListener {
    private static final long serialVersionUID = 6294625739478430642L;

    public static final String TREND_TITLE = Messages.TrendAnalysis_TITLE;

    /**
     * Taken from util.isTrendAnalysisEnabled() after each start or stop rather than set directly,
     * so it reflects what the connection reports.
     */
    private boolean m_isTrendAnalysisRunning;

    /**
     * Pausing keeps the poll timer running; PollTimerListener and receiveHeapHistogram just skip
     * updates while this is true.
     */
    private boolean m_isTrendAnalysisPaused;

    /**
     * Milliseconds; must stay declared before m_pollTimer because that field's initializer reads
     * it, giving an initial 10000 ms delay until preferences are applied.
     */
    private int m_pollInterval = 10000;

    private Timer m_pollTimer = new Timer(m_pollInterval, new PollTimerListener());

    /**
     * Last cutoff fraction pushed to the label and the leak system; starts at 0.0 so the first
     * preference read normally counts as a change.
     */
    private double m_currentCutoff;

    private JTextField m_filterText;

    private JLabel m_cutoffLabel;

    private JPopupMenu m_popupMenu;

    private FitTable m_trendTable;

    private MemleakModel m_memleakModel;

    private ActionManager m_actionManager;

    private ActionCommand m_pauseCommand;

    private ActionCommand m_startCommand;

    private ActionCommand m_stopCommand;

    private ActionCommand m_reloadCommand;

    private ActionCommand m_showTypeGraphCommand;

    private ActionCommand m_showAllocationStackTraceCommand;

    private ActionCommand m_listLargestArraysCommand;
    
    //flag to make sure only one thread is at the moment trying
    //to retrieve a histogram from vm
	private boolean histogramUpdateRunning = false;

    /**
     * Fires on the event thread every m_pollInterval ms once startPollTimer has run.
     */
    class PollTimerListener implements ActionListener
    {

        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent event) {
            if (!isTrendAnalysisPaused()) {
                updateTrendData();
            }
        }

    }

    class MyMouseListener extends MouseAdapter {

        /**
         * Opens the popup if this press is the platform's popup trigger; a plain double-click
         * opens the type graph for the selected row, but only while connected.
         */
        public void mousePressed(MouseEvent event) {
            maybeShowPopup(event);
            if (!event.isPopupTrigger() && event.getClickCount() == 2) {
                if (getUtil().isConnected()) {
                    showTypeGraph();
                }
            }
        }

        /**
         * Popup trigger is checked on both press and release because platforms raise it on
         * different ones.
         */
        public void mouseReleased(MouseEvent event) {
            maybeShowPopup(event);
        }

        private void maybeShowPopup(MouseEvent event) {
            if (event.isPopupTrigger()) {
                // No popup on an empty selection, since every popup action works on the selected
                // row.
                if (getTrendTable().getSelectedRow() >= 0) {
                    m_popupMenu.show(event.getComponent(), event.getX(), event.getY());
                }
            }
        }
    }

    public TrendTablePane(MemleakModel model, ActionManager actionManager) {
        m_memleakModel = model;
        m_actionManager = actionManager;
        initialize();
    }

    /**
     * Initializes the contents of this pane.
     */
    private void initialize() {
        // Actions must be registered with the ActionManager before the popup is built, since the
        // popup is created by the manager's UI factory.
        initActions();
        m_popupMenu = initPopupMenu();

        setLayout(new BorderLayout());

        JPanel tablePanel = new JPanel(new GridLayout(1, 1));
        tablePanel.add(new JScrollPane(getTrendTable()));

        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(createFilterPanel(), BorderLayout.CENTER);
        // Passing true reads the cutoff preference, builds the label and pushes the cutoff to the
        // leak system if it differs from 0.0.
        statusPanel.add(getCutoffLabel(true), BorderLayout.SOUTH);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(tablePanel, BorderLayout.CENTER);
        contentPanel.add(statusPanel, BorderLayout.SOUTH);

        add(contentPanel, BorderLayout.CENTER);
        // Sets the initial enabled state of all commands; with no selection and nothing running
        // only start and reload can be enabled.
        enableDisableControls();
    }

    private void initActions() {
        m_pauseCommand = new ActionCommand(this, "pause-command") {
            private static final long serialVersionUID = 8907747147636989794L;

            public void execute() {
                pauseTrendAnalysis();
            }
        };

        m_stopCommand = new ActionCommand(this, "stop-command") {
            private static final long serialVersionUID = 5710972832972955226L;

            public void execute() {
                stopTrendAnalysis();
            }
        };

        m_startCommand = new ActionCommand(this, "start-command") {
            private static final long serialVersionUID = -153450846994975949L;

            public void execute() {
                startTrendAnalysis();
            }
        };

        m_showTypeGraphCommand = new ActionCommand(this, "show-type-graph-command") {
            private static final long serialVersionUID = -8839501610266424536L;

            public void execute() {
                showTypeGraph();
            }
        };

        m_showAllocationStackTraceCommand = new ActionCommand(this, "show-allocation-stack-trace-command") {
            private static final long serialVersionUID = -3870278818123530145L;

            public void execute() {
                showAllocTraces();
            }
        };

        m_listLargestArraysCommand = new ActionCommand(this, "largest-arrays-command") {
            private static final long serialVersionUID = 4395508268804331475L;

            public void execute() {
                listLargestArrays();
            }
        };

        m_reloadCommand = new ActionCommand(this, "reload-command") {
            private static final long serialVersionUID = 4581431188306419508L;

            public void execute() {
                updateTrendData();
            }
        };

        // install the actions into the GUI
        m_actionManager.addActionCommand(m_pauseCommand);
        m_actionManager.addActionCommand(m_startCommand);
        m_actionManager.addActionCommand(m_stopCommand);
        m_actionManager.addActionCommand(m_showTypeGraphCommand);
        m_actionManager.addActionCommand(m_showAllocationStackTraceCommand);
        m_actionManager.addActionCommand(m_listLargestArraysCommand);
        m_actionManager.addActionCommand(m_reloadCommand);
    }

    private void listLargestArrays() {
        ITypeInfo typeInfo = getSoleSelectedTypeInfo();
        // Assumes exactly one row is selected; the command is enabled only in that case, and only
        // when the selected type is an array.
        ArraySizeInfo[] largest = getUtil().getLargestArraysFor(typeInfo.getTypeName());
        getContext().showLargestArraysFor(typeInfo.getTypeName(), largest);
        enableDisableControls();
    }

    public JPopupMenu initPopupMenu() {
        return m_actionManager.getUIFactory().createPopup("trend-popup");
    }

    /**
     * Returns the trendTable.
     */
    private JTable getTrendTable() {
        // Built lazily on first call; initialize triggers it, and every later call returns the
        // same table.
        if (m_trendTable == null) {
            TrendAnalysisTableModel trendAnalysisTableModel = m_memleakModel.getTrendAnalysisTableModel();
            m_trendTable = new FitTable(trendAnalysisTableModel);
            m_trendTable.setResizeColumn(0);
            m_trendTable.setRowHeight(18);
            m_trendTable.getTableHeader().setReorderingAllowed(false);
            m_trendTable.setGridColor(Color.lightGray);
            TrendTableCellRenderer cellRenderer = new TrendTableCellRenderer();
            TrendTableHeaderRenderer headerRenderer = new TrendTableHeaderRenderer();
            // One shared cell renderer and one shared header renderer instance serve every column.
            for (int i = 0; i < m_trendTable.getColumnCount(); i++) {
                TableColumn col = m_trendTable.getColumn(m_trendTable.getColumnName(i));
                col.setCellRenderer(cellRenderer);
                col.setHeaderRenderer(headerRenderer);
            }
            m_trendTable.getTableHeader().setReorderingAllowed(false);
            m_trendTable.addMouseListener(new MyMouseListener());
            // Single selection keeps getSelectedRowCount at 0 or 1, matching the checks in
            // getSoleSelectedTypeInfo and enableDisableControls.
            m_trendTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Add sorting
            addMouseListenerToHeaderInTable(m_trendTable);

            m_trendTable.getSelectionModel()
                .addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent event) {
                        // Selection changes switch the row-dependent commands (type graph,
                        // allocation traces, largest arrays) on or off.
                        enableDisableControls();
                    }
                });
        }
        return m_trendTable;
    }

    private JPanel createFilterPanel() {
        m_filterText = new JTextField(40);
        // Enter re-applies the filter; the document listener below also re-applies it on every
        // insert, removal or attribute change, so the table follows each keystroke.
        m_filterText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyFilter();
            }
        });

        // also add a document listener to update as the user types
        m_filterText.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });

        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filterPanel.add(new JLabel(Messages.TrendAnalysis_TYPE_FILTER_LABEL));
        filterPanel.add(m_filterText);
        return filterPanel;
    }

    private void applyFilter() {
        // The raw field text goes to the table model as is; how it matches names is decided there.
        getTrendTableModel().setNameFilter(m_filterText.getText());
    }

    /**
     * Adds listeners for clicking on the column headers of a table and sorting
     * the rows immediately.
     * 
     * @param table the table to add sorting
     */
    public void addMouseListenerToHeaderInTable(JTable table) {
        final JTable tableView = table;
        tableView.setColumnSelectionAllowed(false);
        MouseAdapter listMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = tableView.getColumnModel();
                // The x position maps to a view column, which is converted to the model index that
                // sortByColumn expects.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = tableView.convertColumnIndexToModel(viewColumn);
                // Single click
                if (e.getClickCount() == 1 && tableView.getModel().getRowCount() > 0) {
                    ((TrendAnalysisTableModel) tableView.getModel()).sortByColumn(column);
                }
            }
        };
        JTableHeader th = tableView.getTableHeader();
        th.addMouseListener(listMouseListener);
    }

    /**
     * Returns the trendTableModel.
     */
    private TrendAnalysisTableModel getTrendTableModel() {
        return (TrendAnalysisTableModel) getTrendTable().getModel();
    }

    public boolean isTrendAnalysisStarted() {
        return m_isTrendAnalysisRunning;
    }

    private boolean isTrendAnalysisPaused() {
        return m_isTrendAnalysisPaused;
    }

    private void setTrendAnalysisPaused(boolean paused) {
        m_isTrendAnalysisPaused = paused;

    }

    public void startTrendAnalysis() {
        // Resuming from pause only clears the flag: the callback, VM setting and poll timer stay
        // as they were.
        if (isTrendAnalysisPaused()) {
            setTrendAnalysisPaused(false);
            enableDisableControls();
            return;
        }

        MemleakAppContext context = getContext();
        MemleakUtil util = context.getUtil();
        if (util.isConnected()) {
            try {
                // The callback is registered before trend analysis is enabled so pushed histograms
                // reach receiveHeapHistogram.
                util.getJRockitMemoryLeakSystem().setTrendAnalysisCallback(this);
                util.setTrendAnalysisEnabled(true);
                m_isTrendAnalysisRunning = util.isTrendAnalysisEnabled();
                enableDisableControls();
                // Listeners are notified after the running flag and controls are updated, so they
                // see the new state.
                context.getSessionEventManager().fireStateChanges(this);
                startPollTimer();
                // Fetches one histogram at once instead of waiting for the first timer tick.
                updateTrendData();
            } catch (IOException e) {
                context.handleException(e);
            }
        }
    }

    private void stopTrendAnalysis() {
        stopPollTimer();
        // Clearing pause means a later start goes through the full start path instead of only
        // resuming.
        setTrendAnalysisPaused(false);
        MemleakAppContext context = getContext();
        MemleakUtil util = context.getUtil();
        try {
            // Detaching the callback also disables trend analysis in the VM (MemLeak does both), so
            // the running flag below, taken from what the VM reports, turns false.
            util.getJRockitMemoryLeakSystem().setTrendAnalysisCallback(null);
        } catch (IOException e) {
            context.handleException(e);
        }
        // Read even when detaching failed, so the flag follows whatever the util reports
        // afterwards.
        m_isTrendAnalysisRunning = util.isTrendAnalysisEnabled();
        enableDisableControls();
        context.getSessionEventManager().fireStateChanges(this);
    }

    private void pauseTrendAnalysis() {
        setTrendAnalysisPaused(true);
        enableDisableControls();
    }

    /**
     * Runs on the background "Histogram-updater" thread from updateTrendData; it applies the
     * current cutoff preference before each fetch and returns null after reporting an IOException
     * or MemLeakServerException.
     */
    public HeapHistogram downloadHeapHistogram() {
        try {
            double cutoff = MemleakPlugin.getPrefs().getDouble("TrendHeapUsageCutoff");
            MemLeak system = getUtil().getJRockitMemoryLeakSystem();
            system.setHistogramCutoff(cutoff);
            return system.getHeapHistogram();
        } catch (IOException e) {
            getContext().handleException(e);
        } catch (MemLeakServerException e) {
            getContext().handleException(e);
        }
        return null;
    }

    public int getSelectedRowCount() {
        return getTrendTable().getSelectedRowCount();
    }

    private ITypeInfo getSoleSelectedTypeInfo() {
        JTable table = getTrendTable();
        // Returns null for no selection; with single selection mode the count is never above 1.
        if (table.getSelectedRowCount() == 1) {
            return getTrendTableModel().getTypeInfoAt(table.getSelectedRow());
        }
        return null;
    }

    private void showTypeGraph() {
        ITypeInfo typeInfo = getSoleSelectedTypeInfo();
        if (typeInfo != null) {
            getContext().showReferringTypesFor(m_memleakModel, typeInfo);
            enableDisableControls();
        }
    }

    private void showAllocTraces() {
        ITypeInfo typeInfo = getSoleSelectedTypeInfo();
        if (typeInfo != null) {
            getContext().showAllocationStackTraceFor(m_memleakModel, typeInfo.getTypeName());
            enableDisableControls();
        }
    }

    private void updateTrendData() {        
        // Losing the connection is handled here too, so a poll or reload after disconnection stops
        // the analysis instead of fetching.
        if (!MemleakAppContext.getUtil(this).isConnected()){ 
	        onDisconnection(); 
	        return; 
        } 

        // Only one fetch runs at a time; polls or reloads arriving while one is pending are
        // dropped, not queued. The flag is set here and cleared inside invokeLater, so both writes
        // happen on the event thread.
        if (!histogramUpdateRunning) {
        	histogramUpdateRunning = true;
        	new Thread(new Runnable() {
				public void run() {
					final HeapHistogram hh = downloadHeapHistogram();
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
				            // Called even when the download returned null; the method ignores
				            // null, and the flag below is still cleared so later polls can fetch
				            // again.
				            updateHistogramPreservingSelection(hh);
				            histogramUpdateRunning = false;
						}
					});
				}
			}, "Histogram-updater").start();
        }
    }

    /**
     * Callback that gets invoked from JRockit memory leak detector when
     * trend data is ready to be fetched from the VM.
     */
    public void receiveHeapHistogram(HeapHistogram heapHistogram) {
        // Pushed histograms are discarded while paused, not buffered.
        if (isTrendAnalysisPaused()) {
            return;
        }

        // Reset the poll timer.
        if (m_pollTimer.isRunning()) {
            // Restarting delays the next poll by a full interval, so a pushed histogram is not
            // quickly followed by a fetched one.
            m_pollTimer.restart();
        }

        updateHistogramAsynchronously(heapHistogram);
    }

	/**
	 * Hands the histogram to the event thread, because the callback may arrive on another thread
	 * and Swing models must be changed on the event thread.
	 */
	private void updateHistogramAsynchronously(final HeapHistogram heapHistogram) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		        updateHistogramPreservingSelection(heapHistogram);
		    }
		});
	}

	private void updateHistogramPreservingSelection(HeapHistogram heapHistogram) {
		if (heapHistogram != null) {
		    // The selection is remembered by type name before the update, because row indices can
		    // change when the model is refilled.
		    ITypeInfo typeInfo = getSoleSelectedTypeInfo();
		    String selectedTypeName = typeInfo != null ? typeInfo.getTypeName() : null;
		    
		    TrendAnalysisTableModel model = getTrendTableModel();
		    model.updateHeapHistogram(heapHistogram);
		    
		    // Deselect current selection.
		    m_trendTable.clearSelection();
		    
		    // Select previously selected row if possible.
		    if (selectedTypeName != null) {
		        // Linear scan for the saved name; the first match is selected, and if the type is
		        // gone no row stays selected.
		        int rowCount = m_trendTable.getRowCount();
		        for (int i = 0; i < rowCount; i++) {
		            if (model.getTypeInfoAt(i).getTypeName().equals(selectedTypeName)) {
		                m_trendTable.setRowSelectionInterval(i, i);
		                break;
		            }
		        }
		    }
		}
	}

    /**
     * With updateLabel false the stored cutoff is reused, so only a missing label is created. With
     * true the preference is read; e.g. a change from 0.0 to 0.5 rewrites the label with 50.0 and
     * pushes 0.5 to the leak system.
     */
    private JLabel getCutoffLabel(boolean updateLabel) {
        double currentCutoff = m_currentCutoff;
        if (updateLabel) {
            currentCutoff = MemleakPlugin.getPrefs().getDouble("TrendHeapUsageCutoff");
        }
        boolean change = currentCutoff != m_currentCutoff;
        // Label text is rebuilt only on a change or on first creation, so repeated calls with the
        // same value do nothing.
        if (change || m_cutoffLabel == null) {
            String txt = NLS.bind(Messages.TrendAnalysis_HEAP_CUTOFF_MSG, new Double(currentCutoff * 100));
            if (m_cutoffLabel == null) {
                m_cutoffLabel = new JLabel(txt);
            } else {
                m_cutoffLabel.setText(txt);
            }
        }
        if (change) {
            m_currentCutoff = currentCutoff;
            MemLeak jrml = getUtil().getJRockitMemoryLeakSystem();
            // The leak system may be null, for example when no connection exists yet during
            // initialize.
            if (jrml != null) {
                jrml.setHistogramCutoff(currentCutoff);
            }
        }
        return m_cutoffLabel;
    }

    private void onDisconnection() {
        // A running analysis is fully stopped, which also refreshes controls; otherwise only the
        // controls need refreshing.
        if (isTrendAnalysisStarted()) {
            stopTrendAnalysis();
        } else {
            enableDisableControls();
        }
    }

    private void enableDisableControls() {
        boolean isConnected = getUtil().isConnected();
        // Running counts only while connected, so a lost connection disables pause and stop even
        // before the flag is cleared.
        boolean trendRunning = isConnected && isTrendAnalysisStarted();
        boolean rowSelected = getSelectedRowCount() > 0;
        boolean trendPaused = isTrendAnalysisPaused();
        boolean isArraySelected = false;

        if (getSelectedRowCount() == 1) {
            ITypeInfo ti = getSoleSelectedTypeInfo();
            isArraySelected = isConnected && ti.isArray();
        }

        // Start doubles as resume: e.g. connected, running and paused gives start on, pause off,
        // stop on.
        m_startCommand.setEnabled((!trendRunning || trendPaused) && isConnected);
        m_pauseCommand.setEnabled(!trendPaused && trendRunning);
        m_stopCommand.setEnabled(trendRunning);
        m_showTypeGraphCommand.setEnabled(isConnected && rowSelected);
        m_showAllocationStackTraceCommand.setEnabled(isConnected && rowSelected);
        // Largest-arrays needs exactly one selected row whose type is an array, and a live
        // connection.
        m_listLargestArraysCommand.setEnabled(isArraySelected);

        m_reloadCommand.setEnabled(isConnected);
    }

    private void startPollTimer() {
        // Re-reads the interval preference before starting, so a changed setting applies from the
        // first tick.
        updatePollInterval();
        m_pollTimer.start();
    }

    private void updatePollInterval() {
        // update the polling interval
        int oldPollInterval = m_pollInterval;
        // The preference is in seconds; e.g. 5 gives 5000 ms, while 10 matches the initial 10000
        // and changes nothing.
        m_pollInterval = MemleakPlugin.getPrefs().getInt("TrendRefreshInterval") * 1000;

        // update the poll timer if required.
        if (m_pollInterval != oldPollInterval) {
            m_pollTimer.setDelay(m_pollInterval);
            // Both delays are set so the first tick after a start or restart also uses the new
            // interval.
            m_pollTimer.setInitialDelay(m_pollInterval);
            // A running timer is restarted so the new interval counts from now rather than after
            // the old pending tick.
            if (m_pollTimer.isRunning()) {
                m_pollTimer.restart();
            }
        }
    }

    private void stopPollTimer() {
        m_pollTimer.stop();
    }

    /**
     * Allows other parts of the UI to query the state of the poll timer.
     * 
     * @return <code>true</code> if polling of heap histogram is enabled.
     */
    public boolean isPollTimerRunning() {
        return m_pollTimer.isRunning();
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Only events from the plugin's preference store are handled; the two keys are the same
        // ones read in getCutoffLabel and updatePollInterval.
        if (event.getSource().equals(MemleakPlugin.getPrefs())) {
            String property = event.getProperty();
            if (property.equals("TrendHeapUsageCutoff")) {
                getCutoffLabel(true);
            } else if (property.equals("TrendRefreshInterval")) {
                updatePollInterval();
            }
        }
    }

    public void sessionEvent(SessionEvent event) {
        int type = event.getEventType();
        // Both a deliberate disconnect and a lost connection stop the analysis and update the
        // commands.
        if (type == SessionEvent.DISCONNECTED || type == SessionEvent.CONNECTION_LOST) {
            onDisconnection();
        }
    }

    public void addNotify() {
        super.addNotify();
        // Listeners are attached only while the panel is in a displayed hierarchy; removeNotify
        // detaches them, so a removed pane neither reacts to events nor stays referenced by the
        // preference store.
        getContext().getSessionEventManager().addListener(this);
        MemleakPlugin.getPrefs().addPropertyChangeListener(this);
    }

    public void removeNotify() {
        // Detached in the reverse order of addNotify, before super.removeNotify tears down the
        // native peer.
        MemleakPlugin.getPrefs().removePropertyChangeListener(this);
        getContext().getSessionEventManager().removeListener(this);
        super.removeNotify();
    }

    /**
     * Return the application context
     */
    protected final MemleakAppContext getContext() {
        return m_memleakModel.getContext();
    }

    /**
     * Return the util
     */
    protected final MemleakUtil getUtil() {
        return m_memleakModel.getUtil();
    }
}
