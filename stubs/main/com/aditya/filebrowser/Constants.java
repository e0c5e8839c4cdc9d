/*
 * Stand-in for the file browser library com.aditya.filebrowser, which no registry serves; only what
 * this app calls. FileChooser always picks a single file.
 */
package com.aditya.filebrowser;

public class Constants {
    public enum SELECTION_MODES { SINGLE_SELECTION }
}
