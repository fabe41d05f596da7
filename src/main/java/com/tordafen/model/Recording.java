/*
 * Splits a raw byte buffer into Session objects. Each 0xFC or 0xFD byte, and the end of the
 * buffer, closes the run that began at the previous marker. Runs longer than 8 bytes are passed to
 * Session.decode and collected in order. aa starts at 100, and decode never changes it.
 */
package com.tordafen.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Recording {
    private static final String TAG = "Recording";
    private int aa;
    private List<Session> sessions;

    public Recording() {
        aa = 100;
        sessions = new ArrayList<>();
    }

    public int getAa() {
        return aa;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public void setAa(int aa) {
        this.aa = aa;
    }

    public void setSessions(List<Session> sessions) {
        this.sessions = sessions;
    }

    public static Recording decode(byte[] buffer){
        // Step 1 - Create a Recording
        Recording recording = new Recording();

        // Step 2 - Create each Session
        int start = -1;
        // The loop runs up to buffer.length inclusive so the last run is closed at the end; i ==
        // buffer.length is tested first, so buffer[i] is never read out of range.
        for(int i = 0; i <= buffer.length; i++) {
            if (i == buffer.length || (buffer[i]&0xFF) == 0xFC || (buffer[i]&0xFF) == 0xFD) {
                // Bytes before the first marker are never decoded, since start stays -1 until a
                // marker is seen.
                if (start != -1) {
                    // Too short for a session: keep the current start marker
                    if ((i-start) <= 8) {
                        // Skipping without moving start merges a short run into the next one: with
                        // markers at 0, 5 and 20, the run at 5 is too short, so one 20-byte run
                        // from 0 is decoded, and the marker at 5 is kept inside it as data.
                        continue;
                    }
                    // Create a new session
                    byte[] session = Arrays.copyOfRange(buffer, start, i);
                    Session s = Session.decode(session);
                    if (s != null) {
                        recording.sessions.add(s);
                    }
                }
                start = i;
            }
        }
        return recording;
    }
}
