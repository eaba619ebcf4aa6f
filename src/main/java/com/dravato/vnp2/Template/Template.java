/*
 * An immutable holder for the folder path of one template, set at construction and only read
 * afterwards.
 */
package com.dravato.vnp2.Template;

/**
 * One unpacked template, identified by the folder it was unpacked into.
 */
public class Template {
    private final String path;

    public Template(String path) {
        this.path = path;
    }

    /** The folder the template was unpacked into. */
    public String getPath() {
        return path;
    }
}
