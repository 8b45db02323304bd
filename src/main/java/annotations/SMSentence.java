/*
 * Holds one sentence as an id, its original text, a depth that starts at -2 and an ordered list of
 * SMWord objects, and most methods pass straight through to that list. Words are reached 1-based
 * through get(int) but 0-based through remove(int) and the two-index get.
 */
package annotations;

import java.util.ArrayList;
import java.util.List;

public class SMSentence {


    public List<SMWord> getWords() {
        return words;
    }

    private List<SMWord> words;

    public boolean contains(Object o) {
        return words.contains(o);
    }

    /**
     * Takes a 1-based position, so get(1) returns the first word. A position of 0 or one past
     * size() returns null instead of throwing.
     */
    public SMWord get(int position) {
        position --;
        if (position < words.size() && position >= 0) {
            return words.get(position);
        }
        else {
            return null;
        }
    }

    public boolean isEmpty() {
        return words.isEmpty();
    }

    public SMWord remove(int index) {
        return words.remove(index);
    }

    public boolean remove(Object o) {
        return words.remove(o);
    }

    public int size() {
        return words.size();
    }

    public Object[] toArray() {
        return words.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return words.toArray(a);
    }

    private int id;
    private String orignal;
    private int depth = -2;

    public void addWord(SMWord word) {
        words.add(word);
    }

    public String getOrignal() {
        return orignal;
    }

    public int getId() {
        return id;
    }

    public SMSentence(int id, String orignal) {
        words = new ArrayList<>();
        this.id = id;
        this.orignal = orignal;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (SMWord w: words){
            sb.append(w.toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns a live subList view that is 0-based and end-exclusive, in either argument order:
     * get(3, 1) and get(1, 3) both give the words at indexes 1 and 2. Equal bounds give an empty
     * list.
     */
    public List<SMWord> get(int index, int index2){
        if (index2 > index) {
            return words.subList(index, index2);
        }
        else {
            return words.subList(index2, index);
        }
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * Replaces the list object itself, so later addWord calls go into the list passed here.
     */
    public void setWords(List<SMWord> words) {
        this.words = words;
    }
}
