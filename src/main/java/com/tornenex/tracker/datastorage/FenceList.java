/*
 * Keeps a watch's fences as parsed from the server, plus one edit slot. To edit a stored fence,
 * call copyFenceToModifyParameterWithIndex; getWillModifiedFence then returns that copy, or a
 * fresh fence when the slot is empty. saveModifyFence stores the result under its index, and
 * clearModifyFence drops it. Because the edit slot holds a copy, a stored fence changes only when
 * saved.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;

import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fences of one watch, plus the one being edited ("will modified"): a copy of a stored fence,
 * or a new fence under the first free index. Saving puts the edited fence into the list.
 */
public class FenceList {
	private Context context;
	private ArrayList<Fence> fences = new ArrayList<Fence>();
	private Fence modifyFence = null;

	public FenceList(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the fences with those under "F" in the server's object, each
	 * {"I":index,"NA":nameIndex,"LA":lat,"LN":lng,"RA":radius,"IO":mode,"T":period} with the
	 * centre in micro-degrees and the period as Fence.getPeriod writes it. A null context keeps
	 * the one the list has.
	 */
	public void addFenceWithJson(JSONObject json, Context context) {
		if (context != null) {
			this.context = context;
		}
		// Without "F" the current fences stay; an array, even an empty one, replaces them.
		JSONArray array = json.optJSONArray("F");
		if (array == null) {
			return;
		}
		fences.clear();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject item = array.getJSONObject(i);
				// "I" is required, and getInt throws when it is missing, which skips only that
				// fence. The other keys fall back through opt, for example name 1 and radius 0.
				Fence fence = new Fence(this.context, item.getInt("I"));
				fence.setNameIndex(item.optInt("NA", 1));
				// Micro-degrees to degrees: 22543096 becomes 22.543096.
				fence.setCenterLatitude(item.optInt("LA") / 1000000.0);
				fence.setCenterLongitude(item.optInt("LN") / 1000000.0);
				fence.setRadius(item.optInt("RA"));
				fence.setInOutMode(item.optInt("IO"));
				fence.setPeriod(item.optString("T"));
				fences.add(fence);
			} catch (JSONException e) {
				TrackerLog.e(TrackerLog.getFileLineMethod(), "bad fence " + i);
			}
		}
	}

	/**
	 * A new list, so callers may change it without touching the stored fences.
	 */
	public ArrayList<Fence> getAllValidFences() {
		// Only the list is new; its elements are the stored Fence objects, so changing one changes
		// the stored fence.
		return new ArrayList<Fence>(fences);
	}

	public void deleteFenceWithIndex(int index) {
		for (int i = 0; i < fences.size(); i++) {
			if (fences.get(i).getIndex() == index) {
				fences.remove(i);
				return;
			}
		}
	}

	/**
	 * An unknown index leaves the edit slot as it was.
	 */
	public void copyFenceToModifyParameterWithIndex(int index) {
		for (Fence fence : fences) {
			if (fence.getIndex() == index) {
				modifyFence = fence.copy();
				return;
			}
		}
	}

	public Fence getWillModifiedFence() {
		if (modifyFence == null) {
			// Picks the lowest index from 1 not in use; with indexes 1, 2 and 4 stored it picks 3.
			int index = 1;
			while (hasFenceWithIndex(index)) {
				index++;
			}
			modifyFence = new Fence(context, index);
		}
		return modifyFence;
	}

	private boolean hasFenceWithIndex(int index) {
		for (Fence fence : fences) {
			if (fence.getIndex() == index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the fence in place of the one with its index and ends the edit.
	 */
	public void saveModifyFence(Fence fence) {
		deleteFenceWithIndex(fence.getIndex());
		// A copy is stored, so later changes to the argument do not reach the list.
		fences.add(fence.copy());
		modifyFence = null;
	}

	public void clearModifyFence() {
		modifyFence = null;
	}
}
