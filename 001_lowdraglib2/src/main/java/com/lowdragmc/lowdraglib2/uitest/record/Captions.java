package com.lowdragmc.lowdraglib2.uitest.record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A take's caption tracks, one per language, timed in seconds of video. A caption shows until the
 * next caption of its language or the end of the take; an empty caption only ends the one before.
 */
public final class Captions {
    private final Map<String, List<Cue>> tracks = new LinkedHashMap<>();

    private record Cue(double start, String text) {
    }

    /** Shows {@code text} in {@code language} from {@code seconds} on. */
    public void caption(String language, String text, double seconds) {
        var track = tracks.computeIfAbsent(language, l -> new ArrayList<>());
        // A caption replaced at the moment it began was never seen, so it leaves no cue.
        if (!track.isEmpty() && track.getLast().start() >= seconds) {
            track.removeLast();
        }
        track.add(new Cue(seconds, text));
    }

    /**
     * The WebVTT file of each language that has a cue, keyed by language in the order the
     * languages were first captioned; a cue still showing at {@code endSeconds} ends there.
     */
    public Map<String, String> toVtt(double endSeconds) {
        var files = new LinkedHashMap<String, String>();
        for (var track : tracks.entrySet()) {
            var vtt = new StringBuilder("WEBVTT\n");
            boolean any = false;
            List<Cue> cues = track.getValue();
            for (int i = 0; i < cues.size(); i++) {
                Cue cue = cues.get(i);
                double end = i + 1 < cues.size() ? cues.get(i + 1).start() : endSeconds;
                if (cue.text().isEmpty() || end <= cue.start()) {
                    continue;
                }
                vtt.append('\n').append(time(cue.start())).append(" --> ").append(time(end)).append('\n')
                        .append(cue.text()).append('\n');
                any = true;
            }
            if (any) {
                files.put(track.getKey(), vtt.toString());
            }
        }
        return files;
    }

    /** A WebVTT timestamp: 75.5 seconds is 00:01:15.500. */
    private static String time(double seconds) {
        long ms = Math.round(seconds * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
