/*
 * Holds one token's annotations: its surface form, index, lemma, tag, parent index, daughter
 * indexes and dependency labels. It also keeps contraction and hyphen markers, both of which start
 * at -1. toString joins the scalar fields into a single tab-separated line.
 */
package annotations;

import java.util.ArrayList;
import java.util.List;

public class SMWord {
    private String surface;
    private int index;
    private String lemma;
    private String tag;
    private int parent;
    private List<Integer> daughter = new ArrayList<>();
    private String depShort;
    private String dependencyName;
    private String dependencyTypes;
    /**
     * A value of -1 means unset, and Main reports a contraction only when this value is above 0.
     */
    private int contractionWith = -1;
    private Integer hifen = -1;


    public void setSurface(String originalText) {
        this.surface = originalText;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLemma(String lemma) {
        this.lemma = lemma;
    }

    public void setPoSTag(String tag) {
        this.tag = tag;
    }

    public void setParent(int parent){
        this.parent = parent;
    }
    /**
     * Stores the short label that getDependency returns; dependencyName is a separate field.
     */
    public void setDependency(String depShort) {
        this.depShort = depShort;
    }

    public String getPoSTag() {
        return tag;
    }


    /**
     * Writes the same field as setPoSTag, so whichever setter runs last wins.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDependency() {
        return depShort;
    }

    public String getSurface() {
        return surface;
    }

    public int getIndex() {
        return index;
    }

    public String getLemma() {
        return lemma;
    }

    public int getParent() {
        return parent;
    }


    public void setDependencyName(String depName){
        this.dependencyName = depName;
    }

    public void setDependencyTypes(String depPath){
        this.dependencyTypes = depPath;
    }
    public String getDependencyName() {
        return dependencyName;
    }

    public String getDependencyTypes() {
        return dependencyTypes;
    }

    public List<Integer> getDaughter() { return daughter; }
    /**
     * Appends to the list rather than replacing it, so calling it twice with the same index
     * records a duplicate.
     */
    public void setDaughter(int daughter) { this.daughter.add(daughter);}

    public void setHifen(Integer i) {
        this.hifen = i;
    }
    /**
     * A null field prints as the text null, and daughter, dependencyName and dependencyTypes are
     * left out of the line.
     */
    public String toString(){
        return index + "\t"
                + surface + "\t"
                + lemma + "\t"
                + tag + "\t"
                + parent + "\t"
                + depShort + "\t"
                + contractionWith + "\t"
                + hifen;
    }

    public void setContraction(int i) {
        contractionWith = i;
    }

    public int getContraction() {
        return contractionWith;
    }

    public Integer getHifen() {
        return hifen;
    }
}
