package com.vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the engine's native side: records each event the game would receive (tests clear it). */
@Implements(VectorNative.class)
public class ShadowVectorNative
{
	public static final List<String> events = new ArrayList<String>();
	
	@Implementation
	protected static void invokeGame(int event, String text)
	{
		events.add(event + " " + text);
	}
}
