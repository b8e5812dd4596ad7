package com.ixrevia.hibackup.localfile.bean;

/**
 * One document category tab: its label and its LocalDocAndMusicVM type code.
 */
public class DocType {
    private final String name;
    private final int type;

    public DocType(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
