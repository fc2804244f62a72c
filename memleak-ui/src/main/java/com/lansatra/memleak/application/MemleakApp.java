package com.lansatra.memleak.application;

import com.lansatra.memleak.graph.container.InstanceGraphContainer;
import com.lansatra.memleak.graph.container.TypeGraphContainer;
import com.lansatra.memleak.model_impl.MemleakModel;
import com.lansatra.memleak.swingutils.xmlactions.ActionManager;
import com.lansatra.memleak.trend.TrendTablePane;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The content of the tool window: one tab per screen, the trend table first, and the window's
 * menu bar. The screen of the selected tab is the actions' current context, so the menus and keys
 * run its commands.
 */
public class MemleakApp extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The actions file, a class path resource. */
	public static final String ACTIONS_FILE = "/com/lansatra/memleak/application/memleak-actions.xml";

	/** The id of the menu bar's list in the actions file. */
	public static final String MENU_BAR = "menubar";

	private final MemleakAppContext m_context;

	private final MemleakModel m_model;

	private final ActionManager m_actionManager;

	private final JTabbedPane m_tabs = new JTabbedPane();

	private final TrendTablePane m_trendTablePane;

	private final JMenuBar m_menuBar;

	private TypeGraphContainer m_typesGraph;

	private InstanceGraphContainer m_instancesGraph;

	MemleakApp(MemleakAppContext context) {
		super(new BorderLayout());
		m_context = context;
		m_model = new MemleakModel(context);
		m_actionManager = new ActionManager("memleak", context);
		m_actionManager.loadActions(MemleakApp.class.getResource(ACTIONS_FILE));
		m_trendTablePane = new TrendTablePane(m_model, m_actionManager);
		m_tabs.addTab(TrendTablePane.TREND_TITLE, m_trendTablePane);
		m_tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				m_actionManager.setCurrentContext(m_tabs.getSelectedComponent());
			}
		});
		m_actionManager.setCurrentContext(m_trendTablePane);
		add(m_tabs, BorderLayout.CENTER);
		m_actionManager.createKeyBindings(MENU_BAR);
		m_menuBar = m_actionManager.getUIFactory().createMenuBar(MENU_BAR);
	}

	public MemleakAppContext getContext() {
		return m_context;
	}

	public MemleakModel getModel() {
		return m_model;
	}

	public ActionManager getActionManager() {
		return m_actionManager;
	}

	public JMenuBar getMenuBar() {
		return m_menuBar;
	}

	public TrendTablePane getTrendTablePane() {
		return m_trendTablePane;
	}

	/**
	 * Shows the screen in its tab, adding the tab the first time.
	 */
	public void showScreen(String title, Component screen) {
		if (m_tabs.indexOfComponent(screen) < 0) {
			m_tabs.addTab(title, screen);
		}
		m_tabs.setSelectedComponent(screen);
	}

	/**
	 * The type graph screen, made the first time it is asked for.
	 */
	public TypeGraphContainer getTypesGraph() {
		if (m_typesGraph == null) {
			m_typesGraph = new TypeGraphContainer(m_model, m_actionManager);
		}
		return m_typesGraph;
	}

	/**
	 * The instance graph screen, made the first time it is asked for.
	 */
	public InstanceGraphContainer getInstancesGraph() {
		if (m_instancesGraph == null) {
			m_instancesGraph = new InstanceGraphContainer(m_model, m_actionManager);
		}
		return m_instancesGraph;
	}
}
