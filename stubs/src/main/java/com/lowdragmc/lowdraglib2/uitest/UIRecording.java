// Stand-in for LDLib2's UI recording: a scenario whose takes write videos.
package com.lowdragmc.lowdraglib2.uitest;

public interface UIRecording extends UIScenario {
}
