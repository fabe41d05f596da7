/*
 * Sorts songs by title in natural String order, which is case-sensitive, so "Zulu" comes before
 * "apple".
 */
package app.practice.settings.listeners;

import com.tordafen.practice.models.Song;

import java.util.Comparator;

public final class SongTitleComparator implements Comparator {
    public static final SongTitleComparator instance = new SongTitleComparator();

    @Override
    public final int compare(Object firstObj, Object secondObj) {
        Song song1 = (Song) firstObj;
        Song song2 = (Song) secondObj;
        return song1.getTitle().compareTo(song2.getTitle());
    }
}
