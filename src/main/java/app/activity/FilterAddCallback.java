/*
 * Once a newly picked filter's dialog reports true, adds a row for that page to the picker's
 * container; a false result adds nothing.
 */
package app.activity;

class FilterAddCallback implements TaskHistoryPage.ResultListener {

	final FilterTypeListener listener;
	final TaskHistoryPage page;

	FilterAddCallback(FilterTypeListener listener, TaskHistoryPage page) {
		this.listener = listener;
		this.page = page;
	}

	@Override
	public void onResult(boolean z) {
		if (z) {
			listener.chain.addFilterRow(listener.container, page);
		}
	}
}
