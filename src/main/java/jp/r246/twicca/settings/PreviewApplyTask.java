/*
 * Applies wanted enabled states to app components in the background, then closes the preview
 * settings screen. Each Class key in the map is read with its Boolean value and passed to
 * ComponentUtils, with true as the last argument. onPostExecute finishes the activity once the
 * loop ends.
 */
package jp.r246.twicca.settings;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.Map;

import jp.r246.twicca.net.ComponentUtils;

final class PreviewApplyTask extends AsyncTask {

	private Map changes;
	final SettingsPreview preview;
	
	public PreviewApplyTask(SettingsPreview preview, Map changes) {
		super();
		this.preview = preview;
		this.changes = changes;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {

    	final SettingsPreview preview = this.preview;
    	final Map changes = this.changes;
    	
    	Iterator it = changes.keySet().iterator();
    	while(it.hasNext()) {
    		final Class clazz = (Class)it.next(); 
    		final boolean newValue = ((Boolean)changes.get(clazz)).booleanValue();
    		// Only states that differ from the current one are written.
    		final boolean flag = newValue != ComponentUtils.isComponentEnabled(preview, clazz, true);
    		if(flag) {
    			ComponentUtils.setComponentEnabled(newValue, preview, clazz, true);
    		}
    	}
		
		return null;
	}

	@Override
	protected final void onPostExecute(Object o) {
		this.preview.finish();		
	}
	
}
