// Stand-in for the game's native engine, which MoregamesManager answers through its native methods:
// a Robolectric shadow that records what the engine receives.
package com.hg.engine;

import com.hg.coreframework.moregames.MoregamesManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MoregamesManager.class)
public class ShadowMoregamesManager {
	
	// The cache updater answers on its own thread.
	public static volatile int initCompleted;
	public static final List<byte[]> icons = new CopyOnWriteArrayList<byte[]>();
	public static volatile int playClicked;
	
	@Implementation
	protected static void fireOnInitCompleted() {
		initCompleted++;
	}
	
	@Implementation
	protected static void fireOnIconLoaded(byte[] icon) {
		icons.add(icon);
	}
	
	@Implementation
	protected static void fireOnPlayButtonClickedJNI() {
		playClicked++;
	}
	
	public static void reset() {
		initCompleted = 0;
		icons.clear();
		playClicked = 0;
	}
}
