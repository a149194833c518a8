package com.lowdragmc.lowdraglib2.uitest.record;

/**
 * A recording run's settings: the frame rate a take uses unless it sets its own, and the ffmpeg
 * program that encodes the takes.
 */
public record RecordSettings(int fps, String ffmpeg) {
}
