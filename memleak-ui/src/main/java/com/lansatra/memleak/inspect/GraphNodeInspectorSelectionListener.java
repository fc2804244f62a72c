package com.lansatra.memleak.inspect;

/**
 * Told of the selection in a {@link GraphNodeInspectPanel}.
 */
public interface GraphNodeInspectorSelectionListener {

	/**
	 * The selected row changed.
	 */
	void selectionValueChanged();

	/**
	 * A row holding an object was double clicked.
	 * 
	 * @param modelRow
	 *            the row in the table model
	 */
	void rowDoubleClicked(int modelRow);
}
