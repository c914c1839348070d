// Stand-in for the host map library's dynamic layer com.torrerio.mapping.dyn.DynamicView, which
// cannot be had: a SurfaceView over the map that keeps its elements. It draws nothing.
package com.torrerio.mapping.dyn;

import android.content.Context;
import android.view.SurfaceView;

import com.torrerio.mapping.Map;

import java.util.ArrayList;
import java.util.List;

public class DynamicView extends SurfaceView {
	private List<DynamicElement> mElements = new ArrayList<DynamicElement>();

	public DynamicView(Context context, Map map) {
		super(context);
	}

	public void addElement(DynamicElement element) {
		mElements.add(element);
	}

	public List<DynamicElement> getElements() {
		return mElements;
	}

	public void clear() {
		mElements.clear();
	}

	public void stopAnimation() {
		for (DynamicElement element : mElements) {
			element.stopAnimation();
		}
	}

	public void refresh() {
		postInvalidate();
	}

	public void dispose() {
		stopAnimation();
		clear();
	}
}
