/*
 * Applies wanted enabled states to app components off the UI thread, then closes the
 * hidden-features settings screen. The map holds component Class keys with Boolean values.
 * doInBackground walks the map, and onPostExecute calls finish only after that loop returns, so
 * the screen stays open while changes are written.
 */
package jp.r246.twicca.settings;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.Map;

import jp.r246.twicca.net.ComponentUtils;

final class HiddenFeaturesApplyTask extends AsyncTask {

	private Map changes;
	final SettingsHiddenFeatures hiddenFeatures;
	
	public HiddenFeaturesApplyTask(SettingsHiddenFeatures hiddenFeatures, Map changes) {
		super();
		this.hiddenFeatures = hiddenFeatures;
		this.changes = changes;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {

    	final SettingsHiddenFeatures hiddenFeatures = this.hiddenFeatures;
    	final Map changes = this.changes;
    	
    	Iterator it = changes.keySet().iterator();
    	while(it.hasNext()) {
    		final Class clazz = (Class)it.next(); 
    		final boolean newValue = ((Boolean)changes.get(clazz)).booleanValue();
    		// A component already in its wanted state is skipped, so it gets no write.
    		final boolean flag = newValue != ComponentUtils.isComponentEnabled(hiddenFeatures, clazz, false);
    		if(flag) {
    			ComponentUtils.setComponentEnabled(newValue, hiddenFeatures, clazz, false);
    		}
    	}
		
		return null;
	}

	@Override
	protected final void onPostExecute(Object o) {
		this.hiddenFeatures.finish();		
	}
	
}
