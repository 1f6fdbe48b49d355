/*
 * Holds one task: id, translation, number, theme, an integer result and three integer-keyed string
 * maps of phrases, words and word translations. phrase_ids and word_ids hold the keys of phrases
 * and word_words as strings, built in the full constructor. set_phrases rebuilds phrase_ids, while
 * set_word_words leaves word_ids as it was. Getters return the live maps and lists, so changes
 * made by callers change the task itself.
 */
package cim.kinomuza;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Task {
    String tag = "test333";

    private String id;
    private String trans;
    private String task_num;
    private String theme;
    private int result;

    private Map<Integer, String> phrases;
    private Map<Integer, String> word_words;
    private Map<Integer, String> word_trans;
    private List<String> phrase_ids;
    private List<String> word_ids;

    /**
     * Empty task: maps and id lists are empty, id and trans are empty strings and result is 0,
     * while task_num and theme stay null.
     */
    public Task() {
        phrases = new ArrayMap<>();
        word_words = new ArrayMap<>();
        word_trans = new ArrayMap<>();
        phrase_ids = new ArrayList<>();
        word_ids = new ArrayList<>();
        trans = "";
        id = "";
        result = 0;
    }

    public Task(String id, String trans, Map<Integer, String> phrases, Map<Integer, String> word_words,
                Map<Integer, String> word_trans, int result, String task_num, String theme) {
        this.id = id;
        this.trans = trans;
        this.phrases = phrases;
        this.word_words = word_words;
        this.word_trans = word_trans;
        this.task_num = task_num;
        this.result = result;
        this.theme = theme;
        phrase_ids = new ArrayList<>();
        word_ids = new ArrayList<>();
        // A null map leaves its id list empty. Otherwise keys are copied in the map's iteration
        // order, so key 7 becomes "7".
        if(phrases != null) {
            for (Map.Entry<Integer, String> entry : phrases.entrySet()) {
                phrase_ids.add(Integer.toString(entry.getKey()));
            }
        }
        if(word_words != null) {
            for (Map.Entry<Integer, String> entry : word_words.entrySet()) {
                word_ids.add(Integer.toString(entry.getKey()));
            }
        }
    }

    public String get_id() {
        return id;
    }

    public void set_id(String id) {
        this.id = id;
    }

    public String get_trans() {
        return trans;
    }

    public void set_trans(String trans) {
        this.trans = trans;
    }

    public Map<Integer, String> get_phrases() {
        return phrases;
    }

    public void set_phrases(Map<Integer, String> phrases) {
        this.phrases = phrases;
        // Cleared first so phrase_ids holds only the keys of the new map, or nothing if it is
        // null.
        phrase_ids.clear();
        if(this.phrases != null) {
            for (Map.Entry<Integer, String> entry : this.phrases.entrySet()) {
                phrase_ids.add(Integer.toString(entry.getKey()));
            }
        }
    }

    public Map<Integer, String> get_word_words() {
        return word_words;
    }

    public void set_word_words(Map<Integer, String> word_words) {
        this.word_words = word_words;
    }

    public Map<Integer, String> get_word_trans() {
        return word_trans;
    }

    public void set_word_trans(Map<Integer, String> word_trans) {
        this.word_trans = word_trans;
    }

    public List<String> get_phrase_ids() {
        return phrase_ids;
    }

    public List<String> get_word_ids() {
        return word_ids;
    }

    public int get_result() {
        return result;
    }

    public void set_result(int result) {
        this.result = result;
    }

    public String get_task_num() {
        return task_num;
    }

    public void set_task_num(String task_num) {
        this.task_num = task_num;
    }

    public String get_theme() {
        return theme;
    }

    public void set_theme(String theme) {
        this.theme = theme;
    }
}
