/*
 * Reads the editor's current state from the injected EditorBuffer on a background thread. It
 * collects the list of processor view descriptions, the preset meta name, and a lookup from each
 * foot switch's group to its slot. The result is cached in a field, so onStartLoading hands back
 * the cached object instead of reading the buffer again. Only onReset clears that cache, so the
 * next start forces a fresh load.
 */
package com.branera.amplifi.loaders;

import android.content.Context;

import com.google.inject.Inject;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.ui.editor.FootSwitchView;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import roboguice.content.RoboAsyncTaskLoader;

public class EditorLoader extends RoboAsyncTaskLoader<EditorLoader.EditorLoaderResult> {

	public static int ID = 5;

	@Inject
	private EditorBuffer editorBuffer;
	private EditorLoaderResult editorLoaderResult;

	public EditorLoader(Context context) {
		super(context);
	}

	@Override
	public EditorLoaderResult loadInBackground() {
		final LinkedList<ProcessorViewDescription> processorsViewsDescriptions = editorBuffer.getProcessorsViewsDescriptions();
		final String newPresetMetaName = editorBuffer.getMetaName();

		FootSwitchView.FootSwitchSlots[] slots = FootSwitchView.FootSwitchSlots.values();
		Map<String, FootSwitchView.FootSwitchSlots> result = new HashMap<String, FootSwitchView.FootSwitchSlots>();
		for (FootSwitchView.FootSwitchSlots slot : slots) {
			// Keys are the group values read from the buffer, so if two slots report the same
			// group the later slot in values() order overwrites the earlier one; a null group is
			// stored too, since HashMap accepts a null key.
			result.put(editorBuffer.getFootSwitchGroup(slot.getSymbolicID()), slot);
		}

		editorLoaderResult = new EditorLoaderResult(processorsViewsDescriptions, newPresetMetaName);
		editorLoaderResult.setFootSwitchesProcessorNameIds(result);

		return editorLoaderResult;
	}

	@Override
	protected void onStartLoading() {
		// A cached result skips the background read entirely; with none, forceLoad starts
		// loadInBackground.
		if (editorLoaderResult != null) {
			deliverResult(editorLoaderResult);
		} else {
			forceLoad();
		}
	}

	/**
	 * Handles clean up on the stored data. If you are managing a data source,
	 * such as a cursor, this is where it should be closed
	 */
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Dropping the cache here is what makes the next onStartLoading reload from the buffer.
		editorLoaderResult = null;
	}

	public static class EditorLoaderResult {
		private final LinkedList<ProcessorViewDescription> processorsViewsDescriptions;
		private final String newPresetMetaName;
		private Map<String,FootSwitchView.FootSwitchSlots> footSwitchesProcessorNameIds;

		public EditorLoaderResult(LinkedList<ProcessorViewDescription> processorsViewsDescriptions, String newPresetMetaName) {
			this.processorsViewsDescriptions = processorsViewsDescriptions;
			this.newPresetMetaName = newPresetMetaName;
		}

		public LinkedList<ProcessorViewDescription> getProcessorsViewsDescriptions() {
			return processorsViewsDescriptions;
		}

		public String getNewPresetMetaName() {
			return newPresetMetaName;
		}

		public Map<String, FootSwitchView.FootSwitchSlots> getFootSwitchesProcessorNameIds() {
			return footSwitchesProcessorNameIds;
		}

		public void setFootSwitchesProcessorNameIds(Map<String, FootSwitchView.FootSwitchSlots> footSwitchesProcessorNameIds) {
			this.footSwitchesProcessorNameIds = footSwitchesProcessorNameIds;
		}
	}
}
