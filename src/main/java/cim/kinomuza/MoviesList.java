package cim.kinomuza;

import android.util.ArrayMap;

import java.util.Map;

/**
 * add keys each movie by the current size, so the keys run 0 to size-1 while nothing is removed.
 * get returns null for positions at or past size.
 */
public class MoviesList {
    public Map<Integer, Movie> list = new ArrayMap<>();

    public void add(Movie movie) {

        new Movie();
        list.put(list.size(), movie);

    }

    public Movie get(int position) {
        if (position >= list.size()) return null;
        if (list.get(position) == null) return null;
        return list.get(position);
    }

    public Boolean remove(int position) {

        if (position >= list.size()) return false;
        if (list.get(position) == null) return false;
        list.remove(position);

        return true;
    }

    public int size(){
        return list.size();
    }


}
