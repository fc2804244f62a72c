/*
 * Shows a live table of heap-histogram trend data and drives trend analysis on the connected
 * memory-leak system. Start, pause, stop and reload commands are registered with the ActionManager
 * and enabled by enableDisableControls from the connection, running, paused and selection state.
 * Histograms reach the table in two ways: pushed through receiveHeapHistogram, or pulled by a
 * Swing poll timer that calls updateTrendData on a worker thread. Either way,
 * updateHistogramPreservingSelection applies the data on the event thread. Preference changes
 * adjust the cutoff label and the poll interval, and a session disconnect stops the analysis and
 * unregisters the listeners.
 */
package com.lansatra.memleak.trend;

import com.lansatra.mc.core.jdtsupport.JDTSupport;
import com.lansatra.mc.memleak.ui.MemleakPlugin;
import com.lansatra.mc.memleak.ui.Messages;
import com.lansatra.mc.memleak.ui.TypeInfoMCTypeAdapter;
import com.lansatra.memleak.IArraySizeInfo;
import com.lansatra.memleak.IHeapHistogram;
import com.lansatra.memleak.ITypeInfo;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.TrendAnalysisCallback;
import com.lansatra.memleak.application.MemleakAppContext;
import com.lansatra.memleak.event.SessionEvent;
import com.lansatra.memleak.event.SessionEventListener;
import com.lansatra.memleak.model_impl.MemleakModel;
import com.lansatra.memleak.model_impl.MemleakUtil;
import com.lansatra.memleak.model_impl.TrendAnalysisTableModel;
import com.lansatra.memleak.spi.SpiException;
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
 * Listens on three channels: session events for disconnects, TrendAnalysisCallback for pushed
 * histograms, and preference-store changes for the cutoff and refresh interval.
 */
public class TrendTablePane extends JPanel implements SessionEventListener, TrendAnalysisCallback,
        IPropertyChangeListener {
    private static final long serialVersionUID = 6294625739478430642L;

    /**
     * Set from util.isTrendAnalysisEnabled() after each start or stop, so it follows what the
     * memory-leak system reports rather than what was requested.
     */
    private boolean m_isTrendAnalysisRunning;

    /**
     * Client-side only: pausing never tells the memory-leak system anything. It only makes
     * receiveHeapHistogram and the poll timer drop or skip updates until start is pressed again.
     */
    private boolean m_isTrendAnalysisPaused;

    /** How often the histogram data should be updated. */
    private int m_pollInterval = 10 * 1000;

    /**
     * Relies on m_pollInterval being declared above, so the timer is built with 10000 ms as both
     * its delay and its initial delay. javax.swing.Timer fires on the event thread.
     */
    private Timer m_pollTimer = new Timer(m_pollInterval, new PollTimerListener());

    /**
     * Stored as a fraction; getCutoffLabel multiplies it by 100 for display. It starts at 0.0, so
     * a preference of 0.0 never triggers a setHistogramCutoff call from getCutoffLabel.
     */
    private double m_currentCutoff; // The currently applied cutoff value

    private JTextField m_filterText;

    private JLabel m_cutoffLabel;

    public static final String TREND_TITLE = Messages.TrendAnalysis_TITLE;

    /* Actions: */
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

    private ActionCommand m_openSourceCommand;

    /**
     * Guards against overlapping downloads. It is set in updateTrendData and cleared only on the
     * event thread after the result has been applied, including when the download returned null.
     */
    private boolean histogramUpdateRunning = false;

    /**
     * The whole UI is built here, so the model and the action manager must be usable before the
     * constructor returns.
     */
    public TrendTablePane(MemleakModel memleakModel, ActionManager actionManager) {

        m_memleakModel = memleakModel;
        m_actionManager = actionManager;
        initialize();
    }

    private void initialize() {
        // Commands must be registered before the popup is created from the action manager and
        // before enableDisableControls touches them.
        initActions();
        m_popupMenu = initPopupMenu();
        setLayout(new BorderLayout());
        JPanel trendTablePanel = new JPanel(new GridLayout(1, 1));
        trendTablePanel.add(new JScrollPane(getTrendTable()));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(createFilterPanel(), BorderLayout.CENTER);
        // Passing true reads the cutoff preference, creates the label, and pushes a non-zero
        // cutoff to the memory-leak system if one is available.
        panel.add(getCutoffLabel(true), BorderLayout.SOUTH);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(trendTablePanel, BorderLayout.CENTER);
        mainPanel.add(panel, BorderLayout.SOUTH);
        add(mainPanel, BorderLayout.CENTER);
        // Runs last because it reads the table selection and sets every command, so both must
        // already exist.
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
        m_showAllocationStackTraceCommand =
                new ActionCommand(this, "show-allocation-stack-trace-command") {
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
        m_openSourceCommand = new ActionCommand(this, "open-type-source") {
            private static final long serialVersionUID = 1748007977463288154L;

            public void execute() {
                showTypeSource();
            }
        };
        m_actionManager.addActionCommand(m_pauseCommand);
        m_actionManager.addActionCommand(m_startCommand);
        m_actionManager.addActionCommand(m_stopCommand);
        m_actionManager.addActionCommand(m_showTypeGraphCommand);
        m_actionManager.addActionCommand(m_showAllocationStackTraceCommand);
        m_actionManager.addActionCommand(m_listLargestArraysCommand);
        m_actionManager.addActionCommand(m_reloadCommand);
        m_actionManager.addActionCommand(m_openSourceCommand);
    }

    /**
     * Used only through the largest-arrays command, which enableDisableControls enables only when
     * exactly one array type is selected while connected.
     */
    private void listLargestArrays() {
        ITypeInfo typeInfo = getSoleSelectedTypeInfo();
        IArraySizeInfo[] sizes = getUtil().getLargestArraysFor(typeInfo.getTypeName());
        getContext().showLargestArraysFor(typeInfo.getTypeName(), sizes);
        enableDisableControls();
    }

    public JPopupMenu initPopupMenu() {
        return m_actionManager.getUIFactory().createPopup("trend-popup");
    }

    /**
     * Lazily builds the table once. Later calls return the same FitTable, whose model is the
     * shared TrendAnalysisTableModel from MemleakModel.
     */
    private JTable getTrendTable() {
        if (m_trendTable == null) {
            // Trend analysis data model
            TrendAnalysisTableModel trendTableModel = m_memleakModel.getTrendAnalysisTableModel();
            m_trendTable = new FitTable(trendTableModel);
            m_trendTable.setResizeColumn(0);
            m_trendTable.setRowHeight(18);
            m_trendTable.getTableHeader().setReorderingAllowed(false);
            m_trendTable.setGridColor(Color.lightGray);

            // Create new cell renderer
            TrendTableCellRenderer myCellRenderer = new TrendTableCellRenderer();
            TrendTableHeaderRenderer myHeaderRenderer = new TrendTableHeaderRenderer();

            // Add it to each column
            for (int i = 0; i < m_trendTable.getColumnCount(); i++) {
                TableColumn c = m_trendTable.getColumn(m_trendTable.getColumnName(i));
                c.setCellRenderer(myCellRenderer);
                c.setHeaderRenderer(myHeaderRenderer);

            }
            m_trendTable.getTableHeader().setReorderingAllowed(false);

            m_trendTable.addMouseListener(new MyMouseListener());

            // Only single selection allowed
            m_trendTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            addMouseListenerToHeaderInTable(m_trendTable);

            // Each selection change re-evaluates which type-specific commands are enabled.
            m_trendTable.getSelectionModel()
                    .addListSelectionListener(new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            enableDisableControls();
                        }
                    });
        }
        return m_trendTable;
    }

    private JPanel createFilterPanel() {
        m_filterText = new JTextField(40);
        m_filterText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                applyFilter();
            }
        });
        // Filtering runs on every keystroke as well as on Enter, so the table narrows while the
        // user types.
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
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel(Messages.TrendAnalysis_TYPE_FILTER_LABEL));
        panel.add(m_filterText);
        return panel;
    }

    private void applyFilter() {
        getTrendTableModel().setNameFilter(m_filterText.getText());
    }

    /*
     * This method adds a MouseListener for the headers in JTable table.
     */

    public void addMouseListenerToHeaderInTable(JTable table) {
        final JTable tableView = table;
        tableView.setColumnSelectionAllowed(false);
        // A single click on a header sorts the model by the clicked column. The x position is
        // mapped to a view column and then to a model column so that sorting uses the model index.
        MouseAdapter listMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = tableView.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = tableView.convertColumnIndexToModel(viewColumn);
                // Clicks on an empty table are ignored, and double clicks do not sort.
                if (e.getClickCount() == 1 && tableView.getModel().getRowCount() > 0) {

                    ((TrendAnalysisTableModel) tableView.getModel()).sortByColumn(column);
                }
            }
        };
        JTableHeader th = tableView.getTableHeader();
        th.addMouseListener(listMouseListener);
    }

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

    /**
     * Starts the trend analysis, or resumes it if it is paused.
     */
    public void startTrendAnalysis() {
        if (isTrendAnalysisPaused()) {
            setTrendAnalysisPaused(false);
            enableDisableControls();
        } else {
            MemleakAppContext context = getContext();
            MemleakUtil util = context.getUtil();
            // Nothing happens when there is no connection; the start command is disabled in that
            // state anyway.
            if (util.isConnected()) {
                try {
                    // The callback is installed before the analysis is enabled, so histograms
                    // pushed right after enabling reach receiveHeapHistogram.
                    util.getJRockitMemoryLeakSystem().setTrendAnalysisCallback(this);
                    util.setTrendAnalysisEnabled(true);
                    m_isTrendAnalysisRunning = util.isTrendAnalysisEnabled();
                    enableDisableControls();
                    context.getSessionEventManager().fireStateChanges(this);
                    // Starts polling with the current preference interval and also fetches one
                    // histogram immediately, so the table fills without waiting a full interval.
                    startPollTimer();
                    updateTrendData();
                } catch (SpiException e) {
                    context.handleException(e);
                }
            }
        }
    }

    private void stopTrendAnalysis() {

        // The timer is stopped first and the pause cleared, so a later start begins a fresh run
        // rather than a resume.
        stopPollTimer();
        setTrendAnalysisPaused(false);
        MemleakAppContext context = getContext();
        MemleakUtil util = context.getUtil();
        if (util != null && util.getJRockitMemoryLeakSystem() != null) {
            try {
                // The analysis is disabled on the server and the callback removed (the older
                // client did both in setTrendAnalysisCallback(null)). The running flag below
                // reflects whatever the server still reports.
                util.setTrendAnalysisEnabled(false);
                util.getJRockitMemoryLeakSystem().setTrendAnalysisCallback(null);
            } catch (SpiException e) {
                context.handleException(e);
            }
            // Read back even when the calls above threw, so the flag shows the state the
            // memory-leak system actually reports.
            m_isTrendAnalysisRunning = util.isTrendAnalysisEnabled();
        } else {
            m_isTrendAnalysisRunning = false;
        }
        enableDisableControls();
        context.getSessionEventManager().fireStateChanges(this);
    }

    private void pauseTrendAnalysis() {
        setTrendAnalysisPaused(true);
        enableDisableControls();
    }

    /**
     * Downloads the latest heap histogram. This method should not be called on
     * the UI thread because it performs blocking communication with the JVM.
     * 
     * @return the downloaded heap histogram (possibly null).
     */
    public IHeapHistogram downloadHeapHistogram() {

        try {
            final double cutoff = MemleakPlugin.getPrefs().getDouble("TrendHeapUsageCutoff");
            IMemLeak memLeak = getUtil().getJRockitMemoryLeakSystem();
            memLeak.setHistogramCutoff(cutoff);
            return memLeak.getHeapHistogram();
        } catch (SpiException e) {
            getContext().handleException(e);
        }
        return null;
    }

    public int getSelectedRowCount() {
        return getTrendTable().getSelectedRowCount();
    }

    /**
     * Returns null unless exactly one row is selected. The row index is passed straight to the
     * model, which assumes view rows and model rows line up.
     */
    private ITypeInfo getSoleSelectedTypeInfo() {
        JTable table = getTrendTable();
        if (table.getSelectedRowCount() == 1) {
            return getTrendTableModel().getTypeInfoAt(table.getSelectedRow());
        }
        return null;
    }

    private void showTypeGraph() {
        ITypeInfo selectedTypeInfo = getSoleSelectedTypeInfo();
        if (selectedTypeInfo != null) {
            getContext().showReferringTypesFor(m_memleakModel, selectedTypeInfo);
            enableDisableControls();
        }
    }

    /**
     * Opens the selected type's source through JDT by wrapping the ITypeInfo in a
     * TypeInfoMCTypeAdapter.
     */
    private void showTypeSource() {
        ITypeInfo selectedTypeInfo = getSoleSelectedTypeInfo();
        if (selectedTypeInfo != null) {
            JDTSupport.openType(new TypeInfoMCTypeAdapter(selectedTypeInfo));
        }
    }

    private void showAllocTraces() {
        ITypeInfo selectedTypeInfo = getSoleSelectedTypeInfo();
        if (selectedTypeInfo != null) {
            getContext()
                    .showAllocationStackTraceFor(m_memleakModel, selectedTypeInfo.getTypeName());
            enableDisableControls();
        }
    }

    // ---------- Updating histogram -------------------------------------

    private void updateTrendData() {
        MemleakUtil util = MemleakAppContext.getUtil(this);
        if (util != null && util.isConnected()) {
            if (!histogramUpdateRunning) {
                histogramUpdateRunning = true;
                new Thread(new Runnable() {
                    public void run() {
                        final IHeapHistogram histo = downloadHeapHistogram();
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                updateHistogramPreservingSelection(histo);
                                histogramUpdateRunning = false;
                            }
                        });
                    }
                }, "Histogram-updater").start(); //$NON-NLS-1$
            }
        } else {
            stopPollTimer();
        }
    }

    /**
     * Pushed histograms are thrown away while paused. Otherwise the running poll timer is
     * restarted, so the next poll comes a full interval after this fresh data.
     */
    public void receiveHeapHistogram(IHeapHistogram histogram) {
        if (isTrendAnalysisPaused()) {
            return;
        }
        if (m_pollTimer.isRunning()) {
            // Fresh data has just arrived, so restart the poll timer
            m_pollTimer.restart();
        }
        updateHistogramAsynchronously(histogram);
    }

    /**
     * Moves table updates onto the event thread, whatever thread the callback arrives on.
     */
    private void updateHistogramAsynchronously(final IHeapHistogram histogram) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                updateHistogramPreservingSelection(histogram);
            }
        });
    }

    /**
     * Updates the model with the given histogram and adds the same row as
     * before to the selection, if it could be preserved.
     * 
     * @param histogram
     *            New histogram.
     */
    private void updateHistogramPreservingSelection(IHeapHistogram histogram) {
        if (histogram == null) {
            return;
        }
        // The type name is captured before the update because row positions may change. For
        // example, if java.lang.String was row 3 and moves to row 0 in the new data, the scan
        // below reselects row 0. The first row whose name matches wins; with no match the
        // selection stays cleared.
        ITypeInfo selectedTypeInfo = getSoleSelectedTypeInfo();
        String typeName = selectedTypeInfo != null ? selectedTypeInfo.getTypeName() : null;
        TrendAnalysisTableModel trendModel = getTrendTableModel();
        trendModel.updateHeapHistogram(histogram);
        m_trendTable.clearSelection();
        if (typeName != null) {
            int rows = m_trendTable.getRowCount();
            for (int row = 0; row < rows; row++) {
                if (trendModel.getTypeInfoAt(row).getTypeName().equals(typeName)) {
                    m_trendTable.setRowSelectionInterval(row, row);
                    break;
                }
            }
        }
    }

    // ---------- Heap cutoff value -------------------------------------

    private JLabel getCutoffLabel(boolean readPrefs) {
        double newCutoff = m_currentCutoff;
        if (readPrefs) {
            newCutoff = MemleakPlugin.getPrefs().getDouble("TrendHeapUsageCutoff");
        }
        if ((newCutoff != m_currentCutoff) || (m_cutoffLabel == null)) {
            String s =
                    NLS.bind(Messages.TrendAnalysis_HEAP_CUTOFF_MSG, new Double(newCutoff * 100.0));
            if (m_cutoffLabel == null) {
                m_cutoffLabel = new JLabel(s);
            } else {
                m_cutoffLabel.setText(s);
            }
        }
        if (newCutoff != m_currentCutoff) {
            m_currentCutoff = newCutoff;
            // The new cutoff also goes to the memory-leak system at once when one is available;
            // otherwise it is applied on the next download.
            IMemLeak memLeak = getUtil().getJRockitMemoryLeakSystem();
            if (memLeak != null) {
                memLeak.setHistogramCutoff(newCutoff);
            }
        }
        return m_cutoffLabel;
    }

    // ---------- Controls --------------------------------------------------

    private void onDisconnection() {
        if (isTrendAnalysisStarted()) {
            stopTrendAnalysis(); // -> enableDisableControls()
        } else {
            enableDisableControls();
        }
        removeListeners();
    }

    /**
     * Rules: start needs a connection and is enabled when not running or when paused; pause needs
     * running and not paused; stop needs running. For example, when connected, running and paused,
     * start and stop are enabled and pause is not. The array and source commands need exactly one
     * selected row; source is enabled whenever that row is not an array while connected, including
     * every single selection while disconnected.
     */
    private void enableDisableControls() {
        boolean isConnected = getUtil().isConnected();
        boolean isAnalysisRunning = isConnected && isTrendAnalysisStarted();
        boolean isRowSelected = getSelectedRowCount() > 0;
        boolean isPaused = isTrendAnalysisPaused();
        boolean isArraySelected = false;
        boolean isNonArraySelected = false;
        if (getSelectedRowCount() == 1) {
            ITypeInfo typeInfo = getSoleSelectedTypeInfo();
            isArraySelected = isConnected && typeInfo.isArray();
            isNonArraySelected = !isArraySelected;
        }

        m_startCommand.setEnabled((!isAnalysisRunning || isPaused) && isConnected);
        m_pauseCommand.setEnabled(!isPaused && isAnalysisRunning);
        m_stopCommand.setEnabled(isAnalysisRunning);
        m_showTypeGraphCommand.setEnabled(isConnected && isRowSelected);
        m_showAllocationStackTraceCommand.setEnabled(isConnected && isRowSelected);
        m_listLargestArraysCommand.setEnabled(isArraySelected);
        m_reloadCommand.setEnabled(isConnected);
        m_openSourceCommand.setEnabled(isNonArraySelected);
    }

    // ---------- Poll interval ------------------------------------------

    private void startPollTimer() {
        updatePollInterval();
        m_pollTimer.start();
    }

    /**
     * The preference is in seconds, so 30 becomes 30000 ms. The delay is changed only when it
     * differs, and a running timer is restarted so the new interval takes effect at once.
     */
    private void updatePollInterval() {
        int oldInterval = m_pollInterval;
        m_pollInterval = 1000 * MemleakPlugin.getPrefs().getInt("TrendRefreshInterval");
        if (m_pollInterval != oldInterval) {
            m_pollTimer.setDelay(m_pollInterval);
            m_pollTimer.setInitialDelay(m_pollInterval);
            if (m_pollTimer.isRunning()) {
                m_pollTimer.restart();
            }
        }
    }

    private void stopPollTimer() {
        m_pollTimer.stop();
    }

    // ---------- Listeners -----------------------------------------
    // ---------- Poll timer

    public boolean isPollTimerRunning() {
        return m_pollTimer.isRunning();
    }

    /**
     * Fires on the event thread at each interval and skips the fetch while paused, so the timer
     * keeps running through a pause.
     */
    class PollTimerListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            if (!isTrendAnalysisPaused()) {
                updateTrendData();
            }
        }
    }

    // ---------- Preferences

    public void propertyChange(PropertyChangeEvent event) {
        if (event.getSource().equals(MemleakPlugin.getPrefs())) {
            String prop = event.getProperty();
            if (prop.equals("TrendHeapUsageCutoff")) {
                getCutoffLabel(true);
            } else if (prop.equals("TrendRefreshInterval")) {
                updatePollInterval();
            }
        }
    }

    // ---------- Session

    public void sessionEvent(SessionEvent evt) {
        int eventType = evt.getEventType();
        if (eventType == SessionEvent.DISCONNECTED || eventType == SessionEvent.CONNECTION_LOST) {
            onDisconnection();
        }
    }

    // ---------- Listener management is done here

    public void addNotify() {
        super.addNotify();
        getContext().getSessionEventManager().addListener(this);
        MemleakPlugin.getPrefs().addPropertyChangeListener(this);
    }

    public void removeNotify() {
        removeListeners();
        super.removeNotify();
    }

    protected void removeListeners() {
        MemleakPlugin.getPrefs().removePropertyChangeListener(this);
        getContext().getSessionEventManager().removeListener(this);
    }

    // ---------- Context

    protected final MemleakAppContext getContext() {
        return m_memleakModel.getContext();
    }

    protected final MemleakUtil getUtil() {
        return m_memleakModel.getUtil();
    }

    // Included for handling mouse interactions.
    class MyMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
            // A plain double click opens the referring-types view for the selected row, but only
            // while connected.
            if (!e.isPopupTrigger() && e.getClickCount() == 2 && getUtil().isConnected()) {
                showTypeGraph();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // The popup appears only when a row is selected, because its commands act on the
                // selection.
                if (getTrendTable().getSelectedRow() >= 0) {
                    m_popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        }
    }
}
